/*
 * Adapts one agent command to a named V5 API call, pairing each configured field name with the
 * packet data item at the same position. The response packet always carries the request's major
 * version.
 */
package com.calbedor.idm.model.service.agentop;

import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.protocol.ProtocolConst;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

/**
 * 把Agent的请求交给一个V5 API处理. 包体第i项即第i个字段: appName、coSessionId、clientIP为请求的标准项(clientIP为空时
 * 取连接地址), 其余作为同名参数. 成功时返回RS_SUCCESS及API的数据项(无数据项时为其描述), 失败时返回API的错误码及描述.
 */
public class APIAgentOperator implements IAgentOperator {

	private IDSContext idsCtx;

	private String apiName;

	private String[] fields;

	public APIAgentOperator(IDSContext idsCtx, String apiName, String... fields) {
		this.idsCtx = idsCtx;
		this.apiName = apiName;
		this.fields = fields;
	}

	public ResponsePacket process(RequestPacket req) throws IdMException {
		APIRequest apiRequest = new APIRequest();
		// The connection address is set first so that a later non-empty clientIP field can replace
		// it; an empty field keeps the connection address.
		apiRequest.setClientIP(req.getRemoteAddr());
		// The loop runs over the configured fields, not over the packet's data. For example,
		// fields (appName, userName) read items 0 and 1 only, and any further items are ignored.
		for (int i = 0; i < fields.length; i++) {
			String value = req.getData(i);
			if ("appName".equals(fields[i])) {
				apiRequest.setAppName(value);
			} else if ("coSessionId".equals(fields[i])) {
				apiRequest.setCoSessionId(value);
			} else if ("clientIP".equals(fields[i])) {
				if (!StringHelper.isEmpty(value))
					apiRequest.setClientIP(value);
			} else {
				apiRequest.addParameter(fields[i], value);
			}
		}
		IAPIResponse apiResponse = idsCtx.getApiServer().process(apiName, apiRequest, new APIResponse());
		String desc = apiResponse.getDescription();
		if (!apiResponse.isSuccess()) {
			// The API code is narrowed to a byte for the packet, so only codes within the byte
			// range pass through unchanged.
			return new ResponsePacket((byte) apiResponse.getCode(), new String[] { desc }, req.getMajorVersion(), null);
		}
		String[] body = apiResponse.getDataKeys();
		if (body == null) {
			// Without data keys, a non-empty description becomes the single body item; otherwise
			// the body is empty.
			body = StringHelper.isEmpty(desc) ? new String[0] : new String[] { desc };
		}
		return new ResponsePacket(ProtocolConst.RS_SUCCESS, body, req.getMajorVersion(), null);
	}
}
