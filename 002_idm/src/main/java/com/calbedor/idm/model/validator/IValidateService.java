/*
 * Validates a set of items and returns every error found. An empty result means the set passed.
 */
package com.calbedor.idm.model.validator;

/**
 * 表单校验服务: 按各项指定的验证器校验, 返回全部错误.
 */
public interface IValidateService {

	ActionMessages validate(ValidateItems items);
}
