/*
 * Switches a user's active flag over the remote API and records the change. The user is looked up
 * by name within a source and cloned to keep its earlier state. The live object is then flagged
 * active or inactive according to the operator parameter. Both copies go as an old/new pair to the
 * UI service update, tagged with the calling co-app's name, and the reply is a simple XML response
 * with code 0.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.hibernate.util.StringHelper;

public class ActiveOrStopUserAction extends GenericAction {
    
	private static final Logger LOG = Logger.getLogger(ActiveOrStopUserAction.class);
	
	private static final String SERVICE_NAME = "activeOrStopUser";
	
	private static final String SERVICE_SCHEMA = "";
	
	private static final String SERVICE_VERSION = "1.0";

	public String doService(HttpServletRequest request) throws IdMException {
		String sourceName = getParameter(request, "sourceName");
        String userName = getParameter(request, "userName");
        String operator = getParameter(request, "operator");
        
        LOG.debug("Active Or Stop User,sourceName=[" + sourceName
                + "],userName=[" + userName + "],operator=[" + operator + "]!");
        
        String repMsg ;
        
        int responseCode = 0;

        // An empty or missing source falls back to "ids_internal", so callers may omit it.
        if (StringHelper.isEmpty(sourceName)) {
            sourceName = "ids_internal";
        }
        
        User user = null;
        
        //检查用户是否存在
        user = idmServer.getModelService().getServiceContext().getUserService()
        		.findByName(userName, sourceName);
        if (user == null) {
            // Code -14 reports an unknown user, and nothing is changed in that case.
            return getErrorResponseXML(-14, "用户 " + userName + " 不存在!",ActiveOrStopUserAction.class);
        }
        User originUser = null;
        // The clone must be taken before setActived, so that the update call gets the unchanged
        // state beside the changed one. If cloning fails, code -4 is returned and no update
        // happens.
        try {
            originUser = (User) user.clone();
        }
        catch (CloneNotSupportedException e) {
            LOG.error("clone user happen exception, userName= [" + userName + "]!",e);
            
            return super.getErrorResponseXML(-4, "克隆用户对象[" + user.toString() +
            		"]发生异常！异常信息：" + e.getMessage(), ActiveOrStopUserAction.class);
        }
        //启用用户
        if(!"false".equals(operator)){
        	user.setActived(true);///启用
        	idmServer.getModelService().getUIService().updateUserExactlyWithCoAppName(originUser, user,getCoAppName(request));
        	repMsg = "启用用户[" + userName + "]成功!";
        }else{
        	user.setActived(false);//停用
        	idmServer.getModelService().getUIService().updateUserExactlyWithCoAppName(originUser, user,getCoAppName(request));
        	repMsg = "停用用户[" + userName + "]成功!";
        }
        return getSimpleResponseXML(responseCode, repMsg);
        
	}

	@Override
	protected String getSequenceId() {
		 return SERVICE_SCHEMA;
	}

	@Override
	protected String getServiceSchema() {
		return SERVICE_SCHEMA;
	}

	@Override
	public String getServiceType() {
		return SERVICE_NAME;
	}

	@Override
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}
	
}
