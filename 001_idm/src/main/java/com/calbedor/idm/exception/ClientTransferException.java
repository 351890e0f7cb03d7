/*
 * Exception for failures in internal data transfer; each constructor forwards to the matching
 * IdMException one, and only the int form sets an error code.
 */
package com.calbedor.idm.exception;

/**
 * 用于实现内部数据传输异常
 */
public class ClientTransferException extends IdMException
{
    private static final long serialVersionUID = 1L;
    public ClientTransferException(String msg)
    {
        super(msg);
    }

    public ClientTransferException(int errorCode, String msg)
    {
        super(errorCode, msg);
    }

    public ClientTransferException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
