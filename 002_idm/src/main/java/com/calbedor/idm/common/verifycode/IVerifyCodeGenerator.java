/*
 * Contract for one verify-code type: init binds it to a manager, getVerifyCode creates a code of a
 * given length, and drawChar renders that code into a servlet response, with or without an
 * explicit image size.
 */
package com.calbedor.idm.common.verifycode;

import com.calbedor.idm.exception.IdMException;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract interface IVerifyCodeGenerator
{
  /**
   * In NumberVerifyCodeGenerator this must run before any other call, because it picks the
   * generators those calls use.
   */
  public abstract void init(IVerifyCodeManager verifyCodeManager)
    throws IdMException;

  public abstract String getVerifyCodeType();

  public abstract Serializable getVerifyCode(int length, String codeContent);

  public abstract void drawChar(HttpServletRequest req, HttpServletResponse resp, Serializable verifyCode, int noiseLevel, int torsionResistance)
    throws IOException;

  public abstract void drawChar(HttpServletRequest req, HttpServletResponse resp, Serializable verifyCode, int noiseLevel, int torsionResistance, int imageLength, int imageHeight)
    throws IOException;

  public abstract void destroy();
}
