/*
 * Project-local subclass of commons-lang's NestableException whose four constructors (none,
 * message, cause, message plus cause) pass straight to the superclass, so the chaining behaviour
 * is the library's.
 */
package com.calbedor.idm.exception.nest;

/**
 * 本项目的可嵌套异常, 即commons-lang中的同名类.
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
