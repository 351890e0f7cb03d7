/*
 * Base upgrade exception, built from a message or from an error code and message; both upgrade
 * exceptions here extend it.
 */
package com.calbedor.idm.exception.upgrade;

import com.calbedor.idm.exception.IdMException;

public class UpgradeException extends IdMException{

	/**
	 * 版本升级基异常
	 */
	private static final long serialVersionUID = 1L;

    /**
     * 构造函数
     */
    public UpgradeException(String msg) {
        super(msg);
    }

    public UpgradeException(int errorCode, String msg) {
		super( errorCode, msg );
	}

}
