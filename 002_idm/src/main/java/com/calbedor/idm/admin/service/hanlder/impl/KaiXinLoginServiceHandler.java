/*
 * Thin login front for kaixin with the same flow as the other provider fronts. On every request it
 * fetches the "openAuthLogin" handler from the context's manager. It sets the request attribute
 * regFrom to "kaixin" and hands the request over, so the shared open-auth code records kaixin as
 * the source. start and stop only change the status string.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.model.IDSContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class KaiXinLoginServiceHandler extends AbstractOAuthAppLoginServiceHandler
{
  private static final Logger logger = Logger.getLogger(KaiXinLoginServiceHandler.class);
  private String status = "stop";
  private IDSContext idsCtx;

  public KaiXinLoginServiceHandler(IDSContext idsCtx)
  {
    super.setIdsCtx(idsCtx);
    // service uses this field, not the copy stored in the superclass.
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
    // If the open-auth handler is missing, the request ends with an empty response after the error
    // is logged.
    if (oAuthServiceHandler == null) {
      logger.error("can not find open auth ServiceHandler from kaixin service handler by type: openAuthLogin");
      return;
    }
    request.setAttribute("regFrom", "kaixin");
    logger.debug("set regFrom[kaixin] request attribute from kaiXin LoginService handler!");

    oAuthServiceHandler.service(request, response);
  }

  public void start()
  {
    this.status = "start";
    logger.info(new StringBuilder().append("kanxin loginService handler init successfully, idsCtx: ").append(this.idsCtx).append(";").toString());
  }

  public void stop()
  {
    this.status = "stop";
    logger.info("kaixin loginService handler stopped successfully!");
  }
}
