/*
 * Handles "pwdFind", the start of a password reset. The caller names a user attribute and a value.
 * Both must be non-empty, the attribute must be defined as User metadata, and a user must be found
 * by that attribute and value. The user service is then asked to send reset confirmation through
 * the channel named by the attribute, with "userName" lookups sent to email. Any failure while
 * sending is reported as -4.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

public class FindPasswordProcessor implements IAPIProcessor {
    
    private IDSContext idsCtx;
    
    private static final Logger    LOG  =  Logger.getLogger(FindPasswordProcessor.class);
	private static final String NAME = "pwdFind";
    
    public FindPasswordProcessor(IDSContext idsCtx){
        this.idsCtx = idsCtx;
    }
    
    /**
     * 
     * 找回密码处理类入口
     * <p>Title: process</p>
     * @param apiRequest
     * 			http请求
     * @param apiResponse
     * 			http返回
     * @throws IdMException
     * 			1、"属性名为空"
     * 			2、"属性值为空"
     * 			3、"属性["+attrName+"]不存在"
     * 			4、"用户:["+attrName+"="+attrValue+"] 不存在！"
     * 			5、"发送验证信息失败！"
     */
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		// Used only in log messages; the lookup is driven by attrName and attrValue.
		String userName = apiRequest.getParameter("userName",null);
		String attrName = apiRequest.getParameter("attrName",null);
		String attrValue = apiRequest.getParameter("attrValue",null);
		
		LOG.info("find password，attrName=["+attrName+"]"+",attrValue=["+attrValue+"]!");
		
		// Checks run in this order: name, value, field definition, user. The first failure decides
		// the error returned.
		if(StringHelper.isEmpty(attrName)){
			LOG.error("input info attrName is null,while userName=["+userName+"]"+",attrValue="+attrValue+"!");
			throw new IdMException(-6, "属性名为空");
		}
		if(StringHelper.isEmpty(attrValue)){
			LOG.error("input info attrValue is null,while userName=["+userName+"]"+",attrName="+attrName+"!");
			throw new IdMException(-6, "属性值为空");
		}
		// Only attributes defined as User metadata may be used for the lookup; anything else fails
		// with -14 before the user query runs.
		CustomField customField = idsCtx.getServiceContext().getCustomFieldService().findMetaDataByName(User.class, attrName);
		if(customField == null){
			LOG.error("get  customField  is null,while userName=["+userName+"]"+",attrName="+attrName+"!");
			throw new IdMException(-14, "属性["+attrName+"]不存在");
		}
		User user = (User)idsCtx.getServiceContext().getUserService().getUser(attrName, attrValue);
		if(user == null){
			LOG.error("find the user by attrName ["+attrName+"] and attrValue ["+attrValue+"] is not exist!");
			throw new IdMException(-14, "用户:["+attrName+"="+attrValue+"] 不存在！");
		}
		// When the user was found by userName, the reset channel becomes email. Any other
		// attribute name is passed on unchanged as the channel.
		if("userName".equals(attrName)){
			attrName = "email";
		}
		try{
			// Any service failure is replaced by a generic -4 message; the cause is only logged.
			idsCtx.getServiceContext().getUserService().applyResetPassword(user, attrName, apiRequest.getAPIRequestContext());
		}catch(IdMException e){
			LOG.error("发送验证信息失败: attrName ["+attrName+"]",e);
			throw new IdMException(-4, "发送验证信息失败！");
		}
		LOG.info("find password successfully!"+attrName+"=["+attrValue+"]!");
		apiResponse.setCode(0);
		// The description names the channel after the remap, so a userName request reports "email"
		// while the log above also prints the original attrValue.
		apiResponse.setDescription("重置密码确认信息已发送到["+attrName+"],请根据"+attrName+ "内容完成密码重置.");
	}
    
    @Override
    public String getServiceName()throws IdMException{
        return NAME;
    }
}
