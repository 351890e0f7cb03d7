/*
 * Holds the stored settings for one value constructor: the constructor and fetcher class names, a
 * mode, a properties string and the node key it belongs to. Besides plain accessors, start and
 * failed set the status field to the fixed strings started or failed. setStatus can write any
 * other value.
 */
package com.calbedor.idm.data.bo;

/**
 * 一个业务对象值构造器的配置, 在nodeKey所指的节点上运行.
 */
public class BusinessObjectValueConstructorDefinition {
	private int id;
	private String name;
	private String constructorClass;
	private String fetcherClass;
	private String mode;
	private String properties;
	private String nodeKey;
	/**
	 * Primitive, so false until setEnable(true); start and failed do not read it.
	 */
	private boolean enable;
	/**
	 * Null on a new instance; only start, failed and setStatus change it.
	 */
	private String status;

	public void start() {
		this.status = "started";
	}

	public void failed() {
		this.status = "failed";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConstructorClass() {
		return constructorClass;
	}

	public void setConstructorClass(String constructorClass) {
		this.constructorClass = constructorClass;
	}

	public String getFetcherClass() {
		return fetcherClass;
	}

	public void setFetcherClass(String fetcherClass) {
		this.fetcherClass = fetcherClass;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
