package com.calbedor.idm.exception.nest;

/**
 * The project's nestable exception: the one of commons-lang under this package's name.
 */
public class NestableException extends org.apache.commons.lang.exception.NestableException
{
    public NestableException()
    {
        super();
    }

    public NestableException(String msg)
    {
        super(msg);
    }

    public NestableException(Throwable cause)
    {
        super(cause);
    }

    public NestableException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
