/*
 * Validates the certificate details offered for real-name verification, in two stages. Stage one
 * collects items: the certificate name under "validator_trueName", creditID custom-field rules for
 * the number when certificateType is "idcard", and userSSN custom-field rules. It runs them
 * through the validate service and then adds explicit checks that the name and number are not
 * empty. Any message from stage one ends the request with -117. Stage two runs only if stage one
 * is clean: it sends one "validator_realname" item carrying all inputs in a map, and returns -117
 * on failure or code 0 with an empty description on success.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * 校验真名的证据信息，包括证件号码，证件真名
 * 
 */
public class CheckUserRealnameInfoProcessor implements IAPIProcessor {
	
	private IDSContext idsCtx;

	private static final Logger LOG = Logger.getLogger(
			CheckUserRealnameInfoProcessor.class);
	private static final String NAME = "checkUserRealnameInfo";

	/**
	 * 构造方法
	 * @param ctx
	 */
	public CheckUserRealnameInfoProcessor(IDSContext ctx){
		this.idsCtx = ctx;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.api.v5.IAPIProcessor#process(com.calbedor.idm.api.v5.IAPIRequest, com.calbedor.idm.api.v5.IAPIResponse)
	 */
	public void process(IAPIRequest apiRequest,
			IAPIResponse apiResponse) throws IdMException {

		String userName = apiRequest.getParameter("userName", "");
		String certificateName = apiRequest.getParameter("certificateName", "");
		String certificateNum = apiRequest.getParameter("certificateNum", "");
		// certificateType and authenticateType default to "idcard" when absent; the other
		// parameters default to "".
		String certificateType = apiRequest.getParameter("certificateType", "idcard");
		String authenticateType = apiRequest.getParameter("authenticateType", "idcard");		
		String otherInfos = apiRequest.getParameter("otherInfos", "");
		String userSSN = apiRequest.getParameter("userSSN", "");
		
		ValidateItems items = new ValidateItems();
		//校验证件真名
		items.addItem(new ValidateItem("validator_trueName", "certificateName",
				"证件真名", certificateName));
		try {
			// The user is fetched only to give context to the custom-field service, and a user
			// that is not found is not rejected here.
			User tempUser = idsCtx.getUserManager().findByName(userName, "");
			
			ICustomFieldService fieldService = idsCtx.getServiceContext()
												.getCustomFieldService();
			// When the type is not "idcard", the number gets no creditID rule; the empty-value
			// check below still applies to it.
			if(certificateType.equals("idcard")){
				//证据类型为身份证号码，验证证件号码
				CustomField customField = idsCtx.getCustomFieldMetaDataManager()	
												.findMetaDataByName(User.class, "creditID");
				fieldService.addValidateItemByMetaData(items, customField, certificateNum, tempUser);
			}	
			//验证社保号
			CustomField userSSNAttr = idsCtx.getCustomFieldMetaDataManager() 	
													  .findMetaDataByName(User.class, "userSSN");
			// The SSN is checked whatever the certificate type, using the "userSSN" field
			// metadata.
			fieldService.addValidateItemByMetaData(items, userSSNAttr, userSSN, tempUser);
			
		} catch (IdMException e) {
			LOG.error(new StringBuilder().append("failed to validate creditID [")
					.append(certificateNum).append("], userName [")
					.append(userName).append("].").toString(), e);
			// The exception is only logged and rethrown unchanged, so the caller sees the original
			// code.
			throw e;
		}
		ActionMessages messages = idsCtx.getServiceContext()
											.getValidateService().validate(items);
		 
		// These checks run after the service validation and add to its messages. If both fields
		// are empty, two messages are appended to whatever the validators already reported.
		if(StringHelper.isEmpty(certificateName)){
			messages.addActionMessage(new ActionMessage("certificateName", 
					certificateName, "证件真名不允许为空"));
		}
		if(StringHelper.isEmpty(certificateNum)){
			messages.addActionMessage(new ActionMessage("certificateNum", 
					certificateNum, "证件号码不允许为空"));
		}
		
		String description = "";
		int code = 0;
		if(messages != null && !messages.isEmpty()){
			description = messages.getMessageString();
			code = -117;
			apiResponse.setCode(code);
			apiResponse.setDescription(description);
			
			if(LOG.isDebugEnabled()){
				LOG.debug(new StringBuilder().append("certificateNum wrong by customfield , return [")
						.append(description).append("], apiResponse [")
						.append(apiResponse).append("], apiRequest [")
						.append(apiRequest.outputInfos()).append("].").toString());
			}
			// Returning here keeps stage two from running on input that already failed.
			return;
		}
		
		//调用服务验真
		ValidateItems checkByExtractItems = new ValidateItems();
		// The map keys repeat the request parameter names and travel as the last ValidateItem
		// argument to the "validator_realname" validator.
		Map<String,Object> realnameMap = new HashMap<String,Object>();
		realnameMap.put("certificateName", certificateName);
		realnameMap.put("certificateNum", certificateNum);
		realnameMap.put("userSSN", userSSN);
		realnameMap.put("certificateType", certificateType);
		realnameMap.put("authenticateType", authenticateType);
		realnameMap.put("otherInfos", otherInfos);
		checkByExtractItems.addItem(new ValidateItem("validator_realname",
				"certificateName", "证件真名", certificateName, null, null, "", "", null, false,
						realnameMap));
		ActionMessages extraMessage = idsCtx.getServiceContext()
					.getValidateService().validate(checkByExtractItems);
		if(extraMessage != null && !extraMessage.isEmpty()){
			description = extraMessage.getMessageString();
			code = -117;;
		}
		//3.返回处理结果
		apiResponse.setCode(code);
		apiResponse.setDescription(description);
		
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder().append("return [")
					.append(description).append("], apiResponse [")
					.append(apiResponse).append("], apiRequest [")
					.append(apiRequest.outputInfos()).append("].").toString());
		}
	}


	/* (non-Javadoc)
	 * @see com.calbedor.idm.api.v5.IAPIProcessor#getServiceName()
	 */
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
