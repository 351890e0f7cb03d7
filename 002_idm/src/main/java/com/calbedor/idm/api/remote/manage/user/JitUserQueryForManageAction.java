/*
 * Looks up a user for management callers and imports the user from the JIT data source when IDS
 * lacks it. If the first lookup by name and source fails, the login controller's JIT user manager
 * saves the user into IDS and the lookup runs again. A found user is passed through the user
 * gateway for the calling co-app in "apiRead" mode. The reply XML is then built from that user and
 * the groups it is directly assigned to.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.login.ILoginController;
import com.calbedor.idm.model.login.JitLoginController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 管理端查询用户信息，IDS中不存在时从JIT数据源同步
 *
 */
public class JitUserQueryForManageAction extends GenericAction
{
    private static final Logger logger = Logger
            .getLogger(JitUserQueryForManageAction.class);

    public String doService(HttpServletRequest request) throws IdMException
    {
        String sourceName = getParameter(request, "sourceName");
        String userName = getParameter(request, "userName");

        if (logger.isDebugEnabled())
        {
            logger.debug("manager query user information,sourceName=["
                    + sourceName + "],userName=[" + userName + "]!");
        }

        User user = idmServer.getModelService().getUserManager()
                .findByName(userName, sourceName);
        if(user==null){
        	
        	logger.debug("user is null in IDS , so seach user from jit datasource.");
        	
        	ILoginController loginController = idmServer.getModelService().getLoginController();
        	
        	// Any exception here is only logged, including a failed cast when the login controller
        	// is not a JitLoginController. Execution then goes on to the second lookup.
        	try {
        		// 到JIT数据源中搜索
        		((JitLoginController)loginController).getJitUserManager().saveUserFromJitResourceToIDS(userName);
        	} catch (Exception e) {
        		logger.error("failed to get user info from jit datasource .",e);
        	}
        	
        	user = idmServer.getModelService().getUserManager().findByName(userName, sourceName);
        }
        
        if(user != null){
        	user = idmServer.getModelService().getUserGatewayManager()
        	.transfer(user, "coApp", this
        			.getCoAppName(request), "apiRead");
        }
        // A user still missing after the JIT attempt, or turned to null by the gateway transfer,
        // gets an empty response rather than an error code.
        if (user == null)
        {
            logger.warn("the user[" + userName + "]is not exist!");
            return super.getEmptyResponseXML();
        }
        List groups = idmServer.getModelService().getServiceContext()
                .getGroupService().listDirectGroupsByUser(user);
        
        return getResponseXML((createUserResponse(user, groups))
                .getRootElement());
    }

    @Override
    protected String getServiceSchema()
    {
        return "";
    }

    @Override
    protected String getSequenceId()
    {
        return "";
    }

    @Override
    protected String getServiceVersion()
    {
        return "";
    }

}
