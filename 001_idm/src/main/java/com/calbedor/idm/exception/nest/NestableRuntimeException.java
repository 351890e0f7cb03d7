package com.calbedor.idm.exception.nest;

/**
 * The project's nestable runtime exception: the one of commons-lang under this package's name.
 */
public class NestableRuntimeException extends org.apache.commons.lang.exception.NestableRuntimeException
{
    public NestableRuntimeException()
    {
        super();
    }

    public NestableRuntimeException(String msg)
    {
        super(msg);
    }

    public NestableRuntimeException(Throwable cause)
    {
        super(cause);
    }

    public NestableRuntimeException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
