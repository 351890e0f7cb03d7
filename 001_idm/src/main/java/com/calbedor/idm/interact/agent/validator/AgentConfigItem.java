/*
 * Bean for one agent configuration item: name, value, required flag, description and check
 * outcome, filled by a validator and rendered by toString.
 */
package com.calbedor.idm.interact.agent.validator;

/**
 * Agent的一个配置项及其检查结果.
 */
public class AgentConfigItem {

	private String name;
	private String value;
	private boolean notNull;
	private String desc;
	private boolean error;
	private String errorMessage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String toString() {
		// The message is added only when error is set. For example, name a, value 1 and message
		// bad give "a=1 (bad)"; without the error flag the result is "a=1".
		return name + "=" + value + (error ? " (" + errorMessage + ")" : "");
	}
}
