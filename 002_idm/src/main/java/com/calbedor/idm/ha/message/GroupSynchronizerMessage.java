/*
 * Group synchronization message that adds nothing to SynchronizerMessage beyond its own type.
 */
package com.calbedor.idm.ha.message;

/**
 * 用户组同步消息, 如果需要同时对用户同步组, 请使用该类进行组同步.
 *
 */
public class GroupSynchronizerMessage extends SynchronizerMessage{

    private static final long serialVersionUID = 1L;

}
