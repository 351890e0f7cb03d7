/*
 * Lists the groups that listDirectGroupsByUser returns for a user, after authenticating that user
 * with their own password against the given source. The trimmed sourceName and userName select the
 * user through the user service, and the group service supplies the groups.
 * createGroupsResponseXML, inherited from AbstractGroupQueryAction, formats the groups. A null or
 * empty list yields the empty response.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.manage.group.AbstractGroupQueryAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class QDirectGroupsByUserAction extends AbstractGroupQueryAction {

    private static final Logger LOG = Logger.getLogger(QDirectGroupsByUserAction.class);

    public static final String SERVICE_NAME = "qDirectGroupsByUser";

    public static final String SERVICE_VERSION = "1.0";

    public static final String SERVICE_SCHEMA = "";

    @Override
    public String doService(HttpServletRequest request) throws IdMException {
        String sourceName = StringHelper.trim(getParameter(request, "sourceName"));
        String userName = StringHelper.trim(getParameter(request, "userName"));
        // The password is not trimmed, unlike the source and user names, so surrounding spaces
        // count as part of it.
        String password = getParameter(request, "password");
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("query user groups ,sourceName=[").append(sourceName).append(",userName=[")
                    .append(userName).append("]!").toString());
        }
        // An authentication failure returns code -8 before any lookup. Exceptions from authUser
        // are not caught here.
        if (!authUser(sourceName, userName, password, RequestUtil.getRemoteAddr(request,
                idmServer.getOriginalClientIPHttpHeaderToken()))) {
            return super.getErrorResponseXML(-8, (new StringBuilder("用户:[").append(userName)
                    .append("]认证失败！")).toString(), QDirectGroupsByUserAction.class);
        }
        // The user is found by name within sourceName, the same source used for authentication.
        User user = idmServer.getModelService().getServiceContext().getUserService().findByName(userName, sourceName);
        List groups = idmServer.getModelService().getServiceContext().getGroupService().listDirectGroupsByUser(user);
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("query user groups :").append(groups).append(" by userName :").append(userName)
                    .append("!").toString());
        }
        // Both a null list and a zero-size list give the empty response.
        if (groups == null || groups.size() == 0) {
            return getEmptyResponseXML();
        }
        return getResponseXML(createGroupsResponseXML(groups).getRootElement());
    }

    /**
     * Metadata: empty sequence id and schema, type "qDirectGroupsByUser", version "1.0".
     */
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
