package com.calbedor.idm.model.service.user;

/**
 * 口令强度检查.
 */
public interface IPwdCheckService {

	/** 口令强度: weak、medium或strong */
	String getPwdType(String userName, String password);

	/** 口令太弱(与用户名相同, 或只由数字、大写字母、小写字母中的一种组成)时为true */
	boolean isDisplayWeakPwdInfos(String userName, String password);
}
