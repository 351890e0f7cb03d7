/*
 * Checked exception for a file that exists but cannot be read; it always carries both a message
 * and the underlying cause.
 */
package com.calbedor.idm.exception;

/**
 * 文件存在但读取失败
 */
public class FileReadException extends IdMException
{
    public FileReadException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
