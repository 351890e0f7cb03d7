package com.calbedor.idm.client.filter.logicProcessor;

/**
 * IDS命令处理器抽象类
 *
 */
public abstract class AbstractIDSCmdProcessor implements IDSCmdProcessor
{
}
