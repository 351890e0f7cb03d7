/*
 * Validates one value against the rules configured for a User custom field. The field's metadata
 * is looked up by name, turned into validation items together with the value, and run through the
 * validation service. Success is reported as code 18 with the field name followed by "检验通过". Every
 * failure inside the lookup and validation step is reported as code 19.
 */
package com.calbedor.idm.api.v5.customField;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 校验扩展属性
 */
public class CheckCustomFieldProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final  Logger LOG = Logger
			.getLogger(CheckCustomFieldProcessor.class);
	private static final String NAME ="customFieldCheck";
	
	public CheckCustomFieldProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String fieldName = apiRequest.getParameter("fieldName", null);
		String fieldValue = apiRequest.getParameter("fieldValue", null);
		if (LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("check user customField info,the fieldName=[")
				.append(fieldName).append("],")
				.append("fieldValue=[").append(fieldValue)
				.append("]!").toString());
		}

		// A blank field name is rejected with -6 before any service is touched.
		if(StringHelper.isEmpty(fieldName)){
			throw new IdMException(-6, "扩展属性不存在");
		}
		
		//根据扩展属性的校验规则进行校验
       ValidateItems validateItems = new ValidateItems();
	   IValidateService validateService = idsCtx
	   		.getServiceContext().getValidateService();

	   CustomField customField = null;
	   ICustomFieldService fieldService = idsCtx.
		getServiceContext().getCustomFieldService();
		// Every IdMException raised in this block is logged and rethrown as 19 with the same
		// message. This includes the -6 for an unknown field name, so callers see 19 rather than
		// -6 for that case.
		try {
			customField = fieldService.findMetaDataByName(User.class,
					fieldName);
			if (customField == null){
				throw new IdMException(-6, "扩展属性不存在");
			}
			fieldService.addValidateItemByMetaData(validateItems,
					customField, fieldValue, null);
			ActionMessages msgs = validateService.validate(validateItems);
			if(!msgs.isEmpty()) {
				// The validation messages come back joined by "<br>", and only the first is
				// reported, so "A<br>B" yields "A".
				String[] messages = StringHelper.split(msgs.getMessageString(), "<br>");
				throw new IdMException(19, messages[0]);
			}
		} catch (IdMException e) {
			LOG.error(new StringBuilder("fail to check extended attributes by fieldName:")
					.append(fieldName).append("and fieldValue:").append(fieldValue)
					.append(";").toString(), e);
			throw new IdMException(19, e.getMessage());
		}
		// Code 18, not 0, is what signals that the value passed.
		apiResponse.setCode(18);
		apiResponse.setDescription(new StringBuilder(String.valueOf(fieldName)).append("检验通过").toString());
	}

	public String getServiceName() throws IdMException {
		return NAME;
	}
}
