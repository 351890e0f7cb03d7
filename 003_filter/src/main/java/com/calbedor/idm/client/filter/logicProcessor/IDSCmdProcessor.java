/*
 * Contract for one agent command: process writes the reply for a request, and getIDSCmd names the
 * command served.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 命令处理器接口
 *
 */
public interface IDSCmdProcessor
{
    public void process(HttpServletRequest request,HttpServletResponse response) throws IOException;

    public String getIDSCmd();

}
