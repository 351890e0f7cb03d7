/*
 * Callback contract for reporting a login outcome as a code and message, and for reading that
 * outcome back afterward.
 */
package com.calbedor.idm.model.session.listener;

public interface IAuthListener
{
  public abstract void onLoginFail(String code, String msg);

  public abstract void onLoginOK(String code, String msg);

  public abstract String getLoginResultMsg();

  public abstract boolean getLoginResult();

  public abstract String getLoginResultCode();
}
