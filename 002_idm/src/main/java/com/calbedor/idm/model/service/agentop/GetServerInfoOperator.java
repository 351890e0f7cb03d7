/*
 * Serves both server-info agent commands with one call to the qServerBasicInfos API for the
 * application named in data item 0. The fields of the returned response packet are then read from
 * the ServerStatus that the API stores under the status property.
 */
package com.calbedor.idm.model.service.agentop;

import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.ServerStatus;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.protocol.ProtocolConst;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.model.IDSContext;

/**
 * 请求包体为[应用名]. CMD_GET_SSOURL应答[登录地址]; CMD_GET_SAMEDOMAIN_INFO应答[是否支持同域SSO(IDS及该应用均支持),
 * 公共Cookie域, 公共Cookie路径, IDS私密Cookie路径].
 */
public class GetServerInfoOperator implements IAgentOperator {

	private IDSContext idsCtx;

	public GetServerInfoOperator(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public ResponsePacket process(RequestPacket req) throws IdMException {
		APIRequest apiRequest = new APIRequest();
		apiRequest.setAppName(req.getData(0));
		IAPIResponse apiResponse = idsCtx.getApiServer().process("qServerBasicInfos", apiRequest, new APIResponse());
		// On failure, the API's code (narrowed to a byte) and its description are returned, and
		// status is never read.
		if (!apiResponse.isSuccess()) {
			return new ResponsePacket((byte) apiResponse.getCode(), new String[] { apiResponse.getDescription() },
					req.getMajorVersion(), null);
		}
		ServerStatus status = (ServerStatus) apiResponse.getProperties().get("status");
		// Any command other than CMD_GET_SSOURL gets the four-item same-domain answer. Its first
		// item is the string true only when both flags are set, and false otherwise.
		String[] body = req.getCommand() == ProtocolConst.CMD_GET_SSOURL ? new String[] { status.getSsoUrl() }
				: new String[] { String.valueOf(status.isSupportSameDomainSSO() && status.isAppIsSupportSDSSO()),
						status.getsDCommonCookieDomain(), status.getsDCommonCookiePath(), status.getsDIDSCookiePath() };
		return new ResponsePacket(ProtocolConst.RS_SUCCESS, body, req.getMajorVersion(), null);
	}
}
