/*
 * Contract for per-command handlers: each turns one agent request packet into a response packet or
 * fails with IdMException.
 */
package com.calbedor.idm.model.service.agentop;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;

/**
 * 处理Agent发来的一种命令请求包, 返回响应包.
 */
public interface IAgentOperator {

	ResponsePacket process(RequestPacket req) throws IdMException;
}
