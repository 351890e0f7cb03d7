package com.calbedor.idm.ha.message;

/**
 * 用户同步消息, 如果需要同时对用户同步组, 请使用 GroupSynchronizerMessage 子类进行用户同步.
 *  
 * @see GroupSynchronizerMessage
 * 
 */
public class UserSynchronizerMessage extends SynchronizerMessage{

    /**
     * Adds no state; the subclass type alone marks a user synchronization.
     */
    private static final long serialVersionUID = 1L;

}
