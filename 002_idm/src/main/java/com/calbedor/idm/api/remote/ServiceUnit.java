/*
 * Describes one service, addressed as AppName.ServiceName, together with its status, description,
 * apply target, URL and id. The string getters except getId pass through ensureNotNull, so callers
 * get "" instead of null. setFullService splits a dotted name into the two parts, getFullService
 * joins them again, and isSingle reports a name that had no app prefix.
 */
package com.calbedor.idm.api.remote;

/**
 * 服务单元<br>
 * 以单个的Service为单位<br>
 * 全称格式为：AppName.ServiceName<br>
 * 应该包括的信息有：	<br>
 *  全称	最近处理的情况	描述  具体申请的目标  应用的Url<br>
 *
 */
public class ServiceUnit {
	/**
	 * 通过证实
	 */
	public static final int SERVICE_STATUS_CHECKED = 0;
	/**
	 * 明确申请过
	 */
	public static final int SERVICE_STATUS_APPLIED = 1;
	/**
	 * 未知
	 */
	public static final int SERVICE_STATUS_NONE = -1;
	
	/**
	 * 服务名
	 */
	private String serviceName;
	/**
	 * 服务的状态<br>
	 * SERVICE_STATUS_CHECKED,SERVICE_STATUS_APPLIED,SERVICE_STATUS_NONE
	 */
	private int status;
	/**
	 * 服务的描述
	 */
	private String desc;
	/**
	 * 具体申请的目标
	 */
	private String applyTarget;
	/**
	 * 该服务的Url
	 */
	private String url;
	/**
	 * id
	 */
	private String id;
	
	/**
	 * 该服务所属的模块
	 */
	private String appName;

	
	/**
	 * 确保字符串与不为空
	 * @param str
	 * @return
	 */
	private String ensureNotNull(String str) {
		return str==null ? "":str;
	}
	
	public String getServiceName() {
		return ensureNotNull(serviceName);
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDesc() {
		return ensureNotNull(desc);
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getApplyTarget() {
		return ensureNotNull(applyTarget);
	}

	public void setApplyTarget(String applyTarget) {
		this.applyTarget = applyTarget;
	}

	public String getUrl() {
		return ensureNotNull(url);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Unlike the other string getters, the id is returned as stored and may be null.
	 */
	public String getId() {
		return id;
	}

	public void setId(String appId) {
		this.id = appId;
	}
	
	public String getAppName() {
		return ensureNotNull(appName);
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	/**
	 * This joins the raw fields, not the guarded getters; appName crm and serviceName user give
	 * crm.user.
	 */
	public String getFullService() {
		return appName + "." + serviceName;
	}
	
	public void setFullService(String fullService) {
		// The split is at the first dot only, so crm.user.add gives app crm and service user.add.
		int iSeperator = fullService.indexOf('.');
		// With no dot, the whole string becomes both the app name and the service name; isSingle
		// relies on this.
		if(iSeperator == -1) {
			this.setServiceName(fullService);
			this.setAppName(fullService);
		} else {
			this.setAppName(fullService.substring(0,iSeperator));
			this.setServiceName(fullService.substring(iSeperator+1));
		}
	}
	
	/**
	 * Compares the raw fields, so appName must already be set, for example through setFullService.
	 */
	public boolean isSingle() {
		return this.appName.equals(this.serviceName);
	}
}
