/*
 * Thin login front for douban that delegates to the shared open-auth handler. On each request it
 * finds the handler registered as "openAuthLogin" through the context's manager. It then sets the
 * request attribute regFrom to "douban" and passes the request on, so the shared handler can tell
 * which provider the user came from. start and stop only switch the status string.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.model.IDSContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DoubanLoginServiceHandler extends AbstractOAuthAppLoginServiceHandler
{
  private static final Logger logger = Logger.getLogger(DoubanLoginServiceHandler.class);
  private String status = "stop";
  private IDSContext idsCtx;

  public DoubanLoginServiceHandler(IDSContext idsCtx)
  {
    super.setIdsCtx(idsCtx);
    // The context is kept both here and in the superclass; service reads this copy.
    this.idsCtx = idsCtx;
  }

  public Object getManagedInstance()
  {
    return null;
  }

  public String getStatus()
  {
    return this.status;
  }

  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    IServiceHandler oAuthServiceHandler = this.idsCtx.getServiceHandlerManager().getServiceHanlder("openAuthLogin");
    // The lookup runs per request: during start the manager has not built its map yet, because it
    // registers handlers only after starting them all.
    if (oAuthServiceHandler == null) {
      logger.error("can not find open auth ServiceHandler from douban service handler by type: openAuthLogin");
      return;
    }
    request.setAttribute("regFrom", "douban");
    logger.debug("set regFrom[douban] request attribute from douban LoginService handler!");

    oAuthServiceHandler.service(request, response);
  }

  public void start()
  {
    this.status = "start";
    logger.info(new StringBuilder().append("renren loginService handler init successfully, idsCtx: ").append(this.idsCtx).append(";").toString());
  }

  public void stop()
  {
    this.status = "stop";
    logger.info("renren loginService handler stopped successfully!");
  }
}
