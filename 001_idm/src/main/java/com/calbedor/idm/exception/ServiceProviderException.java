/*
 * Checked exception for a failed service-provider request, built with a message alone or with a
 * message and a cause.
 */
package com.calbedor.idm.exception;

/**
 * Service Provider处理请求失败
 */
public class ServiceProviderException extends IdMException
{
    public ServiceProviderException(String msg)
    {
        super(msg);
    }

    public ServiceProviderException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
