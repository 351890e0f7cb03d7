/*
 * Starts a password reset for a user who proves knowledge of the account's email. It looks up
 * userName, compares the stored email with the email parameter, and on a match asks the
 * reset-password service to apply a reset for that user with the resolved client IP. No password
 * is asked for. An unknown user gets code -14, a mismatched email gets -8, and the success reply
 * names the email address from the request.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>
 * 找回密码
 * </p>
 */
public class PasswordFindAction extends GenericAction {

    private static final Logger LOG = Logger.getLogger(PasswordFindAction.class);

    private static final String SERVICE_NAME = "pwdFind";

    /* 本接口的版本号 */
    private static final String SERVICE_VERSION = "1.0";

    /* 本接口的Schema */
    private static final String SERVICE_SCHEMA = "";

    /**
     * <p>
     * 本接口提供用户找回密码的服务，校验用户名与邮件地址后，申请重置密码
     * </p>
     * 
     * @param request
     *            HttpServletRequest HTTP请求对象
     * @return String 由该接口返回给客户端的应答内容
     * @exception IdMException
     */
    public String doService(HttpServletRequest request) throws IdMException {

        String userName = getParameter(request, "userName");
        String email = getParameter(request, "email");
        // Both parameters are logged at info level on every call, before any check runs.
        LOG.info(new StringBuilder("find password，userName=[").append(userName).append("],email=[").append(email)
                .append("]!").toString());
        // 首先查询用户是否存在
        User user = idmServer.getModelService().getUIService().findUserByName(userName);
        // The existence check comes first, so a wrong user name is reported as -14 even if the
        // email would also be wrong.
        if (user == null) {
            LOG.error(new StringBuilder("the user[").append(userName).append("]is not exist!").toString());
            return super.getErrorResponseXML(-14, (new StringBuilder("用户:[").append(userName).append(
                    "]不存在！")).toString(), PasswordFindAction.class);
        }
        String oldEmail = user.getEmail();
        if (!oldEmail.equals(email)) {
            LOG.error(new StringBuilder("the email[").append(email).append("]is not right!").toString());
            return super.getErrorResponseXML(-8, (new StringBuilder("邮件地址[").append(email)
                    .append("]验证错误，请填入与用户名对应的邮件地址!")).toString(), PasswordFindAction.class);
        }

        // 申请重置密码
        idmServer.getModelService().getServiceContext().getResetPwdService()
                .apply(userName, RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken()));
        // If apply throws, the method exits with that exception and no success reply is built.
        LOG.info(new StringBuilder("find password successfully!userName=[").append(userName).append("]!").toString());
        return this.getSimpleResponseXML(0, new StringBuilder("重置密码确认信息已发送到[").append(email).append("],请根据邮件内容完成密码重置.").toString());
    }

    /**
     * Fixed metadata for GenericAction: empty sequence id and schema, type "pwdFind", version
     * "1.0".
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
