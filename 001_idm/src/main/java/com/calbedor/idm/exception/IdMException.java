/*
 * Base exception that adds an integer error code, an internal context string, and a message key
 * with arguments for localized messages. Each constructor sets only some of these. Fields it does
 * not set stay null, or UNKNOWN for the code.
 */
package com.calbedor.idm.exception;

import com.calbedor.idm.exception.nest.NestableException;

public class IdMException extends NestableException
{
    /**
     * This stays UNKNOWN unless a constructor is given a code.
     */
    private int errCode = ErrCode.UNKNOWN; // 未设置错误时，此错误为未知错误
    private String errCtxInfo; // IDS内部错误的内容信息
    private String messageKey; // 国际化消息的key
    private String[] exceptionArgs; // 国际化消息的参数

    /**
     * This is the only constructor that sets errCtxInfo, so getErrCtxInfo returns null for every
     * other constructor.
     */
    public IdMException(String msg, String errCtxInfo, Throwable cause)
    {
        super(msg, cause);
        this.errCtxInfo = errCtxInfo;
    }

    public IdMException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public IdMException(String msg)
    {
        super(msg);
    }

    public IdMException(Throwable cause)
    {
        super(cause);
    }

    public IdMException(int errorCode, String msg)
    {
        super(msg);
        this.errCode = errorCode;
    }

    public IdMException(int errorCode, String msg, Throwable cause)
    {
        super(msg, cause);
        this.errCode = errorCode;
    }

    /**
     * The default message becomes getMessage(). If messageKey is null, getMessageKey falls back to
     * that default text.
     */
    public IdMException(int errorCode, String messageKey, String defaultMessage, String[] exceptionArgs)
    {
        this(errorCode, defaultMessage);
        this.messageKey = messageKey;
        this.exceptionArgs = exceptionArgs;
    }

    /**
     * 获取错误代码
     * @return int 错误代码
     */
    public int getErrCode()
    {
        return errCode;
    }

    /**
     * IDS内部错误的内容信息
     */
    public String getErrCtxInfo()
    {
        return this.errCtxInfo;
    }

    /**
     * 国际化消息的key; 未设置时为异常消息本身
     */
    public String getMessageKey()
    {
        return (messageKey == null) ? getMessage() : messageKey;
    }

    /**
     * Returns the array as stored, without copying it. It is null unless the four-argument
     * constructor was used.
     */
    public String[] getExceptionArgs()
    {
        return exceptionArgs;
    }
}
