package com.calbedor.idm.ha;

import com.calbedor.idm.ha.message.ClusterMessage;
import com.calbedor.idm.model.receiver.IReceiver;

/**
 * ClusterSSOSessionManager accepts every message but acts only on session and sync messages.
 */
public interface IMessageReceiver extends IReceiver
{

    /**
     * 收到消息时的回调函数。
     *
     * @param message 收到的消息对象
     */
    void handleMessage(ClusterMessage message);
    
    /**
     * 验证该对象是否能接收这个消息。
     * @param message 该消息
     * @return 能接收该消息时，返回true
     */
    boolean canAccept( ClusterMessage message);
}
