/*
 * Mutable balance record keyed by user name and money type, holding an amount plus created and
 * updated timestamps.
 */
package com.calbedor.idm.data.bo;

import java.math.BigDecimal;

/**
 * 用户某一货币类型的余额.
 */
public class UserAccount {
	private int id;
	private String userName;
	private String moneyType;
	/**
	 * The amount is a BigDecimal, so decimal balances keep an exact scale. It starts as null, not
	 * zero, until setAmount is called, and the setter stores the reference as given.
	 */
	private BigDecimal amount;
	private long createdTime;
	private long updatedTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMoneyType() {
		return moneyType;
	}

	public void setMoneyType(String moneyType) {
		this.moneyType = moneyType;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}
}
