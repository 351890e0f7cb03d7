/*
 * Records the code and message of the latest login callback and whether a success was reported;
 * before any callback, the code and message are empty and the result is false.
 */
package com.calbedor.idm.model.session.listener;

public class DefaultAuthListener
  implements IAuthListener
{
  private String loginResultCode = "";

  private String loginResultMsg = "";

  private boolean loginResult = false;

  @Override
  public void onLoginFail(String code, String msg)
  {
    this.loginResultCode = code;
    this.loginResultMsg = msg;
  }

  @Override
  public void onLoginOK(String code, String msg)
  {
    this.loginResultCode = code;
    this.loginResultMsg = msg;
    // Only the success path sets the flag and onLoginFail never clears it, so after one success
    // the result stays true even if a failure follows.
    this.loginResult = true;
  }

  @Override
  public boolean getLoginResult()
  {
    return this.loginResult;
  }

  @Override
  public String getLoginResultMsg()
  {
    return this.loginResultMsg;
  }

  @Override
  public String getLoginResultCode()
  {
    return this.loginResultCode;
  }
}
