/*
 * Grants a user access to a co-application through the remote API. The co-app is resolved by name.
 * Its id, with the user name and source, goes to the authority scope service's enlargeUserAccess
 * under the label "Remote API". On success the reply has code 0 and a message naming the user and
 * the co-app.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.access.IAuthorityScopeService;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.hibernate.util.StringHelper;

public class EnlargeUserAccessAppAction extends GenericAction {

	private static final Logger LOG = Logger.getLogger(EnlargeUserAccessAppAction.class);
	
	private static final String SERVICE_NAME = "enlargeUserAccessApp";

	private static final String SERVICE_VERSION = "1.0";
	
	private static final String SERVICE_SCHEMA = "";

	
	public String doService(HttpServletRequest request) throws IdMException {
		String sourceName = getParameter(request, "sourceName");
        String userName = getParameter(request, "userName");
        String coAppName = getParameter(request, "coAppName");
        
        // A missing source defaults to "ids_internal", the same default the other user actions
        // here use.
        if (StringHelper.isEmpty(sourceName)) {
            sourceName = "ids_internal";
        }
        IAuthorityScopeService authorityService = 
        	idmServer.getModelService().getAccessCtrl().getAuthorityScopeService();
        if(LOG.isDebugEnabled())
        	LOG.debug("AllowUserAccessAppAction,sourceName=[" + sourceName
                + "],userName=[" + userName + "],coAppName=[" + coAppName + "]!");
        
        
        CoApp coApp = this.idmServer.getModelService().getUIService().findCoAppByName(
                coAppName);

        // An unknown co-app gets code -14 and no access change. This check must come first because
        // coApp.getCoAppId() is read just below.
        if (coApp == null)
        {
            LOG.error("the coApp[" + coAppName + "]is not exsit!");
            return super.getErrorResponseXML(-14, "协作应用[" + coAppName + "]不存在 ！",
                    EnlargeUserAccessAppAction.class);
        }
        
        authorityService.enlargeUserAccess(userName, sourceName, coApp.getCoAppId(), "Remote API");

        
        int responseCode = 0;
        
        String responseDesc = "success to enlarge user access app!"
            + "userName = [" + userName + "],coAppName = [" + coAppName+  "].";
        if(LOG.isDebugEnabled())
        	LOG.debug(responseDesc);
        return getSimpleResponseXML(responseCode, responseDesc);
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
