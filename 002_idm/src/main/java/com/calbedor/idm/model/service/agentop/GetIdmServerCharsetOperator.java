/*
 * Reports the server's character set to an agent. It sends the application name from data item 0
 * to the API server's qServerBasicInfos call and reads the ServerStatus stored under the "status"
 * property. That status's charset is returned as the single body entry.
 */
package com.calbedor.idm.model.service.agentop;

import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.ServerStatus;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

public class GetIdmServerCharsetOperator
  implements IAgentOperator
{
  private static final Logger logger = Logger.getLogger(GetIdmServerCharsetOperator.class);

	private IDSContext idsCtx;

	public GetIdmServerCharsetOperator(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public ResponsePacket process(RequestPacket req) throws IdMException {
		if (this.idsCtx == null) {
			logger.error(new StringBuilder()
					.append("idsCtx=null! so return null! req=").append(req)
					.toString());
			return null;
		}
		APIRequest apiRequest = new APIRequest();
		apiRequest.setAppName(req.getData(0));
		IAPIResponse apireResponse = this.idsCtx.getApiServer().process(
				"qServerBasicInfos", apiRequest, new APIResponse());
		// Any failure becomes status byte -1 with an empty body, so the API's own code and
		// description are not passed on.
		if (!apireResponse.isSuccess()) {
			return new ResponsePacket((byte)-1, new String[0], req.getMajorVersion(),
					null);
		}
		ServerStatus serverStatus = (ServerStatus) apireResponse
				.getProperties().get("status");
		String charset = serverStatus.getIdmServerCharset();
		// Success uses the fixed status byte 1.
		return new ResponsePacket((byte)1,
				new String[] { charset }, req.getMajorVersion(), null);
	}
}
