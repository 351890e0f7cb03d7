/*
 * Lists the three cross-domain policies for sharing user information, each with the string code
 * that getDomainPolicyType returns.
 */
package com.calbedor.idm.data.bo;

public enum DomainPolicyType {
	/**
	 * 共享（允许主应用的人员信息在分应用显示
	 */
	CROSS_DOMAIN_ALLOW("ALLOW"),
	
	/**
	 * 不共享（不允许分应用的人员信息显示的主应用）
	 */
	CROSS_DOMAIN_DENY("DENY"),
	
	/**
	 * 根据用户所在的组同意是否显示
	 */
	CROSS_DOMAIN_MANUAL("MENUAL");
	
	private final String domainPolicyType;
	
	DomainPolicyType(String name){
		this.domainPolicyType=name;
	}
	
	public String getDomainPolicyType(){
		return this.domainPolicyType;
	}
	
}
