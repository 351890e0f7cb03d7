/*
 * Fetches information about a co-application through the API server's getAppInfos call and
 * converts the result into a response packet. The five data items are read in order: co-session
 * id, application name, target application name, start position and maximum result count. The last
 * three travel as string parameters, and the client IP comes from the remote address.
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

import org.apache.log4j.Logger;

public class GetCoAppInfoOperator
  implements IAgentOperator
{
  private static final Logger LOG = Logger.getLogger(GetCoAppInfoOperator.class);
  private IDSContext idsCtx;

  public GetCoAppInfoOperator(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public ResponsePacket process(RequestPacket req) throws IdMException
  {
    // A missing context is logged and answered with null before any data item is read.
    if (this.idsCtx == null) {
      LOG.error("idsCtx is null,so return null directly!");
      return null;
    }
    APIRequest apiRequest = new APIRequest();
    apiRequest.setCoSessionId(req.getData(0));
    apiRequest.setAppName(req.getData(1));

    apiRequest.addParameter("coAppName", req.getData(2));
    apiRequest.addParameter("startPos", req.getData(3));
    apiRequest.addParameter("maxResult", req.getData(4));

    apiRequest.setClientIP(req.getRemoteAddr());

    IAPIResponse apiResponse = this.idsCtx.getApiServer().process("getAppInfos", apiRequest, new APIResponse());

    // Failure bodies come from the split description; success bodies come from the data keys.
    if (!apiResponse.isSuccess()) {
      String[] resBody = StringHelper.splitAndTrim(apiResponse.getDescription(), "||");
      return new ResponsePacket((byte)apiResponse.getCode(), resBody, req.getMajorVersion(), null);
    }
    return new ResponsePacket((byte)apiResponse.getCode(), apiResponse.getDataKeys(), req.getMajorVersion(), null);
  }
}
