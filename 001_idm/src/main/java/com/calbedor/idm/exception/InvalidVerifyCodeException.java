/*
 * Unchecked exception for a rejected verify code. The no-argument constructor leaves both the
 * message and the cause null.
 */
package com.calbedor.idm.exception;

public class InvalidVerifyCodeException extends RuntimeException
{
    private static final long serialVersionUID = -4292797058588800538L;

    public InvalidVerifyCodeException()
    {
    }

    public InvalidVerifyCodeException(String msg)
    {
        super(msg);
    }

    public InvalidVerifyCodeException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public InvalidVerifyCodeException(Throwable cause)
    {
        super(cause);
    }
}
