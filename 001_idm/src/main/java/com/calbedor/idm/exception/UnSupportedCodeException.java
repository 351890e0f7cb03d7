/*
 * Unchecked exception for an unsupported code. Each constructor only forwards its message and
 * cause to RuntimeException.
 */
package com.calbedor.idm.exception;

public class UnSupportedCodeException extends RuntimeException
{
    public UnSupportedCodeException()
    {
    }

    public UnSupportedCodeException(String msg)
    {
        super(msg);
    }

    public UnSupportedCodeException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public UnSupportedCodeException(Throwable cause)
    {
        super(cause);
    }
}
