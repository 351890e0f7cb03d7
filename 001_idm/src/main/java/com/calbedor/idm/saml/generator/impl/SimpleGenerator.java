/*
 * Supplies tokens, Base64 encoding and random hex flags for ITokenGenerator. A flag is made by
 * filling a buffer from a cached random source, hashing it with a cached MessageDigest and writing
 * each hash byte as two hex characters, repeating until enough bytes are taken. Both cached
 * objects are created lazily and shared by all calls on the instance.
 */
package com.calbedor.idm.saml.generator.impl;

import com.calbedor.idm.saml.generator.ITokenGenerator;
import com.calbedor.idm.util.Base64Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.apache.log4j.Logger;

public class SimpleGenerator implements ITokenGenerator {
  private static final Logger LOG = Logger.getLogger(SimpleGenerator.class);
  /**
   * Used when flagLength is 0; flagLength counts bytes, so the flag has twice as many characters.
   */
  private int defaultFlagLength = 8;
  /** 随机数生成器 * */
  private Random random = null;
  private String entropy = null;
  private String randomClass = "java.security.SecureRandom";
  /** 信息摘要算法  */
  private MessageDigest digest = null;
  private String algorithm = "MD5";
  /** 信息摘要算法默认  */
  private static final String DEFAULT_ALGORITHM = "MD5";
  public String generateToken() {
    return new Long(System.currentTimeMillis()).toString();
  }
  public String generateEncryToken(String originToken) {
    return Base64Util.encode(originToken);
  }
  /**
   * 生成随机数标志
   * @param flagLength 
   */
  public String generateRandomFlag(int flagLength) {
    if (flagLength == 0)
      flagLength = defaultFlagLength;
    // Each digest result replaces this buffer, so after the first pass it is the digest length, 16
    // bytes for MD5.
    byte[] random = new byte[flagLength];
    StringBuffer result = new StringBuffer();
    int resultLenBytes = 0;
    // The lock keeps the shared random source and the stateful MessageDigest from being used by
    // two threads at once.
    synchronized (this) {
      while (resultLenBytes < flagLength) {
        getRandomBytes(random);
        //信息摘要，并接受返回结果
        random = getDigest().digest(random);
        //将摘要的每个字节转换为两个十六进制字符
        for (int j = 0; j < random.length && resultLenBytes < flagLength; j++) {
          // Masking happens after promotion to int, so b1 stays 0..15 even for negative bytes;
          // byte 0xA7 gives b1 10 and b2 7, written A then 7.
          byte b1 = (byte) ((random[j] & 0xf0) >> 4);//高4位
          byte b2 = (byte) (random[j] & 0x0f);//低4位
          if (b1 < 10)//高4位
            result.append((char) ('0' + b1));
          else
            result.append((char) ('A' + (b1 - 10)));
          if (b2 < 10)//低4位
            result.append((char) ('0' + b2));
          else
            result.append((char) ('A' + (b2 - 10)));
          resultLenBytes++;
        }//end of for
      }//end of while
    }
    return result.toString();
  }
  private void getRandomBytes(byte bytes[]) {
    getRandom();
    getRandom().nextBytes(bytes);//获取随机字节.将它们放入到bytes数组中
  }
  /**
   * 获取加密随机数  
   */
  private synchronized Random getRandom() {
    if (random == null) {
      synchronized (this) {
        if (random == null) {
          // The seed starts from the clock; the low byte of each entropy character, shifted by a
          // multiple of 8 set by its index, is XORed in.
          long seed = System.currentTimeMillis();
          long t1 = seed;
          char entropy[] = getEntropy().toCharArray();
          for (int i = 0; i < entropy.length; i++) {
            long update = ((byte) entropy[i]) << ((i % 8) * 8);
            seed ^= update;
          }
          try {
            Class clazz = Class.forName(randomClass);
            random = (Random) clazz.newInstance();
            // A SecureRandom keeps its own seeding; the computed seed goes only to other Random
            // types.
            if (!(random instanceof java.security.SecureRandom))
              random.setSeed(seed);
          } catch (Exception e) {
            LOG.error("SSOSessionManager.random: " + randomClass, e);
            random = new java.util.Random();
            random.setSeed(seed);
          }
          long t2 = System.currentTimeMillis();
          if ((t2 - t1) > 100)
            LOG.debug("SSOSessionIdGen.seeding time high! " + randomClass + " " + (t2 - t1));
        }// end of inner if 
      }// end of synchronized
    }// end of outer if  
    return (random);//返回加密随机数  
  }
  /**
   * 获取消息摘要算法
   */
  private synchronized MessageDigest getDigest() {
    if (this.digest == null) {
      long t1 = System.currentTimeMillis();
      try {
        digest = MessageDigest.getInstance(algorithm);
      } catch (NoSuchAlgorithmException e) {
        LOG.error("SSOSessionManager.digest:     " + algorithm + "   " + e);
        try {
          // If both lookups fail, digest stays null and the next call tries again.
          digest = MessageDigest.getInstance(DEFAULT_ALGORITHM);
        } catch (NoSuchAlgorithmException f) {
          LOG.error("SSOSessionManager.digest:   " + DEFAULT_ALGORITHM + "   " + e);
          digest = null;
        }
      }
      long t2 = System.currentTimeMillis();
      if (LOG.isDebugEnabled())
        LOG.debug("getDigest(): " + (t2 - t1));
    }
    return this.digest;
  }
  /**
   * 获取加密随机数种子
   */
  private String getEntropy() {
    if (this.entropy == null) {
      // With no toString override here, this is Object.toString, computed once and cached.
      setEntropy(this.toString());
    }
    return this.entropy;
  }
  private void setEntropy(String entropy) {
    this.entropy = entropy;
  }
}
