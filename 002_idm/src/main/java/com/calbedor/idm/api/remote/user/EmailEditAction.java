/*
 * Handles a remote request to change a user's email address. It reads userName, password, oldEmail
 * and newEmail, then runs a chain of checks in which the first failure returns an error response
 * with its own code. The user must exist (-14), must authenticate with the given password from the
 * resolved client IP (-8), must have a stored email equal to oldEmail (-6), and must supply a
 * newEmail that passes the "validator_email" validator (-6). Only then is the user cloned and the
 * email set. The change is saved through the user service, and a change-log entry is written from
 * the clone and the changed user.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.system.constant.ChangeLogConst;
import com.calbedor.idm.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>
 * 用户邮箱修改机能类
 * </p>
 */
public class EmailEditAction extends GenericAction {

    private static final Logger LOG = Logger.getLogger(EmailEditAction.class);

    private static final String SERVICE_NAME = "emailEdit";

    /* 本接口的版本号 */
    private static final String SERVICE_VERSION = "1.0";

    /* 本接口的Schema */
    private static final String SERVICE_SCHEMA = "";

    /**
     * <p>
     * 本接口提供用户修改邮箱的服务，对请求参数进行校验后，完成用户邮箱的修改操作
     * </p>
     * 
     * @param request
     *            HttpServletRequest HTTP请求对象
     * @return String 由该接口返回给客户端的应答内容
     * @exception IdMException
     */
    public String doService(HttpServletRequest request) throws IdMException {
        // All four parameters are read before any check. The debug line can then show the user
        // name and both emails, but it never includes the password.
        String userName = getParameter(request, "userName");
        String password = getParameter(request, "password");
        String oldEmail = getParameter(request, "oldEmail");
        String newEmail = getParameter(request, "newEmail");
        // The guard skips building the message string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("User:[").append(userName).append("]edit email ,")
                    .append("the info:userName=[").append(userName).append("],oldEmail=[").append(oldEmail)
                    .append("],newEmail=[").append(newEmail).append("]").toString());
        }

        // 首先查询用户是否存在
        User user = idmServer.getModelService().getUIService().findUserByName(userName);
        // The lookup runs before authentication, so an unknown name gets code -14 rather than the
        // -8 authentication failure.
        if (user == null) {
            LOG.error(new StringBuilder("the user[").append(userName).append("]is not exist!").toString());
            return super.getErrorResponseXML(-14, (new StringBuilder("用户:[").append(userName)
                    .append("]不存在！")).toString(), EmailEditAction.class);
        }
        // The client IP is resolved once, using the server's configured header token for the
        // original client address. It is then reused both for authentication and for the
        // change-log entry.
        String clientIp = RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken());
        try {
            // 验证用户信息
            if (!authUser("", userName, password, clientIp)) {
                return super.getErrorResponseXML(-8, (new StringBuilder("用户:[")
                        .append(userName).append("]认证失败！")).toString(), EmailEditAction.class);
            }

        } catch (IdMException e) {
            LOG.error(new StringBuilder("auth user happen exception:").append(e.getMessage()).toString(), e);
            return super.getErrorResponseXML(-8, e.getMessage(), EmailEditAction.class);
        }
        // 比较当前用户的旧邮箱和输入的旧邮箱
        if (user.getEmail() == null || !user.getEmail().equals(oldEmail)) {
            LOG.error(new StringBuilder("the old email[").append(oldEmail).append("]is not rightful!").toString());
            return super.getErrorResponseXML(-6, (new StringBuilder("旧邮箱[").append(oldEmail)
                    .append("]不正确！")).toString(), EmailEditAction.class);

        }
        // 检查新邮件格式
        ValidateItem item = new ValidateItem("validator_email", "email", "新邮件", newEmail);
        ActionMessages messages = idmServer.getModelService().getValidatorMgr().getValidator("validator_email")
                .validate(item);
        if (!messages.isEmpty()) {
            // 给出相应的验证信息反馈
            return getErrorResponseXML(-6, messages.getMessageString(), EmailEditAction.class);
        }
        // The clone is the "before" state that both updateUserAndFilter and recordAttrChangeLog
        // receive alongside the changed user. It must be taken before setEmail, or both arguments
        // would carry the new email.
        User originUser = null;
        try {
            originUser = (User) user.clone();
        } catch (CloneNotSupportedException e) {
            LOG.error(new StringBuilder("clone user happen exception, userName= [").append(userName).append("]!")
                    .toString(), e);
            return super.getErrorResponseXML(-4,
                    new StringBuilder("克隆用户对象[").append(user.toString()).append("]发生异常！异常信息：")
                            .append(e.getMessage()).toString(), UserEditAction.class);
        }
        // 设置新的邮箱
        user.setEmail(newEmail);

        // 调用UserService更新用户信息
        idmServer.getModelService().getServiceContext().getUserService()
                .updateUserAndFilter(originUser, user, getCoAppName(request));

        // 添加相应的操作记录
        idmServer.getModelService().getServiceContext().getChangeLogService()
                .recordAttrChangeLog(originUser, user, "N/A", clientIp, getCoAppName(request),
                        ChangeLogConst.OPERTORTYPE_COAPP);
        // This line is reached only when the update and the change-log calls return without
        // throwing. Code 0 marks success in the simple response.
        LOG.info(new StringBuilder("User:[").append(userName).append("]edit email successfully.").append(
                "the new email=[").append(newEmail).append("]!").toString());
        return getSimpleResponseXML(0, new StringBuilder("用户[").append(userName)
                .append("]修改邮箱成功！新邮箱：").append(newEmail).append("！").toString());
    }

    /**
     * The four overrides give GenericAction fixed metadata: an empty sequence id and schema,
     * service type "emailEdit" and version "1.0".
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
