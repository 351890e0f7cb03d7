package com.calbedor.idm.model.receiver;

/**
 * 通过ReceiverController按消息类注册的接收者.
 */
public interface IReceiver {
}
