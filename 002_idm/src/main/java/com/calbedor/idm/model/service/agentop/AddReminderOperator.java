/*
 * Forwards an agent's add-reminder request to the API server's addReminder call and wraps the
 * outcome in a response packet. Data item 0 becomes the application name, and item 1 is passed
 * unchanged as the reminderInfos parameter.
 */
package com.calbedor.idm.model.service.agentop;

import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

public class AddReminderOperator
  implements IAgentOperator
{
  private final Logger LOG = Logger.getLogger(AddReminderOperator.class);
  private IDSContext idsCtx;

  public AddReminderOperator(IDSContext idsCtx) {
    this.idsCtx = idsCtx;
  }

  public ResponsePacket process(RequestPacket req)
    throws IdMException
  {
    // Without a context there is no API server to call, so null is returned instead of a packet.
    if (this.idsCtx == null) {
      this.LOG.error("idsCtx is null,so return null directly!");
      return null;
    }
    APIRequest apiRequest = new APIRequest();

    apiRequest.setAppName(req.getData(0));
    apiRequest.addParameter("reminderInfos", req.getData(1));

    IAPIResponse apiResponse = this.idsCtx.getApiServer().process("addReminder", apiRequest, new APIResponse());

    if (apiResponse.isSuccess()) {
      // Success is reported with the fixed status byte 1. A failure casts the response code to a
      // byte. Both cases send the description as the single body entry.
      return new ResponsePacket((byte)1, new String[] { apiResponse.getDescription() }, req.getMajorVersion(), null);
    }

    return new ResponsePacket((byte)apiResponse.getCode(), new String[] { apiResponse.getDescription() }, req.getMajorVersion(), null);
  }
}
