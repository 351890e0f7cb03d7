/*
 * Exposes verify-code settings from the global configuration of an IDSContext. Each getter does a
 * fresh lookup with a fixed default, so nothing is cached and configuration changes show on the
 * next call.
 */
package com.calbedor.idm.common.verifycode;

import com.calbedor.idm.model.IDSContext;

public class VerifyCodeConfig
{
  private IDSContext idsCtx;

  public VerifyCodeConfig(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public int getVerifyCodeLength() {
    // The default of 4 matches the four-digit range RandomNumberGenerator starts with.
    return this.idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.verifyCode.length", 4);
  }

  public String getVerifyCodeType()
  {
    // The default "number" matches what NumberVerifyCodeGenerator.getVerifyCodeType() returns.
    return this.idsCtx.getGlobalConfigMgr().getConfigValue("sys.verifyCode.type", "number");
  }

  public boolean isDisplayVerifyCodeLoginPage()
  {
    return this.idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.verifyCode.isDisplayVerifyCodeLoginPage", true);
  }

  public boolean isDisplayVerifyCodeRegPage()
  {
    return this.idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.verifyCode.isDisplayVerifyCodeRegPage", true);
  }

  public int getVerifyCodeNoiseLevel() {
    return this.idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.verifyCode.number.noiseLevel", 0);
  }

  public int getVerifyCodeComplexity() {
    return this.idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.verifyCode.mix.complexity", 400);
  }

  public boolean isCaseSensitive() {
    // Codes are compared case-insensitively unless the key is set to true.
    return this.idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.verifyCode.mix.isCaseSensitive", false);
  }

  public String getVerifyCodeContent() {
    return this.idsCtx.getGlobalConfigMgr().getConfigValue("sys.verifyCode.mix.content", "1");
  }

  public int getVerifyCodeTorsionResistance()
  {
    return this.idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.verifyCode.mix.torsionResistance", 10);
  }

  public int getVerifyCodeImageLength()
  {
    // Both image-size keys use the lowercase prefix "sys.verifycode", unlike the other keys, and
    // their defaults give a 185 by 65 image.
    return this.idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.verifycode.image_length", 185);
  }

  public int getVerifyCodeImageHEIGHT()
  {
    return this.idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.verifycode.image_height", 65);
  }

  public boolean isAutoDisVerifyCode()
  {
    return this.idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.verifyCode.disMode", true);
  }
}
