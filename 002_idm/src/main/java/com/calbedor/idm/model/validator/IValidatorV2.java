package com.calbedor.idm.model.validator;

/**
 * 由IObjectValidationProvider按名称提供的验证器.
 */
public interface IValidatorV2 {
}
