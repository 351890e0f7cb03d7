/*
 * Removes a user's access to a named co-app through the authority scope service. The request
 * supplies source, user and co-app names. The co-app name is resolved to a CoApp so its id can be
 * passed on, and a missing co-app ends the call with an error response before any change is made.
 * On success a simple response with code 0 is returned.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.access.IAuthorityScopeService;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.hibernate.util.StringHelper;

/**
 * 
 *         功能：减少用户对应用的访问权限<br/>
 */
public class ReduceUserAccessAppAction extends GenericAction {

    private static final Logger LOG = Logger
        .getLogger(ReduceUserAccessAppAction.class);

    private static final String SERVICE_NAME = "reduceUserAccessApp";

    private static final String SERVICE_VERSION = "1.0";

    private static final String SERVICE_SCHEMA = "";
    
    /**
     * doService:减少用户对应用的访问权限<br/>
     * 
     * @param request
     * @return String
     * 
     * @throws IdMException
     */
    public String doService(HttpServletRequest request) throws IdMException {
        String sourceName = getParameter(request, "sourceName");
        String userName = getParameter(request, "userName");
        String coAppName = getParameter(request, "coAppName");
        // An empty or missing sourceName falls back to "ids_internal", so callers may omit it for
        // that source.
        if (StringHelper.isEmpty(sourceName)) {
            sourceName = "ids_internal";
        }
        IAuthorityScopeService authorityService = idmServer.getModelService()
                .getAccessCtrl().getAuthorityScopeService();
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder(
                "ReduceUserAccessAppAction,sourceName=[").append(sourceName)
                .append("],userName=[").append(userName)
                .append("],coAppName=[").append(coAppName).append("]!")
                .toString());
        }

        CoApp coApp = idmServer.getModelService().getUIService()
                .findCoAppByName(coAppName);
        
        // An unknown co-app name returns error code -14, and reduceUserAccess is never called.
        if (coApp == null) {
            LOG.error(new StringBuilder("the coApp[").append(coAppName)
                    .append("]is not exsit!").toString());
            return super.getErrorResponseXML(-14, 
                    new StringBuilder("协作应用[").append(coAppName).append("]不存在 ！").toString(), 
                    ReduceUserAccessAppAction.class);
        }
        // The change is made under the fixed label "Remote API"; userName is passed through as
        // read from the request.
        authorityService.reduceUserAccess(userName, sourceName, 
                        coApp.getCoAppId(), "Remote API");

        // Code 0 marks success. The same description text is logged at debug level and passed into
        // the simple response.
        int responseCode = 0;
        String responseDesc = new StringBuilder(
                "success to reduce user access app!userName = [").append(
                userName).append("],coAppName = [").append(coAppName).append(
                "].").toString();
        
        if (LOG.isDebugEnabled()) {
            LOG.debug(responseDesc);
        }
        return getSimpleResponseXML(responseCode, responseDesc);
    }

    @Override
    protected String getSequenceId() {
        return "";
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
