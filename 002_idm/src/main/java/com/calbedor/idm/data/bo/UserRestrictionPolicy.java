/*
 * Holds one access restriction policy: who created it and of what operator type, the policy text,
 * its creation time, the application it applies to, and an authorized time span. All members are
 * plain accessors with no checks.
 */
package com.calbedor.idm.data.bo;

/**
 * 访问限制策略实体
 */
public class UserRestrictionPolicy {
  private int policyId;
  private String operatorName;
  private String policyContent;
  private String operatorType;
  private long createdTime;

  public int getPolicyId() {
    return policyId;
  }

  public void setPolicyId(int policyId) {
    this.policyId = policyId;
  }

  public String getOperatorName() {
    return operatorName;
  }

  public void setOperatorName(String operatorName) {
    this.operatorName = operatorName;
  }

  public String getPolicyContent() {
    return policyContent;
  }

  public void setPolicyContent(String policyContent) {
    this.policyContent = policyContent;
  }

  public String getOperatorType() {
    return operatorType;
  }

  public void setOperatorType(String operatorType) {
    this.operatorType = operatorType;
  }

  public long getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(long createdTime) {
    this.createdTime = createdTime;
  }

  /**
   * The application id and the authorized begin and end times are stored as given; no check keeps
   * authBeginTime before authEndTime, and zero is the value when they are unset.
   */
  private int coAppId;
  private long authBeginTime;
  private long authEndTime;

  public int getCoAppId() {
    return coAppId;
  }

  public void setCoAppId(int coAppId) {
    this.coAppId = coAppId;
  }

  public long getAuthBeginTime() {
    return authBeginTime;
  }

  public void setAuthBeginTime(long authBeginTime) {
    this.authBeginTime = authBeginTime;
  }

  public long getAuthEndTime() {
    return authEndTime;
  }

  public void setAuthEndTime(long authEndTime) {
    this.authEndTime = authEndTime;
  }
}
