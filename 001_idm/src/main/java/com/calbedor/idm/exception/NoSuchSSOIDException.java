/*
 * IdMException subtype for a missing SSO ID; no error code is set.
 */
package com.calbedor.idm.exception;

public class NoSuchSSOIDException extends IdMException
{
    public NoSuchSSOIDException(String msg)
    {
        super(msg);
    }

    public NoSuchSSOIDException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
