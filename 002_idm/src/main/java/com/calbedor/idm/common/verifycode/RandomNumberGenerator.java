/*
 * Generates numeric codes from a SecureRandom. A random non-negative int is reduced modulo
 * 10^codeLength and then scaled up with trailing zeros to the full digit count.
 */
package com.calbedor.idm.common.verifycode;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.log4j.Logger;

public class RandomNumberGenerator
  implements ICodeGenerator
{
  Logger logger = Logger.getLogger(RandomNumberGenerator.class);

  protected static String DEFAULT_CODENAME = "verifyCode";

  private String name = DEFAULT_CODENAME;

  private Random m_oRandomMake;

  private int digitLimit;

  private int codeLength;

  public RandomNumberGenerator()
  {
    // The registry key becomes "randomCodeGenerator" rather than DEFAULT_CODENAME, and
    // CodeGeneratorManager stores the generator under that key.
    this.name = "randomCodeGenerator";
    this.m_oRandomMake = new SecureRandom();
    // Allows four-digit values until setCodeLength replaces the limit.
    this.digitLimit = 10000;
  }

  public void init()
  {
  }

  public Serializable resetCode()
  {
    Integer value = generateVerifyCode();
    return value;
  }

  protected Integer generateVerifyCode()
  {
    // Masking with 0x7FFFFFFF clears the sign bit, so the remainder lies in 0 to digitLimit-1.
    int iVerifyCode = (this.m_oRandomMake.nextInt() & 0x7FFFFFFF) % this.digitLimit;

    // Zero becomes 1, so with codeLength 4 it turns into 1000 after padding.
    if (iVerifyCode == 0)
      iVerifyCode = 1;
    // pad short codes with trailing zeros up to codeLength digits
    double len = this.codeLength - String.valueOf(iVerifyCode).length();
    if (len > 0.0D) {
      // With codeLength 4 and value 42, len is 2 and the code is 42 * 100 = 4200.
      iVerifyCode *= (int)Math.pow(10.0D, len);
      this.logger.debug("the int type of veryfyCode is less than the codeLength,after adjusted, the iVeryfyCode=" + iVerifyCode);
    }

    if (iVerifyCode < 0) iVerifyCode *= -1;

    return new Integer(iVerifyCode);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setCodeLength(int codeLength)
  {
    this.codeLength = codeLength;

    // digitLimit becomes 10^codeLength, so 4 gives 10000. A length of 0 gives 1, which makes every
    // code 1.
    this.digitLimit = 1;
    for (int i = 0; i < codeLength; i++)
      this.digitLimit *= 10;
  }

  public int getCodeLength()
  {
    return this.codeLength;
  }

  public String getName()
  {
    return this.name;
  }

  public void destroy()
  {
  }
}
