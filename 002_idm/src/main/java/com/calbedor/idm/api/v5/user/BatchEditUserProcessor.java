/*
 * Serves the "batchEditUser" API call. An operator first authenticates with name and password, and
 * then the request's attributes are applied to each user in a comma-separated list. Each target is
 * looked up in the internal source, rebuilt from the request on top of its stored record, and
 * saved. A missing user or a failed save is counted and described but does not stop the loop.
 * Afterwards one operation-log entry records the totals and failed names, and the response reports
 * code 0 if every user succeeded or -4 with the failed names otherwise.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 批量修改给定用户的属性
 **/
public class BatchEditUserProcessor implements IAPIProcessor {

	private static final String NAME = "batchEditUser";
	private static final Logger LOG = Logger.getLogger(BatchEditUserProcessor.class);
	private IDSContext idsCtx;
	
	public BatchEditUserProcessor(IDSContext idsCtx){
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		/**
		 * 处理流程： step1:获取操作者用户名--操作者口令
		 * step2:对操作者用户进行身份验证 step3:被操作用户userNames 判空，并分割成String[]
		 * step4:逐一修改用户，成功数++，否则错误数++并记录错误信息
		 * step5:写入操作日志，设置返回结果
		 */

		String operatorUserName = apiRequest.getParameter("operatorUserName", "");
		String operatorUserPwd = apiRequest.getParameter("operatorUserPwd", "");
		// The operator's source defaults to ids_internal, but the target users below are always
		// looked up in ids_internal whatever this value is.
		String operatorUserSourceName = apiRequest.getParameter("operatorUserSourceName", "ids_internal");
		String appName = apiRequest.getCoAppName();
		
		try{
			IAuthnRequest authRequest = new SimpleAuthnRequest("userName", operatorUserName,operatorUserPwd,operatorUserSourceName, appName,apiRequest.getClientIP(),"");
			idsCtx.getLoginController().authenticate(authRequest);
		}catch(IdMException e){
			LOG.error("to auth operatorUser failed !", e);
			// Any authentication failure ends the call with -8 before any user is read or changed.
			throw new IdMException(-8,new StringBuilder("操作者[").append(operatorUserName).append("]身份验证失败，请检查用户密码是否正确！").toString());
		}		
		
		String userNamesStr = apiRequest.getParameter("userNames", "");
		if (StringHelper.isEmpty(userNamesStr)) {
			LOG.error(new StringBuilder("operator user userName[")
					.append(userNamesStr).append("] is empty !").toString());
			throw new IdMException(7001,"被操作用户名不允许为空！");
		}

		// Splits on commas and trims each name, so "alice, bob" yields alice and bob.
		String[] userNames = StringHelper.splitAndTrim(userNamesStr, ",");
		if (null == userNames || userNames.length < 0) {
			LOG.error("to operator users userNames is null or length less than zero !");
			throw new IdMException(7001,"输入参数格式不合法！");
		}
		User user;
		RequestContext requestContext = apiRequest.getAPIRequestContext();
		// errorMessage collects each failed name as "name;" for the result and the log, while
		// failedReasons collects a readable reason per failure for the description.
		StringBuffer errorMessage = new StringBuffer();
		int successCount = 0;
		int errorCount = 0;
		StringBuffer failedReasons = new StringBuffer();
		
		for (int i = 0; i < userNames.length; i++) {
			String userName = userNames[i];
			User oldUser = this.idsCtx.getServiceContext().getUserService().findByName(userName, "ids_internal");
			if(oldUser == null){
				errorMessage.append(new StringBuilder(String.valueOf(userName)).append(";").toString());
				failedReasons.append(new StringBuilder("修改用户[").append(userName).append("]失败,用户 [")
						.append(userName).append("]不存在！").toString());
				errorCount++;
			}else{
				// Every target is built from the same apiRequest, with this user's stored record
				// passed as the base.
				user = ProcessorHelper. buildUserObjByRequest(apiRequest, this.idsCtx, oldUser, false);
				try {
					idsCtx.getServiceContext().getUserService().updateUserAndFilter(user, requestContext,appName);
					successCount++;
				} catch (Throwable e) {
					LOG.error(new StringBuilder("userName [").append(userName)
							.append("] to uptate failed !").toString(), e);
					errorCount++;
					errorMessage.append(new StringBuilder(String.valueOf(userName)).append(";").toString());
					failedReasons.append(new StringBuilder("修改用户[").append(userName).append("]失败,")
							.append(e.getMessage()).append("!").toString());
				}
			}
		}
		// One entry is written per batch, after all updates, whether or not any failed.
		this.idsCtx.getLogManager().log(
				"批量修改用户信息",
				operatorUserName,
				(byte) 2,
				requestContext.getClientIP(),
				requestContext.getServerSessionId(),
				0,
				apiRequest.getCoAppName(),
				requestContext.getClientSessionId(),
				new StringBuilder("批量修改用户信息，被修改用户【").append(userNamesStr)
						.append("】 ! 修改用户总数【").append(userNames.length).append("】! 成功记录数 【").append(successCount).append("】 ! 失败记录数 【")
						.append(errorCount).append("】 ! 失败用户 ：").append(errorMessage).toString());

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("batch edit user , users total [")
					.append(userNames.length).append("] , success  count [")
					.append(successCount).append("] , error count [").append(errorCount)
					.append("] , error details :").append(errorMessage.toString()).toString());
		}
		if (errorCount == 0) {
			apiResponse.setCode(0);
			apiResponse.setDescription(new StringBuilder("批量修改用户信息成功！成功记录数 【").append(successCount).append("】").toString());
		} else {
			// For example, with userNames "a,b,c" where b does not exist, successCount is 2,
			// errorCount is 1, and the result is "b;".
			apiResponse.setCode(-4);
			apiResponse.setResult(errorMessage.toString());
			apiResponse
					.setDescription(new StringBuilder("批量修改用户信息部分失败，成功记录数 【").append(successCount).append("】 ; 失败记录数 【").append(errorCount)
							.append("】 ;失败原因：")
							.append(failedReasons.toString()).toString());
		}

	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
