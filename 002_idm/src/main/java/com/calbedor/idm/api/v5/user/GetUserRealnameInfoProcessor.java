/*
 * Returns a user's real-name status and certificate details to an application, gated by its API
 * read permissions on user fields. When the application may read both realNameStatus and creditID,
 * the user is found by id, or else by name and source. The status goes into the result and its
 * description, and a JSON string of certificate fields plus user identity goes into the
 * externalJson property. The mobile number is added only with read permission on mobile. Without
 * both required permissions, the response carries code -4 and no properties.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserRealNameInfo;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 获取用户实名信息.<br> 
 */
public class GetUserRealnameInfoProcessor implements IAPIProcessor {
	private IDSContext idsCtx;

	private static final Logger LOG = Logger.getLogger(GetUserRealnameInfoProcessor.class);

	private static final String NAME = "getUserRealnameInfo";

	public GetUserRealnameInfoProcessor(IDSContext idsCtx) {
		super();
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		CustomField realnameStatus = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "realNameStatus");
		CustomField creditID = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "creditID");
		CustomField mobile = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "mobile");
		CoApp app = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		// hasPermit and hasPermitToCreditID decide the whole branch, while hasPermitToMobile only
		// decides whether mobile is included.
		boolean hasPermit = idsCtx.getUserGatewayManager().hasPermit(app, CustomFieldOperationType.OPERATION_TYPE_API_READ, realnameStatus);
		boolean hasPermitToCreditID = idsCtx.getUserGatewayManager().hasPermit(app, CustomFieldOperationType.OPERATION_TYPE_API_READ, creditID);
		boolean hasPermitToMobile = idsCtx.getUserGatewayManager().hasPermit(app, CustomFieldOperationType.OPERATION_TYPE_API_READ, mobile);
		if (hasPermit&&hasPermitToCreditID) {
			// userId defaults to 0, which skips the id lookup; a nonzero id such as 42 that
			// matches no user falls through to the name lookup.
			int userId = apiRequest.getParameterAsInt("userId", 0);
			User user = null;
			if(userId != 0){
				user = idsCtx.getUserManager().findById(userId);
			}
			String userName = apiRequest.getParameter("userName", null);
			// The name lookup runs only when the id lookup was skipped or found nothing.
			if (user == null) {
				String sourceName = apiRequest.getParameter("sourceName", null);		
				user = idsCtx.getUserManager().findByName(userName, sourceName);
			}			
			if (user==null) {
				LOG.error("user is null by userId ["+userId+"] or userName ["+userName+"].");
				throw new IdMException(-14,"用户不存在");
			}
			String userRealnameStatus = user.getRealNameStatus();
			apiResponse.setCode(0);
			apiResponse.setDescription(idsCtx.getServiceContext().getRealNameAuthenticationService().getUserRealNameStatus(user));
			apiResponse.setResult(userRealnameStatus);
			Map<String, Object> properties = new HashMap<String, Object>();
			Map<String,Object> externalJson = new HashMap<String, Object>();
			try {
				// On success the returned map replaces the empty one created above.
				externalJson = idsCtx.getServiceContext().getRealNameAuthenticationService().buildUserRealnameInfo(null, user.getSourceName(), user.getUserName(), app, CustomFieldOperationType.OPERATION_TYPE_API_READ);
			} catch (Throwable e) {
				LOG.error("error to build map for user[" + user + "] realname . ", e);
				UserRealNameInfo realnameInfo = idsCtx.getServiceContext().getRealNameAuthenticationService().find(user.getUserName(), false);
				externalJson.put("certificateName", realnameInfo.getCertificateName());
				externalJson.put("certificateNum", realnameInfo.getCertificateNum());
				externalJson.put("certificateType", realnameInfo.getCertificateType());
				
			}
			// These identity fields are added after either path and overwrite any same-named keys
			// the built map already had.
			externalJson.put("userName", user.getUserName());
			// userId and mobile are turned into strings by concatenation before being stored.
			externalJson.put("userId", user.getUserId()+ "");
			externalJson.put("uuid", user.getUuid());
			if(hasPermitToMobile){
			 externalJson.put("mobile", user.getMobile()+ "");
			}
			// The whole map is serialized to one JSON string, so callers parse externalJson rather
			// than read separate properties.
			properties.put("externalJson", JSONUtil.toJSON(externalJson));
			apiResponse.setProperties(properties);
			if (LOG.isDebugEnabled()) {
				LOG.debug("return ["+userRealnameStatus+"], apiResponse ["+apiResponse+"]");
			}
			
			
		}else {
			LOG.info("coapp ["+app+"] has no api-read permit to user's realnamestatus. ");
			// Code -4 signals missing read permission on realNameStatus or creditID.
			apiResponse.setCode(-4);
			apiResponse.setDescription("应用对用户实名状态或用户的实名信息无权限");
		}
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
