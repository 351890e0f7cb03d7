/*
 * Handles "emailEdit", which changes a user's email only after the caller proves they know the
 * current address. It looks up the user under "ids_internal" and compares "oldEmail" with the
 * stored value. It then validates "newEmail" with EmailAttrValidator, sets it, and saves through
 * the filtered update with the calling co-app. Rejections are IdMException: -14 for an unknown
 * user, and -6 for a wrong old address or an invalid new one.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.common.EmailAttrValidator;
import com.calbedor.idm.util.RequestContext;

import org.apache.log4j.Logger;

public class EditUserEmailProcessor implements IAPIProcessor {
    
    private IDSContext idsCtx;
    
    private static final Logger    LOG  =  Logger.getLogger(EditUserEmailProcessor.class);
	private static final String NAME = "emailEdit";
    
    public EditUserEmailProcessor(IDSContext idsCtx){
        this.idsCtx = idsCtx;
    }

    /**
     * 
     * 修改邮箱处理类入口
     * <p>Title: process</p>
     * @param apiRequest
     * 			http请求
     * @param apiResponse
     * 			http返回
     * @throws IdMException
     * 			1、用户不存在
     * 			2、旧邮箱不正确
     * 			3、新邮箱不合法
     * 
     */
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String userName = apiRequest.getParameter("userName",null);
		String oldEmail = apiRequest.getParameter("oldEmail",null);
		String newEmail = apiRequest.getParameter("newEmail",null);
		User user = (User)idsCtx.getServiceContext().getUserService().findByName(userName, "ids_internal");
		if(user == null){
			LOG.warn("the user["+userName+"]is not exist!");
			throw new IdMException(-14, "用户:["+userName+"]不存在！");
		}
		if(user.getEmail() == null || user.getEmail().equals(oldEmail) == false){
			LOG.error("the old email["+oldEmail+"]is not rightful!");
			throw new IdMException(-6, "旧邮箱["+oldEmail+"]不正确！");
		}
		//邮箱验证，使用EmailAttrValidator
		ValidateItem vi = new ValidateItem(null,"email","邮箱",newEmail);
		// The validator reports problems as messages instead of throwing; an empty collection
		// means newEmail is accepted.
		ActionMessages messages = new EmailAttrValidator().validate(vi);
		if(!messages.isEmpty()){
			LOG.error("the email["+newEmail+"]is not valid!");
			// The validator's message text becomes the description of the -6 error.
			throw new IdMException(-6, messages.getMessageString());
		}
		LOG.info("verify email successfully!email=["+newEmail+"]!");
		// The change exists only in memory until the update call below persists it.
		user.setEmail(newEmail);
		RequestContext rc = apiRequest.getAPIRequestContext();
		// Unlike the other edit processors, this update's IdMException is not remapped, so service
		// error codes reach the caller unchanged.
		idsCtx.getServiceContext().getUserService().updateUserAndFilter(user, rc,apiRequest.getCoAppName());
		LOG.info("edit user information successfully!userName=["+userName+"]");
		apiResponse.setCode(0);
		apiResponse.setDescription("["+userName+"]邮箱修改成功");
		return;	
	}
    
    @Override
    public String getServiceName()throws IdMException{
        return NAME;
    }
}
