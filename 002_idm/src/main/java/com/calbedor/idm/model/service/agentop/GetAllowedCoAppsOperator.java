/*
 * Asks the API server's getAllAllowedAppInfos call which applications an agent's co-session may
 * reach. Data item 0 is the co-session id and item 1 the application name. The client IP comes
 * from the packet's remote address.
 */
package com.calbedor.idm.model.service.agentop;

import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

public class GetAllowedCoAppsOperator
  implements IAgentOperator
{
  private IDSContext idsCtx;

  public GetAllowedCoAppsOperator(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public ResponsePacket process(RequestPacket req) throws IdMException
  {
    APIRequest apiRequest = new APIRequest();

    apiRequest.setCoSessionId(req.getData(0));
    apiRequest.setAppName(req.getData(1));

    apiRequest.setClientIP(req.getRemoteAddr());

    IAPIResponse apiResponse = this.idsCtx.getApiServer().process("getAllAllowedAppInfos", apiRequest, new APIResponse());

    // On failure, StringHelper.splitAndTrim splits the description on "||" to form the body. On
    // success, the data keys form it. Both cases cast the response code to a byte.
    if (!apiResponse.isSuccess()) {
      String[] resBody = StringHelper.splitAndTrim(apiResponse.getDescription(), "||");
      return new ResponsePacket((byte)apiResponse.getCode(), resBody, req.getMajorVersion(), null);
    }
    return new ResponsePacket((byte)apiResponse.getCode(), apiResponse.getDataKeys(), req.getMajorVersion(), null);
  }
}
