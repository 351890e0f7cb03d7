/*
 * Contract for the component that owns verify-code settings and both generator registries. It
 * hands out a generator per type name and decides per request whether a code is shown and whether
 * the submitted one passes. start and stop bracket its life.
 */
package com.calbedor.idm.common.verifycode;

import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract interface IVerifyCodeManager
{
  public abstract void start() throws IdMException;

  public abstract IVerifyCodeGenerator getVerifyCodeGenerator(String verifyCodeType);

  public abstract VerifyCodeConfig getVerifyCodeConfig();

  public abstract CodeGeneratorManager getCodeGeneMgr();

  public abstract ImageGeneratorManager getImageGeneMgr();

  public abstract boolean checkVerifyCodeIsPassed(HttpServletRequest request, HttpServletResponse response);

  public abstract boolean showVeifyCode(HttpServletRequest request, HttpServletResponse response);

  public abstract void stop();
}
