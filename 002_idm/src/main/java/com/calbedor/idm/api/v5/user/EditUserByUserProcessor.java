/*
 * Handles the "userEdit" call, where users change their own profile. The user must exist under
 * "ids_internal" and must pass authentication with the supplied password. The user returned by the
 * login controller, not the one from the lookup, is then filled from request parameters and saved
 * together with the calling co-app. Errors are -14 for an unknown user and -8 for failed
 * authentication. An update that returns false gives -4, and service error 7001 becomes -6.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.auth.response.IAuthnResult;
import com.calbedor.idm.util.RequestContext;

import org.apache.log4j.Logger;

@SuppressWarnings("all")
public class EditUserByUserProcessor implements IAPIProcessor {
    
    private IDSContext idsCtx;
    
    private static final Logger    LOG  =  Logger.getLogger(EditUserByUserProcessor.class);
	private static final String NAME = "userEdit";
    
    public EditUserByUserProcessor(IDSContext idsCtx){
        this.idsCtx = idsCtx;
    }

    /**
     * 
     * 用户修改自己信息处理类入口
     * <p>Title: process</p>
     * @param apiRequest
     * 			http请求
     * @param apiResponse
     * 			http返回
     * @throws IdMException
     * 			1、“用户:[userName]不存在！”
     * 		    2、用户认证失败
     * 		    3、“修改用户[userName]失败！”
     *
     */
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		// An absent userName becomes "" rather than null, so the lookup and log messages get an
		// empty name.
		String userName = apiRequest.getParameter("userName", "");
		String password = apiRequest.getParameter("password",null);
		User user = (User)idsCtx.getServiceContext().getUserService().findByName(userName, "ids_internal");
		if(user == null){
			LOG.warn("the user["+userName+"]is not exist!");
			throw new IdMException(-14, "用户:["+userName+"]不存在！");
		}
		IAuthnResult result = null;
		try{
			// Credentials are checked against the same "ids_internal" source as the lookup, tagged
			// with the caller's co-app and client IP.
			IAuthnRequest authRequest = new SimpleAuthnRequest("userName", userName, password, "ids_internal", apiRequest.getCoAppName(), apiRequest.getClientIP(),"");
			result = idsCtx.getLoginController().authenticate(authRequest);
		}catch(IdMException e){
			LOG.error("auth user happen exception:"+e.getMessage(),e);
			// The original message is translated through idsCtx.getMessage before it is returned
			// with code -8.
			throw new IdMException(-8, idsCtx.getMessage(e.getMessage()));
		}
		
		// From here on the authenticated user object is edited, replacing the one from findByName.
		user = (User)result.getUser();
		user = (User)ProcessorHelper.buildUserObjByRequest(apiRequest,idsCtx,user,false);
		RequestContext rc = apiRequest.getAPIRequestContext();
		CoApp app = idsCtx.getServiceContext().getCoAppService().findCoAppByName(apiRequest.getCoAppName());
		boolean isSuccess = false;
		try{
			// The same user is passed in both user positions, because the editor and the edited
			// account are one person here.
			isSuccess = idsCtx.getServiceContext().getUserService().updateUserAndFilter(user, user, app, rc);
		}catch(IdMException e){
			int errCode = e.getErrCode();
			// Only 7001 is remapped to -6. Any other code is rethrown in a new exception with the
			// same code and message.
			if(7001 == errCode){
				errCode = -6 ;
			}
			throw new IdMException(errCode, e.getMessage());
		}
		// A false return without an exception still counts as a failure and is reported with code
		// -4.
		if(isSuccess == false){
			throw new IdMException(-4, "修改用户["+userName+"]失败！") ;
		}
		LOG.info("edit user information successfully!userName=["+userName+"]");
		apiResponse.setCode(0);
		apiResponse.setDescription("编辑用户["+userName+"]信息成功！");
	}
    
    @Override
    public String getServiceName() throws IdMException{
        return NAME;
    }
}
