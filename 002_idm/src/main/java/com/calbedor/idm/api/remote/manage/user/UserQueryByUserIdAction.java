/*
 * Looks up one user by numeric id and returns it as XML filtered for the calling co-app. The id
 * goes into an equality SearchFilter that is run through the user service. When a user is found,
 * the caller's co-app is resolved, and the user, that co-app and the user's direct groups go to
 * createUserResponseAndFilter. No match gives the empty response.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 
 *         功能：通过id查找用户<br/>
 */
public class UserQueryByUserIdAction extends GenericAction {

    private static final Logger LOG = Logger
            .getLogger(UserQueryByUserIdAction.class);

    private static final String SERVICE_NAME = "findUserByUserId";

    private static final String SERVICE_VERSION = "1.0";

    private static final String SERVICE_SCHEMA = "";
    
    /**
     * doService:通过id查找用户<br/>
     * 
     * @param request
     * @return String
     * 
     * @throws IdMException
     */
    public String doService(HttpServletRequest request) throws IdMException {
        // A missing userId falls back to 0, which is still searched as userId = 0.
        int userId = getParameterAsInt(request, "userId", 0);
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("manager query user information,userId=[")
                .append(userId).append("]!").toString());
        }
        SearchFilter sf = new SearchFilter();
        sf.addEqCondition("userId", userId);
        List users = this.idmServer.getModelService().getServiceContext().getUserService().
            findByFilter(sf);
        if (users != null && users.size() > 0) {
            // The co-app is checked only once a user is found; with no match the empty response is
            // returned whatever the co-app name is.
            CoApp coApp = idmServer.getModelService().getCoAppManager()
                .findCoAppByName(getCoAppName(request));
            if (coApp == null) {
                LOG.info(new StringBuilder(
                        "[Remoet API] coAppName [").append(getCoAppName(request))
                            .append("] is not exist in IDS Server").toString());
                // An unknown co-app yields code -14 and no user data.
                return super.getErrorResponseXML(-14, 
                        new StringBuilder("应用:[").append(getCoAppName(request)).
                        append("]不存在！").toString(), UserQueryByUserIdAction.class);
            }
            // Only the first match is used if the filter returns several users.
            User user = (User) users.get(0);
            List groups = this.idmServer.getModelService().getServiceContext().
                getGroupService().listDirectGroupsByUser(user);
            return getResponseXML(createUserResponseAndFilter(user, coApp , 
                groups).getRootElement());
        }
        LOG.warn(new StringBuilder(
            "not find user by userId:[").append(userId).append("]!").toString());
        return super.getEmptyResponseXML();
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
