/*
 * IdMException subtype for import failures; the code, message key, default text and arguments pass
 * unchanged to the parent constructor.
 */
package com.calbedor.idm.model.user.migrate;

import com.calbedor.idm.exception.IdMException;

public class MigrateException extends IdMException{
    private static final long serialVersionUID = 1L;
    public MigrateException(int errCode, String exceptionKey, String defaultExceptionMessage,
            String[] exceptionArgs) {
        super(errCode, exceptionKey, defaultExceptionMessage, exceptionArgs);
    }

}
