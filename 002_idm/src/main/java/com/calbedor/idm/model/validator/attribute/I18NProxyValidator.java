/*
 * Attribute validator that supplies only its name; all checking is inherited from
 * AbstractAttrValidator.
 */
package com.calbedor.idm.model.validator.attribute;

/**
 * 国际化代理验证器.
 */
public class I18NProxyValidator extends AbstractAttrValidator {

    public static final String NAME = "validator_i18n_proxy";


    @Override
    public String getValidatorName() {
        return NAME;
    }
}
