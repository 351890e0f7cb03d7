/*
 * Holds one operation offered by a co-operating application: its name, display name, URL,
 * integration kind, operation type and an arguments string. The owning application appears twice,
 * as coAppId and coAppName. The setters keep no link between these two fields, so a caller who
 * changes one must update the other. Every member is a plain accessor without checks.
 */
package com.calbedor.idm.data.bo;

/**
 * 协作应用提供的一个操作(菜单项或功能)及其URL.
 */
public class CoAppOperation {
	private int id;
	/**
	 * Primitive int, so 0 when unset; nothing here verifies that it matches coAppName.
	 */
	private int coAppId;
	private String coAppName;
	private String name;
	private String displayName;
	private String url;
	private String integration;
	private String operationType;
	private String arguments;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCoAppId() {
		return coAppId;
	}

	public void setCoAppId(int coAppId) {
		this.coAppId = coAppId;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIntegration() {
		return integration;
	}

	public void setIntegration(String integration) {
		this.integration = integration;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}
}
