/*
 * Fallback processor that answers any request with a 500 error whose message is its info text
 * prefixed with "[IDSAgent]". It also logs that text at error level and returns the same text as
 * its command name.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 空处理逻辑器
 *
 */
public class NullProcessor extends AbstractIDSCmdProcessor
{
    private static final Logger LOG = Logger.getLogger(NullProcessor.class);
    private String info;

    public NullProcessor(String info)
    {
        this.info=info;
    }

    public void process(HttpServletRequest req,HttpServletResponse resp)throws IOException
    {
        LOG.error(info);
        resp.sendError(500,new StringBuffer().append("[IDSAgent]").append(info).toString());
    }

    public String getIDSCmd()
    {
        return info;
    }

}
