/*
 * Plain bean for one result row of a URL path analysis: the job that produced it, a source URL, a
 * target URL, a title and a count, plus an id. Getters return what the setters stored, with no
 * checks, and the numeric fields start at zero until set.
 */
package com.calbedor.idm.data.bo.useroperation;

/**
 * One row of a flee-rate analysis: how often users went from referUrl to operateUrl.
 */
public class UserOperationUrlPathResult {
	private int id;
	private String jobName;
	private String referUrl;
	private String operateUrl;
	private String title;
	private int count;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getReferUrl() {
		return referUrl;
	}

	public void setReferUrl(String referUrl) {
		this.referUrl = referUrl;
	}

	public String getOperateUrl() {
		return operateUrl;
	}

	public void setOperateUrl(String operateUrl) {
		this.operateUrl = operateUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
