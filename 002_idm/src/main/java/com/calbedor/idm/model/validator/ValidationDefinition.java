package com.calbedor.idm.model.validator;

/**
 * <code>ValidationDefinition</code>用于为<code>IValidatorV2</code>提供验证信息.
 */
public class ValidationDefinition {

}
