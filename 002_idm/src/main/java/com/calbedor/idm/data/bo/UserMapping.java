/*
 * Maps a user to an account in one application, identified by user name plus application id, and
 * holds access, allowed-IP and proxy-login settings. Equality, hashing and getPrimaryKey all use
 * just those two identifying fields. Setters enforce a few limits: no negative application id,
 * application user names of at most 255 characters, and only valid IPv4 addresses for the allowed
 * IP. The proxy-login mapping types reuse the CoApp type constants, so the two sets of values stay
 * equal.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.common.IObject;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.IPUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.Serializable;

/**
 * 应用系统用户名与TRS用户对应类
 */
public class UserMapping implements IObject, Serializable {

  public final static String TOKEN_PROXYLOGIN = "proxyLoginToken";

  // 默认的映射方式，传递应用系统用户名
  public final static String MAPPING_TYPE_COUSERNAME = "coUserName";

  // 基于代理登录的映射方式
  public final static String MAPPING_TYPE_PROXYLOGIN = CoApp.COAPP_TYPE_PROXYLOGIN;

  // 基于代理登录的映射方式,并且使用DES加密
  public final static String MAPPING_TYPE_PROXYLOGIN_DES_ENCRYPT = CoApp.COAPP_TYPE_PROXYLOGIN_DES_ENCRYPT;

  // 基于代理登录的映射方式,并且使用明文
  public final static String MAPPING_TYPE_PROXYLOGIN_SIMPLE = CoApp.COAPP_TYPE_PROXYLOGIN_SIMPLE;

  // 基于代理登录的映射方式,quark
  public final static String MAPPING_TYPE_PROXYLOGIN_QUARK = CoApp.COAPP_TYPE_EMAIL_QUARK;

  private static final long serialVersionUID = 6095411362562784217L;

  /**
   * Primary key
   */
  private String userName;

  /**
   * Primary key
   */
  private int coAppId;

  /**
   * 访问控制位
   */
  private boolean accessible;

  /**
   * 应用系统用户名称
   */
  private String coUserName;

  /**
   * 允许登录的客户端IP地址(IPv4)
   */
  private String allowedIP;

  /**
   * 应用系统名称
   */
  private String coAppName;

  /**
   * 映射方式
   */
  private String type;

  /**
   * 单点登录用户名所对应的字段
   */
  private String proxyLoginUserNameValue;

  /**
   * 单点登录密码所对应的字段
   */
  private String proxyLoginPasswordValue;

  public String getCoAppName() {
    return coAppName;
  }

  /**
   * Always reports the mapping as valid; no field is checked here.
   */
  public boolean passValidate() throws IdMException {
    return true;
  }

  /**
   * Two mappings are equal when coAppId and userName match; userName must be set, because a null
   * userName on this object throws a NullPointerException here.
   */
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof UserMapping)) {
      return false;
    }
    UserMapping other = (UserMapping) obj;
    if (this.coAppId == other.coAppId && this.userName.equals(other.userName)) {
      return true;
    }
    return false;
  }

  public int hashCode() {
    // Consistent with equals: coAppId 3 and a name hashing to h give 30000000 + h; from coAppId
    // 215 the product passes the int range and wraps, which still gives a stable hash.
    return this.coAppId * 10000000 + this.userName.hashCode();
  }

  public boolean isAccessible() {
    return accessible;
  }

  public void setAccessible(boolean accessible) {
    this.accessible = accessible;
  }

  public int getCoAppId() {
    return coAppId;
  }

  public void setCoAppId(int coAppId) {
    // Negative ids are rejected with a RuntimeException; zero is allowed.
    if (coAppId < 0) throw new RuntimeException("id小于零!");
    this.coAppId = coAppId;
  }

  public String getCoUserName() {
    return StringHelper.avoidNull(coUserName);
  }

  public void setCoUserName(String coUserName) {
    // Null is stored as "", so the length check and later reads never see null.
    if (coUserName == null) {
      coUserName = "";
    }
    // A 256-character name throws; exactly 255 is accepted.
    if (coUserName.length() > 255) {
      throw new IllegalArgumentException("coUserName:" + coUserName + " 长度大于255");
    }
    this.coUserName = coUserName;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setCoAppName(String coAppName) {
    this.coAppName = coAppName;
  }

  public Object getPrimaryKey() {
    // Joins the two identifying fields as text, e.g. "alice" and coAppId 7 give "alice7".
    return this.userName + this.coAppId;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(64);
    sb.append(super.toString());
    sb.append("[userName=").append(userName);
    sb.append(",coAppId=").append(coAppId);
    sb.append(",coUserName=").append(coUserName);
    sb.append(']');
    return sb.toString();
  }

  public String getAllowedIP() {
    // Passes the stored value through StringHelper.avoidNull and then trims it.
    return StringHelper.avoidNull(allowedIP).trim();
  }

  public void setAllowedIP(String allowedIP) {
    // An address that IPUtil rejects is ignored silently, leaving the previous value in place.
    if (IPUtil.isValidV4IP(allowedIP)) {
      this.allowedIP = allowedIP;
    }
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getProxyLoginUserNameValue() {
    return proxyLoginUserNameValue;
  }

  public void setProxyLoginUserNameValue(String proxyLoginUserNameValue) {
    this.proxyLoginUserNameValue = proxyLoginUserNameValue;
  }

  public String getProxyLoginPasswordValue() {
    return proxyLoginPasswordValue;
  }

  public void setProxyLoginPasswordValue(String proxyLoginPasswordValue) {
    this.proxyLoginPasswordValue = proxyLoginPasswordValue;
  }

  /**
   * Stores the ReversibleEncryptUtil encryption of the argument, while setProxyLoginPasswordValue
   * stores the value as given.
   */
  public void setProxyLoginPasswordValueAndEncrpt(String proxyLoginPasswordValue) {
    this.proxyLoginPasswordValue = ReversibleEncryptUtil.encrypt(proxyLoginPasswordValue);
  }

  public boolean isProxyLoginMapping() {
    // True only for the plain and simple proxy-login types; the DES-encrypted and quark types
    // return false here.
    if (MAPPING_TYPE_PROXYLOGIN.equals(type) || MAPPING_TYPE_PROXYLOGIN_SIMPLE.equals(type)) {
      return true;
    }
    return false;
  }

}
