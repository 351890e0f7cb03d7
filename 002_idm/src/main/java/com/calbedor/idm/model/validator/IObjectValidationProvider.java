package com.calbedor.idm.model.validator;

/**
 * Supplies validation items, validators and definitions for one object class.
 */
public interface IObjectValidationProvider {
	
	public Class getObjectClassName();
	
    /**
     * 参见{@linkplain #getValidationDefinition(String, String, ValidationContext)}
     */
	public ValidateItem getValidateItem(String object, String attr, String value, Object... userOrDomain);

	/**
	 * 参见{@link #getValidationDefinition(String, String, ValidationContext)}
	 */
    public IValidatorV2 getValidator(String validatorName, String attr, String value, ValidationContext context);

	/**
	 * 
	 * @param vItem
	 * @param messages
	 * @param context
	 * @return
	 */
	public ValidateItems buildI18NValidateItems(ValidateItem vItem, ActionMessages messages, ValidationContext context);
	
	/**
	 * 释义验证器定义.
	 * 
	 * @param objectName
	 * @param attrName
	 * @param context
	 * @return
	 */
	public ValidationDefinition getValidationDefinition(String objectName, String attrName, ValidationContext context);
	
}
