/*
 * Attribute validator that accepts every value. validate returns a new empty message list without
 * calling the base validator or reading the item. The remaining overrides only delegate to
 * AbstractAttrValidator, so hints, not-null checks and character checks behave exactly as the base
 * class defines them.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;

/**
 * 不检查空
 *
 */
public class NullableValidator extends AbstractAttrValidator {

	public static final String NAME = "nullable_validator";
	
	
	@Override
	public void setIDSContext(IDSContext idsCtx){
		super.setIDSContext(idsCtx);
	}

	@Override
	public ActionMessages validate(ValidateItem attrItem) {
		// No check runs: any value, empty or not, yields no messages.
		return new ActionMessages();
	}

	@Override
	protected boolean hasIllegalCharacter(String itemValue) {
		return super.hasIllegalCharacter(itemValue);
	}
	
	@Override
	protected boolean hasIllegalCharacterAllowWhiteSpace(String itemValue) {
		return super.hasIllegalCharacterAllowWhiteSpace(itemValue);
	}

	@Override
	protected boolean isReservibleWord(String itemValue){
		return super.isReservibleWord(itemValue);
	}
	@Override
	public String getWarnHintHtml(CustomField customField) {
		return super.getWarnHintHtml(customField);
	}
	@Override
	public boolean isNotNull(CustomField customField) {
		return super.isNotNull(customField);
	}
	
	@Override
	public String getValidatorName() {
		return NAME;
	}
}
