/*
 * Base exception for the template module, built from a message alone or from an error code with a
 * message, each passed straight to IdMException.
 */
package com.calbedor.idm.exception.notify;

import com.calbedor.idm.exception.IdMException;

/**
 * <p><code>TemplateException</code>为模板模块异常的基类。</p>
 */
public class TemplateException extends IdMException {
    private static final long serialVersionUID = 1L;

    /**
     * 构造函数。<br>
     *     根据提供的异常信息构造一个模板模块异常。<br>
     *
     * @param msg 提供的异常信息。
     */
    public TemplateException(String msg){
        super(msg);
    }

    public TemplateException(int errorCode, String msg){
		super(errorCode,msg);
	}
}
