package com.calbedor.idm.model.validator;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.IDSContext;

import java.util.List;
import java.util.Map;

/**
 * 无法根据来自IObjectValidationProvider#getValidationDefinition(String,String,ValidationContext)的<code>ValidationDefinition</code>有效地完成对象校验时,
 * 可使用IExtraValidator.
 *
 */
public interface IExtraValidator {

	/**
	 * 
	 * @param user
	 * @param properties
	 * @param idsContext
	 * @return
	 */
	List<ActionMessage> validate(User user, Map<String, Object> properties, IDSContext idsContext);
}
