/*
 * Abstract base holding the stored settings of one synchronizer for a co-application: names,
 * configuration text, a result flag, status and audit fields. It declares no abstract methods, so
 * subclasses only add to this state.
 */
package com.calbedor.idm.data.bo;

/**
 * 一个协作应用的同步配置: 同步器类及其配置.
 */
public abstract class ObjectSynchronizer {
	private int id;
	private String coAppName;
	private String synchronizerName;
	private String configuration;
	/**
	 * Plain flag that defaults to false; this class does not act on it.
	 */
	private boolean returnResult;
	private String status;
	private String createdUser;
	/**
	 * createdTime and updatedTime are longs that stay 0 until they are set. Nothing here stamps
	 * them from the clock.
	 */
	private long createdTime;
	private long updatedTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	public String getSynchronizerName() {
		return synchronizerName;
	}

	public void setSynchronizerName(String synchronizerName) {
		this.synchronizerName = synchronizerName;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public boolean isReturnResult() {
		return returnResult;
	}

	public void setReturnResult(boolean returnResult) {
		this.returnResult = returnResult;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreatedUser() {
		return createdUser;
	}

	public void setCreatedUser(String createdUser) {
		this.createdUser = createdUser;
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
