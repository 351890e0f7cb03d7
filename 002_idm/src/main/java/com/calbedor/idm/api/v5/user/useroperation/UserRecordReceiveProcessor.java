/*
 * Records one user operation sent as a single JSON parameter by another application, only when the
 * config switch sys.user.operation.record is on. The JSON supplies the request context, the object
 * GUID, the tags and the operation code. The app name comes from the calling request, not from the
 * JSON, and the secret key passed to the record service is always empty here. On success the
 * response code is 0.
 */
package com.calbedor.idm.api.v5.user.useroperation;

import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestContext;

import org.apache.log4j.Logger;

/**
 * 此API 主要接收其他应用的用户操作记录，但是不包含请求上下文<br/>
 * 参数为 ： 一条JSON字符串
 */
public class UserRecordReceiveProcessor implements IAPIProcessor {
	
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(UserRecordReceiveProcessor.class);
	private static final String NAME = "userOperation";
	public UserRecordReceiveProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		boolean recordOpen = idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.user.operation.record", false);
		// With the switch off the method returns without setting a response code or description.
		if(!recordOpen){
			if(LOG.isDebugEnabled()){
				LOG.debug("System has not open UserOperationRecord switch , return false .");
			}
			return;
		}
		// 1. 取到一条json消息
		String allMsg = apiRequest.getParameter("userOperationRecord", null);
		String coappName = apiRequest.getCoAppName();
		String secretKey = "";
		String guid = "";
		String tags = "";
		String operationCode = "";
		// This initial context is replaced inside the try; since the builder returns null on
		// failure, rc can be null by the time it is recorded.
		RequestContext rc = RequestContext.getLocalRequestContext("");
		try {
			rc = UserOperationRecordUtil.buildRequestContextByJson(allMsg);
			guid = JSONUtil.getValue(allMsg, "objectGUID");
			tags = JSONUtil.getValue(allMsg, "tags");
			operationCode = JSONUtil.getValue(allMsg, "operationCode");
		} catch (Throwable e) {
			// Only failures while reading the JSON fields reach here; they are rethrown as
			// IdMException with the original message.
			throw new IdMException(e.getMessage());
		}
		if(LOG.isDebugEnabled()){
			LOG.debug("record info rc,operationCode,coappName,secretKey,guid,tags:("+rc+","+operationCode+","
						+coappName+","+secretKey+","
						+guid +","
						+tags+")."
					);
		}
		// The app name is read again from the request and equals coappName; secretKey is still the
		// empty string set above.
		idsCtx.getServiceContext().getUserOperationRecordService().record(rc, operationCode,apiRequest.getCoAppName(),secretKey, guid, tags);
		apiResponse.setCode(0);
		apiResponse.setDescription("用户数据记录成功");
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
