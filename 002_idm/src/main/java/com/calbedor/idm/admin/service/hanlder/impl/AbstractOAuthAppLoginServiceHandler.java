/*
 * No-op base for the third-party login handlers. It stores the context given to setIdsCtx, and
 * start, stop and service are empty while getManagedInstance and getStatus return null. Subclasses
 * override only what they need.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.model.IDSContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractOAuthAppLoginServiceHandler
  implements IServiceHandler
{
  protected IDSContext idsCtx;

  public IDSContext getIdsCtx()
  {
    return this.idsCtx;
  }

  public void setIdsCtx(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public Object getManagedInstance() {
    return null;
  }

  public String getStatus() {
    return null;
  }

  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
  }
  public void start() {
  }

  public void stop() {
  }
}
