/*
 * Provides one remote entry point for adding, updating and removing users, chosen by the
 * manageServiceTag parameter. doService compares the tag with three fixed values and hands the
 * request to addUser, removeUser or updateUser. Any other value, null included, gets error code
 * -6. Add and update build or change a User from request parameters through inherited helpers, and
 * errResponse converts their IdMException into error responses. Update also keeps a pre-change
 * clone, so the user service and the change log see both states.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.system.constant.ChangeLogConst;
import com.calbedor.idm.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 管理员管理用户接口（完成增删改 的远程接口合并）<br/>
 * 
 * 
 */
public class UserManageServiceAction extends GenericAction {
    private static final Logger LOG = Logger.getLogger(
            UserManageServiceAction.class);

    private static final String SERVICE_NAME = "userManageService";

    private static final String SERVICE_VERSION = "1.0";

    private static final String SERVICE_SCHEMA = "";

    private static final String MANAGESERVICE_TAG_ADD = "managerAddUser";

    private static final String MANAGESERVICE_TAG_UPDATE = "managerUpdateUser";

    private static final String MANAGESERVICE_TAG_REMOVE = "managerRemoveUser";

    /**
     * doService:执行远程接口<br/>
     * 
     * @param request 请求对象
     * @return String 接口返回结果
     * 
     * @throws IdMException 抛出IdM内部异常时，请继续往上抛出
     */
    public String doService(HttpServletRequest request) throws IdMException {
        String serviceTag = RequestUtil.getParameterSafe(request,
                "manageServiceTag");
        LOG.info(new StringBuilder("manageServiceTag=[").append(serviceTag)
                .append("]").toString());
        // The constants are on the left of equals, so a missing tag falls through to the error
        // branch instead of throwing.
        if (MANAGESERVICE_TAG_ADD.equals(serviceTag)) {// 新增用户
            return this.addUser(request, idmServer);
        } else if (MANAGESERVICE_TAG_REMOVE.equals(serviceTag)) { // 删除用户
            return this.removeUser(request, idmServer);
        } else if (MANAGESERVICE_TAG_UPDATE.equals(serviceTag)) {// 修改用户
            return this.updateUser(request, idmServer);

        } else {
            // 不支持的关键字
            LOG.error(new StringBuilder(
                    "not found the match manageServiceTag!the manageServiceTag=[").
                    append(serviceTag).append("]").toString());
            return super.getErrorResponseXML(-6,
                    new StringBuilder("参数[").append(serviceTag).append("]不正确！").
                            toString(), UserManageServiceAction.class);
        }
    }

    /**
     * 新增<br/>
     * @param request 请求对象
     * @param idmServer idmServer对象
     * @return String 处理结果
     * @throws IdMException
     */
    private String addUser(HttpServletRequest request,
            IdentityServer idmServer) throws IdMException {
        User user = null;
        try {
            // errResponse turns a build failure into a response, so codes 7001 and 7002 reach the
            // caller as -6 and -13.
            user = this.createUserObjByRequestForAdd(request);
        } catch (IdMException e) {
            return this.errResponse(e);
        }
        // Any value other than the exact text "false" marks the user active, so a missing
        // isActived or "False" gives an active user.
        user.setActived(!"false".equals(getParameter(request, "isActived")));
        String groupId = getParameter(request, "groupId");
        String appName = this.getCoAppName(request);
        try {
            // groupId and the co-app name are passed as read from the request, with "RemoteAPI" as
            // a fixed label.
            idmServer.getModelService().getServiceContext()
                    .getUserService().addUserAndNotify(user,
                            groupId , "RemoteAPI" , appName);
        } catch (IdMException e) {
            // Only an exception whose message contains the missing-organisation text becomes a -14
            // response. Any other IdMException is rethrown to the caller of doService.
            if(e.getMessage().contains("组织不存在，无法添加用户")) {
                return super.getErrorResponseXML(-14, 
                        e.getMessage() , UserManageServiceAction.class);
            }
            throw e;
        }
        LOG.info(new StringBuilder("manager add user[").append(user.getUserName())
                .append("]successfully!").toString());
        return super.getSimpleResponseXML(0, new StringBuilder(
                "管理员添加用户：[").append(user.getUserName()).append("] 成功!").toString());
    }

