/*
 * Checks the agent settings in trsids-agent.properties for filter based SSO and collects each
 * problem as an AgentConfigItem. The constructor loads the file once and builds a fixed list of
 * five required keys. check() then rebuilds the error list: it first adds an entry for each
 * required key absent from the file, then runs per-key checks for empty values, the port range and
 * whether the actor class can be instantiated. hasErrorItem(), listAllErrorItem() and
 * getDetailCheckResult() all reflect the latest check() call. If the file cannot be loaded, the
 * item lists stay null and only the load message is kept.
 */
package com.calbedor.idm.interact.agent.validator;

import com.calbedor.idm.exception.FileReadException;
import com.calbedor.idm.exception.NoSuchFileException;
import com.calbedor.idm.interact.agent.AgentBase;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * @description 支持Filter Based SSO 的协作应用本身的配置信息检查类.
 *
 */

public class FilterAgentPropertiesValidator implements IAgentPropertiesValidator{

	private static final Logger LOG = Logger.getLogger(FilterAgentPropertiesValidator.class);

	/**
	 * Loaded once by init(); check() reads this same object and never reloads the file.
	 */
	private Properties 	agentConfigProperties;
	/**
	 * Templates of the required keys; left null when loading fails, which check() treats as the
	 * signal to stop.
	 */
	private List 			necessaryItems;
	/**
	 * Replaced with a new list at the start of each check(), so it holds only the latest run's
	 * results; null while loading has failed.
	 */
	private List			errorItems;

	/**
	 * Holds the load failure message from init(); check() replaces it with an empty buffer once
	 * loading has succeeded.
	 */
	StringBuffer		detailCheckResult;


	/**
	 * @Title: FilterAgentPropertiesValidator
	 * @Description: constructor (初始化变量,初始化必备配置项列表)
	 */
	public FilterAgentPropertiesValidator(){
		super();
		// Loading happens here in the constructor, so a load failure is recorded before check() is
		// ever called.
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
			// null, so check() returns false without running the item checks. Only detailCheckResult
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
		// Reached only after a successful load, so a non-null necessaryItems means
		// agentConfigProperties is set.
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


		AgentConfigItem idsHostItem = new AgentConfigItem();
		idsHostItem.setName("idm.server.host");
		idsHostItem.setNotNull(true);
		idsHostItem.setDesc("所要连接IDS的IP(或主机)，如果要连接的IDS服务器为集群，IP地址以空格隔开。 ");

		AgentConfigItem idsPortItem = new AgentConfigItem();
		idsPortItem.setName("idm.server.port");
		idsPortItem.setNotNull(true);
		idsPortItem.setDesc("所要连接IDS的端口，端口必需为数字，并且值在 1024 和  65535之间。IDS默认端口为2005。");


		AgentConfigItem actorClassItem = new AgentConfigItem();
		actorClassItem.setName("coAppActor.className");
		actorClassItem.setNotNull(true);
		actorClassItem.setDesc("协作应用实现的IDS回调接口的类名称(包括包路径的类名)。要求该类在系统中存在。");

		AgentConfigItem loginActionUriItem = new AgentConfigItem();
		loginActionUriItem.setName("loginAction.uri");
		loginActionUriItem.setNotNull(true);
		loginActionUriItem.setDesc("协作应用的自有登录页面的form action链接，即应用原有登录页面上，用户名和密码提交的aciton的URI。");

		items.add(agentNameItem);
		items.add(idsHostItem);
		items.add(idsPortItem);
		items.add(actorClassItem);
		items.add(loginActionUriItem);

		return items;

	}//end initNecessaryItems



	/*
	* @see com.calbedor.idm.interact.agent.validator.IAgentPropertiesValidator#check()
	 */
	public boolean check(){

		// Null here means init() failed to load the file; returning early skips the reset below
		// and so keeps the load message in detailCheckResult.
		if(necessaryItems == null){
			return false;
		}

		detailCheckResult = new StringBuffer(256);

		// 校验必备项是否存在
		// trsids-agent.properties 存在
		errorItems = new ArrayList();
		Iterator it = necessaryItems.iterator();
		while(it.hasNext()){
			AgentConfigItem necessaryItem = (AgentConfigItem)it.next();

			// get() returns null only for an absent key; a key present with an empty value passes
			// here and is left to the per-key checks below.
			if(agentConfigProperties.get(necessaryItem.getName()) == null ){ //存在于配置文件中吗?

				// A fresh item is built so that setting the error flag never marks the shared
				// template in necessaryItems.
				AgentConfigItem missingItem = new AgentConfigItem();
				missingItem.setName(necessaryItem.getName());
				missingItem.setNotNull(necessaryItem.isNotNull());
				missingItem.setDesc(necessaryItem.getDesc());

				missingItem.setError(true);
				missingItem.setErrorMessage("无法找到该配置项，请确认配置项是否在  trsids-agent.properties 中存在！");

				this.errorItems.add(missingItem);
			}

		}
			// 校验各项是否正确


			// <connection>属性 idm.server.host ，不允许为空
				checkIdmHost();
			// <basic>属性 agent.name ，必须填入IDS上注册的协作应用名
				checkAgentName();
			// <connection>属性 idm.server.port ，可以为整数
				checkIDSPort();
			// <app>属性   coAppActor.className     ，在classpath中存在
				checkActorClass();
			// <app>属性 loginAction.uri ，不允许为空
				checkLoginActionUrl();


		if(this.hasErrorItem()){
			LOG.error("Error Config in trsids-agent.properties !!!!!!!!");
			LOG.error("all error items: "+errorItems);
			return false;
		}
		else
			return true;
	}//end check

