package com.calbedor.idm.exception;

/**
 * <p>Description: 断言专用异常类</p>
 */
public class AssertException extends RuntimeException
{
    /**
     * 创建一个断言异常
     * @param s String
     */
    public AssertException(String s)
    {
        // Unchecked, so callers need not declare it, and it carries only a message with no cause.
        super(s);
    }
}
