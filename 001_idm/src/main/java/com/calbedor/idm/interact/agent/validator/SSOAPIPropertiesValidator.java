/*
 * Checks trsids-agent.properties for SSOAPI based SSO. The file is loaded once in the constructor,
 * and two keys are required: agent.name and the key named by SPConfig.BASIC_SSO_IDS_URL. check()
 * rebuilds the error list, adding an entry for each required key missing from the file and then
 * one for each of the two keys present with an empty value. The result is exposed through
 * hasErrorItem(), listAllErrorItem() and getDetailCheckResult(); when loading fails the lists stay
 * null and only the load message is reported.
 */
package com.calbedor.idm.interact.agent.validator;

import com.calbedor.idm.exception.FileReadException;
import com.calbedor.idm.exception.NoSuchFileException;
import com.calbedor.idm.interact.agent.AgentBase;
import com.calbedor.idm.saml.common.SPConfig;
import com.calbedor.idm.saml.common.SPConfigDesc;
import com.calbedor.idm.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * @description 基于SSOAPI的SSO的协作应用本身的配置信息检查类.
 *
 */

public class SSOAPIPropertiesValidator implements IAgentPropertiesValidator{

	private static final Logger LOG = Logger.getLogger(SSOAPIPropertiesValidator.class);

	private Properties 	agentConfigProperties;
	/**
	 * Null when loading failed; check() reads this to return false at once.
	 */
	private List 		necessaryItems;
	/**
	 * Rebuilt by each check(), so it holds only the latest run's problems; null after a failed
	 * load.
	 */
	private List		errorItems;

	/**
	 * Holds the load failure message, or an empty buffer after a check() that followed a
	 * successful load.
	 */
	StringBuffer		detailCheckResult;


	/**
	 * @Title: SSOAPIPropertiesValidator
	 * @Description: constructor (初始化变量,初始化必备配置项列表)
	 */
	public SSOAPIPropertiesValidator(){
		super();
		this.init();
	}

	/**
	 * @Title: init
	 * @Description: initializing. 初始化配置文件对象，初始化检查结果对象，以及初始化必备配置项列表
	 */
	private void init(){
		detailCheckResult = new StringBuffer(256);
		try {
			// When loading fails, the method returns early and necessaryItems and errorItems stay
			// null, so check() returns false without checking items. Only detailCheckResult
			// holds the failure message.
			agentConfigProperties = PropertyUtil.assertAndLoadFromResource(AgentBase.class, "/trsids-agent.properties");
		}
		catch (NoSuchFileException e) {
			LOG.error("trsids-agent.properties is not exist !!!!!!!!!");
			detailCheckResult.append("trsids-agent.properties 不存在，请确认是否存在该文件！");
			return ;
		}catch (FileReadException e){
			LOG.error("read trsids-agent.properties error !!!!!!!!!");
			detailCheckResult.append("trsids-agent.properties 无法读取，请确认该文件是否正被其他程序锁定！");
			return ;
		}
		necessaryItems = initNecessaryItems();
		errorItems = new ArrayList();
	}

	/**
	* @Description: initialize the necessary config item list.
	* 初始化 协作应用的必备配置项列表
	*/
	private List initNecessaryItems(){
		List items = new ArrayList();

		AgentConfigItem agentNameItem = new AgentConfigItem();
		agentNameItem.setName("agent.name");
		agentNameItem.setNotNull(true);
		agentNameItem.setDesc("协作应用名(英文)，必须和在所要连接IDS上注册的协作应用名保持一致。");
		items.add(agentNameItem);
		
		// The name and description come from SPConfig and SPConfigDesc, so this check follows
		// whatever key those constants name.
		AgentConfigItem idsSSOUrlItem = new AgentConfigItem();
		idsSSOUrlItem.setName(SPConfig.BASIC_SSO_IDS_URL);
		idsSSOUrlItem.setNotNull(true);
		idsSSOUrlItem.setDesc(SPConfigDesc.BASIC_SSO_IDS_URL);
		items.add(idsSSOUrlItem);
		
		return items;

	}//end initNecessaryItems