    /**
     * 删除用户<br/>
     * @param request 请求对象
     * @param idmServer idmServer对象
     * @return String 处理结果
     * @throws IdMException
     */
    private String removeUser(HttpServletRequest request,
            IdentityServer idmServer) throws IdMException {
        String userName = getParameter(request, "userName");
        LOG.info(new StringBuilder("manager remove user info,userName=[").append(
            userName).append("]!").toString());
        // A false return from deleteUserByName becomes code -4; the user name goes in as read from
        // the request.
        if (!idmServer.getModelService().getUIService()
                .deleteUserByName(userName)) {
            LOG.info(new StringBuilder("manager remove user[").append(
                userName).append("] failed!").toString());
            return super.getErrorResponseXML(-4,
                    new StringBuilder("管理员删除用户：[").append(userName).append(
                            "] 失败!")
                            .toString(), UserManageServiceAction.class);
        }
        LOG.info(new StringBuilder("manager remove user[").append(userName)
                .append("]successfully!").toString());
        return super.getSimpleResponseXML(0, new StringBuilder(
                "管理员删除用户：[").append(userName).append("] 成功!").toString());
    }

    /**
     * 修改用户<br/>
     * @param request 请求对象
     * @param idmServer idmServer对象
     * @return String 处理结果
     * @throws IdMException
     */
    private String updateUser(HttpServletRequest request,
            IdentityServer idmServer) throws IdMException {
        String userName = getParameter(request, "userName");
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("manager update user info,userName=[")
                .append(userName).append("]!").toString());
        }
        User originUser = null;
        // The user is found by name alone, without a source. A missing user gives code -14 before
        // any change is made.
        User user = idmServer.getModelService().getUIService().findUserByName(
            userName);
        if (user == null) {
            LOG.error(new StringBuilder("the user[").append(userName).append(
                "]is not exist!").toString());
            return super.getErrorResponseXML(-14, 
                    new StringBuilder("用户:[").append(userName).append("]不存在！")
                            .toString(), UserManageServiceAction.class);
        }

        try {
            // The clone must be taken before updateUserObjByRequestForUpdate changes the user.
            // originUser is the before-state given to updateUserAndFilter and to the change log,
            // so cloning afterwards would make both states equal.
            originUser = (User) user.clone();
        } catch (CloneNotSupportedException e) {
            LOG.error(new StringBuilder(
                    "clone user happen exception, userName= [").append(userName)
                    .append("]!").toString(), e);
            return super.getErrorResponseXML(-4, new StringBuilder(
                    "克隆用户对象[").append(user.toString()).append(
                    "]发生异常！异常信息：").append(e.getMessage()).toString(), 
                    UserManageServiceAction.class);
        }
        try {
            user = this.updateUserObjByRequestForUpdate(request, user);
        } catch (IdMException e) {
            return this.errResponse(e);
        }

        String isActived = getParameter(request, "isActived");
        // Unlike add, isActived changes the flag only when the parameter is present. An absent
        // parameter keeps the current state, "false" deactivates, and any other value activates.
        if (isActived != null) {
            user.setActived(!"false".equals(getParameter(request, "isActived")));
        }

        String coAppName = getCoAppName(request);
        // The store update runs before the change log, so if it throws, no change is logged.
        idmServer.getModelService().getServiceContext().getUserService()
                .updateUserAndFilter(originUser, user , coAppName);
        // The client address comes from RequestUtil.getRemoteAddr, given the server's
        // original-client-IP header token. It is recorded with "N/A" and the co-app operator type.
        String clientIp = RequestUtil.getRemoteAddr(request, idmServer
                .getOriginalClientIPHttpHeaderToken());
        idmServer.getModelService().getServiceContext().getChangeLogService()
            .recordAttrChangeLog(originUser, user, "N/A", 
                    clientIp, getCoAppName(request), ChangeLogConst.OPERTORTYPE_COAPP);
        LOG.info(new StringBuilder("manager update user[").append(userName)
                .append("] successfully!").toString());
        return super.getSimpleResponseXML(0, new StringBuilder(
                "管理员编辑用户：[").append(userName).append("] 成功!").toString());
    }

    /**
     * 异常返回结果转换<br/>
     * @param e 对应返回结果的异常
     * @return String 对应错误编码的错误响应
     */
    private String errResponse(IdMException e) {
        // Only two codes are remapped: 7002 becomes -13 and 7001 becomes -6. Any other code, for
        // example 5000, passes through unchanged together with the exception message.
        int errCode = e.getErrCode();
        if(7002 == errCode) {
            errCode = -13;
        }
        if(7001 == errCode) {
            errCode = -6;
        }
        return super.getErrorResponseXML(errCode, e.getMessage(), 
                UserManageServiceAction.class);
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
