/*
 * Describes a user template: action picks whether the template applies to adds, updates or both.
 * userProperties is JSON mapping each attribute to its settings; getUserPropertiesRule parses it
 * into nested maps and getSettingValue reads one setting from that result. getUserTemplateHandler
 * builds the handler named by userPropertiesHandler through reflection and falls back to
 * EmptyUserTemplateHandler.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.idm.model.service.user.EmptyUserTemplateHandler;
import com.calbedor.idm.model.service.user.IUserTemplateHandler;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * userProperties是json串，以属性名为键，值为该属性的各项设置
 */
public class UserTemplate {

	/**
	 * 对象的id
	 */
	private int id;

	/**
	 * 模板类型
	 */
	private String action;
	
	/**
	 * 用户属性
	 */
	private String userProperties;
	
	private String operatorName;
	private String operatorType;
	private String userPropertiesHandler;

	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserTemplate [id=").append(id).append(", action=")
				.append(action).append(", userProperties=")
				.append(userProperties).append(", operatorName=")
				.append(operatorName).append(", operatorType=")
				.append(operatorType).append(", userPropertiesHandler=")
				.append(userPropertiesHandler).append("].");
		return builder.toString();
	}

	private static Logger logger = Logger.getLogger(UserTemplate.class);
	
	/**
	 * Holds the last map produced by getUserPropertiesRule or passed to setUserPropertiesRule;
	 * getUserPropertiesRule rebuilds the map from the JSON instead of returning this field.
	 */
	private Map<String, Map<String, String>> userPropertiesRule = new HashMap<String, Map<String,String>>();
	
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
	public boolean doAdd(){
		// An empty action applies the template to adds. The check is a substring test, so
		// "add,update" makes both doAdd and doUpdate true.
		if(StringHelper.isEmpty(action)){
			return true;
		}
		if(action.contains("add")){
			return true;
		}
		return false;
	}
	
	public boolean doUpdate(){
		// Same rule as doAdd: an empty action also counts as an update.
		if(StringHelper.isEmpty(action)){
			return true;
		}
		if(action.contains("update")){
			return true;
		}
		return false;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserProperties() {
		return userProperties;
	}

	public void setUserProperties(String userProperties) {
		this.userProperties = userProperties;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public String getOperatorType() {
		return operatorType;
	}

	public void setOperatorType(String operatorType) {
		this.operatorType = operatorType;
	}

	public String getUserPropertiesHandler() {
		return StringHelper.avoidNull(userPropertiesHandler);
	}

	public void setUserPropertiesHandler(String userPropertiesHandler) {
		this.userPropertiesHandler = userPropertiesHandler;
	}
	
	public Map<String, Map<String, String>> getUserPropertiesRule() {
		// Empty JSON returns a new empty map and leaves the cached field untouched.
		if(StringHelper.isEmpty(this.userProperties)){
			return new HashMap<String, Map<String,String>>();
		}
		Map<String, Class<?>> interParamClassMap = new HashMap<String, Class<?>>();
		// The first parse only collects the top-level attribute names. Each name is then mapped to
		// HashMap.class and passed to the second parse, so nested values are requested as
		// HashMaps; for {"mobile":{"required":"true"}} the entry is mobile→HashMap.
		Map<String, Map<String, String>> firstMap = (Map<String, Map<String, String>>)JSONUtil.fromJSON(this.userProperties, HashMap.class, null);
		for(String key:firstMap.keySet()){
			interParamClassMap.put(key, HashMap.class);
		}
		Map<String, Map<String, String>> finalMap = (Map<String, Map<String, String>>)JSONUtil.fromJSON(this.userProperties, HashMap.class, interParamClassMap);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder().append("orignal properties [").append(this.userProperties).append("], return map [").append(finalMap).append("].").toString());
		}
		this.userPropertiesRule = finalMap;
		return finalMap;
	}

	public void setUserPropertiesRule(Map<String, Map<String, String>> userPropertiesRule) {
		// Stores the JSON form and the map together, so a later getUserPropertiesRule rebuilds the
		// rules from this JSON.
		this.userProperties = JSONUtil.toJSON((Object) userPropertiesRule);
		this.userPropertiesRule = userPropertiesRule;
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder().append("map [").append(userPropertiesRule).append("], after toJson [").append(this.userProperties).append("].").toString());
		}
	}
	
	/**
	 * 获得某个设置的值
	 * @param attrName
	 * @param propertyName
	 * @return
	 */
	public String getSettingValue(String attrName, String propertyName){
		// Each call parses the JSON again through getUserPropertiesRule.
		Map<String, String> attrMap = this.getUserPropertiesRule().get(attrName);
		if(attrMap == null){
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder().append("cannot find rule for attr[").append(attrName).append("], return null for its property [").append(propertyName).append("].").toString());
				
			}
			// An unknown attribute returns "" even though the debug message says null.
			return "";
		}
		String value = attrMap.get(propertyName);
		if("validator_value".equals(propertyName)){
			// Only the validator_value setting is stored Base64-encoded, so it is decoded before
			// being returned.
			value = Base64Util.decode(value);
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder().append("find rule [").append(attrMap).append("] for attr[").append(attrName).append("], return [").append(value).append("] for its property [").append(propertyName).append("].").toString());
			
		}
		// Null or empty results come back as "".
		return StringHelper.isEmpty(value)? "":value;
	}
	
	/**
	 * 获得用户模板属性处理类
	 */
	public IUserTemplateHandler getUserTemplateHandler(){
		// The result is never null: an empty class name, an instance that does not implement
		// IUserTemplateHandler, or any Throwable while instantiating each yield a new
		// EmptyUserTemplateHandler, and the last two are logged as errors.
		IUserTemplateHandler tempHandler = null;
		if(StringHelper.isEmpty(this.userPropertiesHandler)){
			if(logger.isDebugEnabled()){
				logger.debug("userPropertiesHandlerPath is emtpy, set it as EmtpyUserTemplateHandler");
			}
			tempHandler = new EmptyUserTemplateHandler();
			return tempHandler;
		}
		
		try {
			Object clazz = ClassUtil.getInstanceByClassName(this.userPropertiesHandler);
			if(clazz!=null && clazz instanceof IUserTemplateHandler){
				tempHandler = (IUserTemplateHandler)clazz;
			}else{
				logger.error(new StringBuilder().append("get instance [").append(clazz).append("] wrong by name [").append(this.userPropertiesHandler).append("], return EmptyUserTemplateHandler").toString());
				tempHandler = new EmptyUserTemplateHandler();
			}
		} catch (Throwable e) {
			logger.error(new StringBuilder().append("failed to get instance by name [").append(this.userPropertiesHandler).append("], return EmptyUserTemplateHandler").toString(), e);
			tempHandler = new EmptyUserTemplateHandler();
		}
		return tempHandler;
	}
	
	
}
