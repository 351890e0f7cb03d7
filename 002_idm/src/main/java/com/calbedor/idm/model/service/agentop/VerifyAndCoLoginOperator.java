/*
 * Sends the verifyAndCoLogin API call and turns its result into a response packet. Data items 0 to
 * 3 map to application name, global session id, co-session id and client IP, in the same order the
 * refresh operator uses.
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

public class VerifyAndCoLoginOperator
  implements IAgentOperator
{
  private static final Logger LOG = Logger.getLogger(VerifyAndCoLoginOperator.class);
  private IDSContext idsCtx;

  public VerifyAndCoLoginOperator(IDSContext service)
  {
    this.idsCtx = service;
  }

  public ResponsePacket process(RequestPacket req) throws IdMException
  {
    // A missing context is logged and answered with null.
    if (this.idsCtx == null) {
      LOG.error("idsCtx==null!该Operator不能正常服务!");
      return null;
    }
    APIRequest apiRequest = new APIRequest();
    apiRequest.setAppName(req.getData(0));
    apiRequest.addParameter("gSessionId", req.getData(1));
    apiRequest.setCoSessionId(req.getData(2));
    apiRequest.setClientIP(req.getData(3));

    IAPIResponse apiResponse = this.idsCtx.getApiServer().process("verifyAndCoLogin", apiRequest, new APIResponse());

    // Success returns the data keys as the body, and failure returns the description split on
    // "||". Both casts keep only the low eight bits of the code, so a code of 200 would be sent as
    // -56.
    if (apiResponse.isSuccess()) {
      return new ResponsePacket((byte)apiResponse.getCode(), apiResponse.getDataKeys(), req.getMajorVersion(), null);
    }

    String errMsg = apiResponse.getDescription();
    String[] resBody = StringHelper.splitAndTrim(errMsg, "||");
    return new ResponsePacket((byte)apiResponse.getCode(), resBody, req.getMajorVersion(), null);
  }
}