	/**
	 * @description
	 * <connection>属性 idm.server.host ，不允许为空
	 * @Title: checkIdmHost
	 */
	private void checkIdmHost(){
		// With the constant on the left, equals is false for a missing key, so only a present but
		// empty value is flagged here; absence was already reported in check().
		if( "".equals(agentConfigProperties.get("idm.server.host"))){

			AgentConfigItem emptyItem = new AgentConfigItem();
			emptyItem.setName("idm.server.host");
			emptyItem.setNotNull(true);
			emptyItem.setDesc("所要连接IDS的IP(或主机)，如果要连接的IDS服务器为集群，IP地址以空格隔开。 ");

			emptyItem.setError(true);
			emptyItem.setErrorMessage("配置项不允许为空！");

			this.errorItems.add(emptyItem);
		}
	}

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

	private void checkIDSPort(){
			// idm.server.port ，可以为整数, 必须满足这个范围 1024 < num <=  65535
		int port = PropertyUtil.getPropertyAsInt(agentConfigProperties, "idm.server.port",2005);
		// Accepts 1025 to 65535: 1024 gives 1024 <= 1024 and is flagged, 1025 passes, and 65536
		// gives 65536 > 65535 and is flagged. 2005 is the default passed to getPropertyAsInt.
		if( port <=1024 || port  > 65535 ){ //check port value

			AgentConfigItem errorItem = new AgentConfigItem();
			errorItem.setName("idm.server.port");
			errorItem.setValue(new Integer(port).toString());
			errorItem.setNotNull(true);
			errorItem.setDesc("所要连接IDS的端口，端口必需为数字，并且值在 1024 和  65535之间。IDS默认端口为2005。");

			errorItem.setError(true);
			errorItem.setErrorMessage("端口的值必需在 1024 和  65535之间");

			this.errorItems.add(errorItem);
		}

	}

	/**
	 * @description   <app>属性   coAppActor.className     ，在classpath中存在
	 * @Title: checkActorClass
	 */
	private void checkActorClass(){

		String coAppClassName = agentConfigProperties.getProperty("coAppActor.className");

		// The item is filled in before the outcome is known but is added to errorItems only in the
		// two failure branches below.
		AgentConfigItem errorItem = new AgentConfigItem();
		errorItem.setName("coAppActor.className");
		errorItem.setValue(coAppClassName);
		errorItem.setNotNull(true);
		errorItem.setDesc("协作应用实现的IDS回调接口的类名称(包括包路径的类名)。要求该类在系统中存在。");

		errorItem.setError(true);
		if (StringHelper.isEmpty(coAppClassName)){
			errorItem.setErrorMessage("配置项不允许为空！");
			this.errorItems.add(errorItem);
			return ;
		}

		try {
			// Loading the class is not enough: newInstance() also needs an accessible no-argument
			// constructor, and the created object is discarded. Catching Throwable turns any
			// failure, such as a missing class, a linkage error or an exception from the
			// constructor, into an error item instead of ending check().
			Class.forName(coAppClassName).newInstance();
		}
		catch (Throwable t) {
			errorItem.setErrorMessage("无法加载 " + coAppClassName +", 请确认该配置项对应的类在系统中存在！ ");

			//add error item
			this.errorItems.add(errorItem);
		}
	}

	private void checkLoginActionUrl(){
		String loginActionUri = agentConfigProperties.getProperty("loginAction.uri");

		AgentConfigItem errorItem = new AgentConfigItem();
		errorItem.setName("loginAction.uri");
		errorItem.setValue(loginActionUri);
		errorItem.setNotNull(true);
		errorItem.setDesc("协作应用的自有登录页面的form action链接，即应用原有登录页面上，用户名和密码提交的aciton的URI。");

		errorItem.setError(true);
		// Nothing further is checked when the value is present; in that case the prepared item is
		// simply dropped.
		if (StringHelper.isEmpty(loginActionUri)) {
			errorItem.setErrorMessage("配置项不允许为空！");
			this.errorItems.add(errorItem);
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

			// Appended on every call while errors exist, so calling this twice after one check()
			// repeats the text. After a failed load errorItems is null, so only the load message
			// is returned.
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

		// False both when the list is empty and when it is null after a failed load.
		if( errorItems != null && errorItems.size() > 0 ) return true;
		else return false;
	}

	/**
	* @Title: listAllErrorItem
	* @return List
	*/
	public List listAllErrorItem(){
		// Returns the field itself, null after a failed load; the next check() assigns a new list
		// rather than changing this one.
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
		// Ignored while loading has failed; an item added before check() is lost when check()
		// replaces the list.
		if( errorItem != null && errorItems != null)
			errorItems.add(errorItem);
	}
}
