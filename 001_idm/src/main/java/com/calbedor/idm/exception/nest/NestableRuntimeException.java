/*
 * Project-local subclass of commons-lang's NestableRuntimeException whose four constructors (none,
 * message, cause, message plus cause) forward unchanged to the superclass, so callers get the
 * library's chaining behaviour unchecked.
 */
package com.calbedor.idm.exception.nest;

/**
 * 本项目的可嵌套运行时异常, 即commons-lang中的同名类.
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
