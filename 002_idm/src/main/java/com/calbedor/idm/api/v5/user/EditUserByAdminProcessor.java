/*
 * Handles the "editUserByAdmin" API call. It loads an existing user by the "userName" parameter
 * from the "ids_internal" source and overlays request parameters onto that user through
 * ProcessorHelper. It can also set the active flag, then saves through the user service's filtered
 * update. No password is checked here. An unknown user fails with -14, and service error 7001 is
 * reported as -6.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestContext;

import org.apache.log4j.Logger;

@SuppressWarnings("all")
public class EditUserByAdminProcessor implements IAPIProcessor {
    
    /**
     * Context set once in the constructor; it gives access to the service layer used for both the
     * lookup and the update.
     */
    private IDSContext idsCtx;
    
    private static final Logger    LOG  =  Logger.getLogger(EditUserByAdminProcessor.class);
	private static final String NAME = "editUserByAdmin";
    
    public EditUserByAdminProcessor(IDSContext idsCtx){
        this.idsCtx = idsCtx;
    }

   /**
    * 管理员修改用户信息
    * @param apiRequest
    * 			http请求
    * @param apiResponse
    * 			http返回值
    * @throws IdMException
    * 			1、系统中不存在该用户==>"用户:[userName]不存在！"
    * 			2、修改用户信息失败
    */
    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        String userName = apiRequest.getParameter("userName", null);
        if(LOG.isDebugEnabled()){
            LOG.debug("manager update user info,userName=["+userName+"]!");
        }
        User user = (User)idsCtx.getServiceContext().getUserService().findByName(userName, "ids_internal");
        if(user == null){
            LOG.error("the user["+userName+"]is not exist!");
            throw new IdMException(-14, "用户:["+userName+"]不存在！");
        }
        // The loaded user is passed as the base object that the request parameters are applied to.
        user = (User) ProcessorHelper.buildUserObjByRequest(apiRequest, idsCtx, user, false);
        String isActived = apiRequest.getParameter("isActived", null);
        // Only a present parameter changes the flag. Any value other than exactly "false"
        // activates the user, so "no" or "FALSE" both set actived to true.
        if(isActived != null){
        	user.setActived(!"false".equals(isActived));
        }
        String coAppName = apiRequest.getCoAppName();
        RequestContext rc = apiRequest.getAPIRequestContext();

        try {
			idsCtx.getServiceContext().getUserService().updateUserAndFilter(user, rc,coAppName);
		}catch (IdMException e) {
			// Only code 7001 is remapped to -6, keeping its message; every other IdMException is
			// rethrown as it is.
			if(e.getErrCode()==7001){
				throw new IdMException(-6, e.getMessage());
			}else{
				throw e;
			}
		}
        LOG.info("manager update user["+userName +"] successfully!");
        apiResponse.setCode(0);
        apiResponse.setDescription("管理员编辑用户：["+ userName+"] 成功!");
        return;
    }
    
    @Override
    public String getServiceName()throws IdMException{
        return NAME;
    }
}
