/*
 * Contract for rendering a verify code as an image of the type getImageType() names. Code length
 * and noise level are set first, then writeImage streams the result and may reject a code with
 * UnSupportedCodeException.
 */
package com.calbedor.idm.common.verifycode;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.UnSupportedCodeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public abstract interface IImageGenerator
{
  public abstract void init() throws IdMException;

  public abstract void setCodeLength(int codeLength);

  public abstract void setNoiseLevel(int noiseLevel);

  public abstract String getName();

  public abstract String getImageType();

  public abstract void writeImage(OutputStream out, Serializable verifyCode)
    throws IOException, UnSupportedCodeException;

  public abstract void destroy();
}
