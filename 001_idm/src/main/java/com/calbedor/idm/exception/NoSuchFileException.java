/*
 * Checked exception, carrying only a message, for a missing file or resource.
 */
package com.calbedor.idm.exception;

/**
 * 文件(资源)不存在
 */
public class NoSuchFileException extends IdMException
{
    public NoSuchFileException(String msg)
    {
        super(msg);
    }
}
