/*
 * Contract for checking the agent properties: check() gives the overall result, and error items
 * added with addErrorItem are read back through the list and detail text.
 */
package com.calbedor.idm.interact.agent.validator;

import java.util.List;
import java.util.Properties;

/**
 * 检查Agent配置文件(trsids-agent.properties).
 */
public interface IAgentPropertiesValidator {

	boolean check();

	String getDetailCheckResult();

	boolean hasErrorItem();

	List listAllErrorItem();

	Properties getAgentConfigProperties();

	void addErrorItem(AgentConfigItem errorItem);
}
