/*
 * Refreshes an agent's session through the API server's refreshSession call. The packet carries
 * four data items in order: application name, global session id (sent as the gSessionId
 * parameter), co-session id and client IP. The IP is taken from the packet data, not from the
 * remote address.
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

public class RefreshOperator
  implements IAgentOperator
{
  private static final Logger LOG = Logger.getLogger(RefreshOperator.class);
  private IDSContext idsCtx;

  public RefreshOperator(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public ResponsePacket process(RequestPacket req) throws IdMException
  {
    // With no context the operator cannot reach the API server, so null is returned.
    if (this.idsCtx == null) {
      LOG.error("modelSerive==null!该Operator不能正常服务!");
      return null;
    }
    APIRequest apiRequest = new APIRequest();
    apiRequest.setAppName(req.getData(0));
    apiRequest.addParameter("gSessionId", req.getData(1));
    apiRequest.setCoSessionId(req.getData(2));
    apiRequest.setClientIP(req.getData(3));

    IAPIResponse apiResponse = this.idsCtx.getApiServer().process("refreshSession", apiRequest, new APIResponse());

    if (!(apiResponse.isSuccess()))
    {
      String des = apiResponse.getDescription();
      String[] resBody = StringHelper.splitAndTrim(des, "||");
      // The info log records data items 0 and 1, the application name and the global session id,
      // before the failure packet is built.
      LOG.info(new StringBuilder().append("respBodyStrs=null! (app, sessId=").append(req.getData(0)).append(", ").append(req.getData(1)).toString());

      return new ResponsePacket((byte)apiResponse.getCode(), resBody, req.getMajorVersion(), null);
    }

    // On success, the data keys become the body and the response code becomes the status byte.
    String[] responseBody = apiResponse.getDataKeys();

    return new ResponsePacket((byte)apiResponse.getCode(), responseBody, req.getMajorVersion(), null);
  }
}
