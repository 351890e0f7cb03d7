/*
 * Contract for a code source: setCodeLength fixes the length, resetCode returns a new Serializable
 * code, and init and destroy bracket its registration.
 */
package com.calbedor.idm.common.verifycode;

import java.io.Serializable;

public abstract interface ICodeGenerator
{
  public abstract void init();

  public abstract void setCodeLength(int codeLength);

  public abstract Serializable resetCode();

  public abstract String getName();

  public abstract int getCodeLength();

  public abstract void destroy();
}
