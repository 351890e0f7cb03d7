/*
 * Base exception for the authentication module, built from a message alone or from a numeric error
 * code plus message, both passed to IdMException.
 */
package com.calbedor.idm.exception.auth;

import com.calbedor.idm.exception.IdMException;

/**
 * <p><code>AuthException</code>为认证模块异常的基类。</p>
 */
public class AuthException extends IdMException {
    private static final long serialVersionUID = 1L;

    /**
     * 构造函数。<br>
     *     根据提供的异常信息构造一个认证模块异常。<br>
     *
     * @param msg 提供的异常信息。
     */
    public AuthException(String msg){
        super(msg);
    }

    public AuthException(int errCode, String msg){
        super(errCode,msg);
	}
}
