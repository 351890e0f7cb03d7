/*
 * Lets an operator add and remove the collaborative apps a target user may manage, with optional
 * password authentication of the operator. The operator and then the target user are resolved in
 * order, and each failure ends the call with its own negative code. The add list then goes to the
 * user role service, followed by the remove list. Each step appends per-app results to one shared
 * message buffer, which becomes the response description with code 0.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.permission.service.IUserRoleService;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 为用户分配管理的协作应用
 */
public class AssignManageableCoAppsProcessor implements IAPIProcessor
{
    private static final String NAME = "assignManageableCoApps";

    private static final Logger LOG = Logger.getLogger(AssignManageableCoAppsProcessor.class);

    private IDSContext idsCtx;

    public AssignManageableCoAppsProcessor(IDSContext idsCtx)
    {
        this.idsCtx = idsCtx;
    }

    /**
     * Param][]
     *
     * loginUserName                操作用户
     * loginSourceName              操作用户所在的域
     * password                     操作用户的密码
     * isAuth                       是否需要认证(Y表示需要，N不需要)
     *
     * userName                     	被操作用户用户名
     * sourceName                        被操作用户所在的域
     * toAddCoApps                       要为被操作用户分配的可管理应用
     * toRemoveCoApps                    要为被操作用户取消的可管理应用
     * 应用名称,应用名称,....：表示指定应用名
     *
     * Response][]
     *
     * code                       响应码
     * description                描述
     *
     */
    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException
    {
        String loginUserName = apiRequest.getParameter("loginUserName", "");
        String loginUsersourceName = apiRequest.getParameter("loginSourceName", "ids_internal");
        String password = apiRequest.getParameter("password", "");
        String isAuth = apiRequest.getParameter("isAuth", "Y");

        String userName = apiRequest.getParameter("userName", "");
        String sourceName = apiRequest.getParameter("sourceName", "ids_internal");

        String toAddAppsStr = apiRequest.getParameter("toAddCoApps", null);
        String toRemoveAppStr = apiRequest.getParameter("toRemoveCoApps", null);

        IUserRoleService userRoleService = idsCtx.getServiceContext().getUserRoleService();

        // The operator name is checked before authentication, so an empty name never reaches the
        // login controller.
        if (StringHelper.isEmpty(loginUserName))
        {
            LOG.warn("login user userName is empty , so return error apiResponse");
            throw new IdMException(-6, "操作用户名[" + loginUserName + "]不允许为空！");
        }

        // Because isAuth defaults to "Y", callers must send a different value such as "N" to skip
        // the password check; the match is case-sensitive, so lower-case "y" or null also skips
        // it.
        if (isNeedAuth(isAuth))
        {
            try
            {
                // The authentication request carries the operator's name, password and source,
                // together with the calling app's name and the client IP taken from the API
                // request.
                IAuthnRequest authRequest = new SimpleAuthnRequest("userName", loginUserName, password, loginUsersourceName, apiRequest.getCoAppName(), apiRequest.getClientIP(), "");
                idsCtx.getLoginController().authenticate(authRequest);
            }
            catch (IdMException e)
            {
                LOG.warn("login user auth failed ,", e);
                throw new IdMException(-8, "用户:[" + loginUserName + "]认证失败！");
            }
        }

        // The operator must exist in its source even when authentication was skipped.
        User loginUser = idsCtx.getServiceContext().getUserService().findByName(loginUserName, loginUsersourceName);

        if (loginUser == null)
        {
            LOG.warn("login user is not exist , so return error apiResponse");
            throw new IdMException(-14, "操作用户[" + loginUserName + "]不存在！");
        }

        if (StringHelper.isEmpty(userName))
        {
            LOG.warn("to operation user userName is empty , so return error apiResponse");
            throw new IdMException(-6, "被操作用户名[" + userName + "]不允许为空！");
        }

        User user = idsCtx.getServiceContext().getUserService().findByName(userName, sourceName);

        if (user == null)
        {
            LOG.warn("operation user is not exist , so return error apiResponse");
            throw new IdMException(-14, "被操作用户[" + userName + "不存在！");
        }

        // Each list is split on commas; the message builders return without writing anything when
        // a split result is null.
        String[] toAddCoApps = StringHelper.split(toAddAppsStr, ",");
        String[] toRemoveCoApps = StringHelper.split(toRemoveAppStr, ",");

        StringBuffer message = new StringBuffer();
        // Adding runs before removing, and assignUserCoApps takes the target's name while
        // cancleUserCoApps takes the resolved User. Any Throwable from either call, runtime errors
        // included, is replaced by code -4 and its cause is not logged.
        try
        {
            userRoleService.assignUserCoApps(userName, toAddCoApps);
            buildAddAccessMessage(message, toAddCoApps);
        }
        catch (Throwable e)
        {
            throw new IdMException(-4, "为用户[" + userName + "]"
                    + "分配可管理的应用失败。失败原因：应用名错误或应用不存在！");
        }

        try
        {
            userRoleService.cancleUserCoApps(user, toRemoveCoApps);
            buildRemoveAccessMessage(message, toRemoveCoApps);
        }
        catch (Throwable e)
        {
            throw new IdMException(-4, "取消用户[" + userName + "]"
                    + "可管理的应用失败。失败原因：应用名错误或应用不存在！");
        }

        apiResponse.setCode(0);
        apiResponse.setDescription(message.toString());
    }

    private boolean isNeedAuth(String isAuth)
    {
        return "Y".equals(isAuth);
    }

    @Override
    public String getServiceName() throws IdMException
    {
        return NAME;
    }

    /**
     * Appends a header, then one "[name-成功]," or "[name-失败]," entry per requested app; the outcome
     * shown depends only on whether findCoAppByName finds the app. Example: toAddCoApps "A,X" with
     * only A existing gives "...[A-成功],[X-失败],".
     */
    private void buildAddAccessMessage(StringBuffer message, String[] toAddCoApps)
    {
        if (toAddCoApps == null)
        {
            return;
        }

        message.append("为用户分配应用可管理权限结果：");

        for (String coAppName : toAddCoApps)
        {
            CoApp coApp = idsCtx.getUIService().findCoAppByName(coAppName);
            if (coApp == null)
            {
                message.append("[");
                message.append(coAppName);
                message.append("-");
                message.append("失败");
                message.append("],");
                continue;
            }

            message.append("[");
            message.append(coAppName);
            message.append("-");
            message.append("成功");
            message.append("],");
        }
    }

    /**
     * Uses the same format as the add message, except that when the first entry is "*" a single
     * all-apps success entry is written and the remaining entries are ignored.
     */
    private void buildRemoveAccessMessage(StringBuffer message, String[] toRemoveCoApps)
    {
        if (toRemoveCoApps == null)
        {
            return;
        }

        message.append("为用户取消应用可管理权限结果：");

        // "*" 表示用户所有可以管理的应用
        if ("*".equals(toRemoveCoApps[0]))
        {
            message.append("[");
            message.append("用户所有可以管理的应用");
            message.append("-");
            message.append("成功");
            message.append("],");
            return;
        }

        for (String coAppName : toRemoveCoApps)
        {
            CoApp coApp = idsCtx.getUIService().findCoAppByName(coAppName);
            if (coApp == null)
            {
                message.append("[");
                message.append(coAppName);
                message.append("-");
                message.append("失败");
                message.append("],");
                continue;
            }

            message.append("[");
            message.append(coAppName);
            message.append("-");
            message.append("成功");
            message.append("],");
        }
    }
}
