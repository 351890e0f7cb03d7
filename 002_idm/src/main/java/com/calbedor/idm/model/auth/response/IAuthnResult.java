/*
 * Result of a successful authentication: whether it passed and which user passed.
 */
package com.calbedor.idm.model.auth.response;

import com.calbedor.idm.data.bo.User;

/**
 * 认证结果: 是否通过及通过认证的用户.
 */
public interface IAuthnResult {

	boolean isPass();

	User getUser();
}