	/*
	* @see com.calbedor.idm.interact.agent.validator.IAgentPropertiesValidator#check()
	 */
	public boolean check(){

		// 配置文件加载失败：保留加载失败信息
		if(necessaryItems == null){
			return false;
		}

		// Reset only after a successful load, so a load message set by init() survives the early
		// return above.
		detailCheckResult = new StringBuffer(256);

		// 校验必备项是否存在
		// trsids-agent.properties 存在
		errorItems = new ArrayList();
		Iterator it = necessaryItems.iterator();
		while(it.hasNext()){
			AgentConfigItem necessaryItem = (AgentConfigItem)it.next();

			// Only an absent key yields null; a present but empty value is left to the checks
			// below.
			if(agentConfigProperties.get(necessaryItem.getName()) == null ){ //存在于配置文件中吗?

				// Copied so that the error flag is set on a new item and never on the shared
				// template.
				AgentConfigItem missingItem = new AgentConfigItem();
				missingItem.setName(necessaryItem.getName());
				missingItem.setNotNull(necessaryItem.isNotNull());
				missingItem.setDesc(necessaryItem.getDesc());

				missingItem.setError(true);
				missingItem.setErrorMessage("无法找到该配置项，请确认配置项是否在  trsids-agent.properties 中存在！");

				this.errorItems.add(missingItem);
			}

		}

		// <basic>属性 agent.name ，必须填入IDS上注册的协作应用名
		checkAgentName();
		// IDS SSO的URL ，不允许为空
		checkIDSSSOUrl();

			
		if(this.hasErrorItem()){
			LOG.error("Error Config in trsids-agent.properties !!!!!!!!");
			LOG.error("all error items: "+errorItems);
			return false;
		}
		else
			return true;
	}//end check
	
	private void checkAgentName(){
		if( "".equals(agentConfigProperties.get("agent.name"))){

			AgentConfigItem emptyItem = new AgentConfigItem();
			emptyItem.setName("agent.name");
			emptyItem.setNotNull(true);
			emptyItem.setDesc("协作应用名(英文)，必须和在所要连接IDS上注册的协作应用名保持一致。");

			emptyItem.setError(true);
			emptyItem.setErrorMessage("配置项不允许为空！");

			this.errorItems.add(emptyItem);
		}
	}
	
	private void checkIDSSSOUrl(){
		// With the constant on the left this is false for a missing key, so only an empty value
		// adds an item here.
		if( "".equals(agentConfigProperties.get(SPConfig.BASIC_SSO_IDS_URL))){

			AgentConfigItem emptyItem = new AgentConfigItem();
			emptyItem.setName(SPConfig.BASIC_SSO_IDS_URL);
			emptyItem.setNotNull(true);
			emptyItem.setDesc(SPConfigDesc.BASIC_SSO_IDS_URL);

			emptyItem.setError(true);
			emptyItem.setErrorMessage("配置项不允许为空！");

			this.errorItems.add(emptyItem);
		}
	}


	/**
	 * @description 返回本次检查到的协作应用本身的配置响应问题
	 * 以string方式返回的检查结果的详细信息.
	 * 这个信息要能够被提供给使用协作应用的人员看懂。
	 *
	 * @return java.lang.String
	 */
	public String getDetailCheckResult(){
		// error detection.
		if( this.hasErrorItem() ){

			// Appended on each call while errors exist, so the text repeats if this is called more
			// than once per check().
			detailCheckResult.append( " IDS Agent配置错误，导致Agent启动失败 ！ ");
		}

		return detailCheckResult.toString();
	}


	/**
	* @Title: hasErrorItem
	* @Description: 返回本次检查的结果--是否有错。
	* @return boolean
	*/
	public boolean hasErrorItem(){

		// Also false after a failed load, when errorItems is null.
		if( errorItems != null && errorItems.size() > 0 ) return true;
		else return false;
	}

	/**
	* @Title: listAllErrorItem
	* @return List
	*/
	public List listAllErrorItem(){
		// The field itself is returned, null after a failed load; the next check() assigns a new
		// list rather than changing this one.
		return errorItems;
	}

	/*
	 * @return java.util.Properties
	 */
	public Properties getAgentConfigProperties() {
		return agentConfigProperties;
	}

	/**
	 * @description 添加一个AgentConfigItem对象，即错误项
	 */
	public void addErrorItem(AgentConfigItem errorItem){
		// Dropped when loading failed; items added before check() are discarded when check()
		// replaces the list.
		if( errorItem != null && errorItems != null)
			errorItems.add(errorItem);
	}
}
