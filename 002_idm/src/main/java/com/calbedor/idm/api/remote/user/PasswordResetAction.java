/*
 * Changes a user's password after checking the old one. The user is looked up by name (-14 if
 * absent). validateUserInfo then runs three checks in a fixed order, and its first failure message
 * is returned with code -6. On success the user is cloned, the plain new password is set on the
 * looked-up object, and the UI service saves the original and changed objects together with the
 * calling application's name. No change-log entry is written in this flow.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.security.EncryptUtil;
import com.calbedor.idm.security.EncryptedItem;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>
 * 重置密码
 * </p>
 */
public class PasswordResetAction extends GenericAction {

    private static final Logger LOG = Logger.getLogger(PasswordResetAction.class);

    private static final String SERVICE_NAME = "pwdReset";

    /* 本接口的版本号 */
    private static final String SERVICE_VERSION = "1.0";

    /* 本接口的Schema */
    private static final String SERVICE_SCHEMA = "";

    /**
     * <p>
     * 本接口提供用户重置密码的服务，对请求参数进行校验后，完成用户密码的修改操作
     * </p>
     * 
     * @param request
     *            HttpServletRequest HTTP请求对象
     * @return String 由该接口返回给客户端的应答内容
     * @exception IdMException
     */
    public String doService(HttpServletRequest request) throws IdMException {
        String userName = getParameter(request, "userName");
        String oldPassword = getParameter(request, "oldPassword");
        String newPassword = getParameter(request, "newPassword");
        String ensurePassword = getParameter(request, "ensurePassword");
        // Only the user name is logged; none of the three password parameters appear in log
        // output.
        LOG.info(new StringBuilder("reset password,userName=[").append(userName).append("]!").toString());

        // 首先查询用户是否存在
        User user = idmServer.getModelService().getUIService().findUserByName(userName);
        if (user == null) {
            LOG.error(new StringBuilder("the user[").append(userName).append("]is not exist!").toString());
            return super.getErrorResponseXML(-14, (new StringBuilder("用户:[").append(userName).append(
                    "]不存在！")).toString(), PasswordResetAction.class);
        }

        // validateUserInfo returns null on success and a message string on failure, so any
        // non-null value becomes the error text.
        String validateResult = validateUserInfo(userName, oldPassword, newPassword, ensurePassword, user);
        if (validateResult != null) {
            return super.getErrorResponseXML(-6, validateResult, PasswordResetAction.class);
        }
        User originUser = null;
        try {
            // The clone preserves the user as it was before setPasswd, and the update call
            // receives both objects. Moving it below setPasswd would give both arguments the new
            // password.
            originUser = (User) user.clone();
        } catch (CloneNotSupportedException e) {
            LOG.error(new StringBuilder("clone user happen exception, userName= [").append(userName).append("]!")
                    .toString(), e);
            // 返回错误信息给前端
            return super.getErrorResponseXML(-4,
                    new StringBuilder("克隆用户对象[").append(user.toString()).append("]发生异常！异常信息：")
                            .append(e.getMessage()).toString(), PasswordResetAction.class);
        }
        // 设置新的密码
        user.setPasswd(newPassword);

        // 调用UIService更新用户信息
        idmServer.getModelService().getUIService().updateUserExactlyWithCoAppName(originUser, user, getCoAppName(request));
        // This line is reached only if updateUserExactlyWithCoAppName returns without throwing.
        LOG.info(new StringBuilder("User:[").append(userName).append("]reset password successfully!").toString());
        return getSimpleResponseXML(0, new StringBuilder("用户[").append(userName).append("]重置密码成功!").toString());
    }

    /**
     * 对用户信息进行校验
     * 
     * @param userName
     *            用户名称
     * @param oldPassword
     *            用户旧密码
     * @param newPassword
     *            用户新密码
     * @param ensurePassword
     *            确认密码
     * @param user
     *            当前用户
     * @return String 校验失败的信息，校验通过时为null
     */
    private String validateUserInfo(String userName, String oldPassword, String newPassword, String ensurePassword,
            User user) {
        // 校验原密码输入是否正确
        String nowPassword = user.getEncryptPasswd();
        // The old password is checked by encrypting the supplied plain text with the user's stored
        // salt. The result is compared with the stored encrypted password, never with a plain
        // value.
        EncryptedItem encryptedItem = new EncryptedItem();
        encryptedItem.setPlainText(oldPassword);
        encryptedItem.setSalt(user.getSalt());
        // A wrong old password ends validation at once. The policy and confirmation checks are
        // therefore reported only to a caller who knows the current password.
        if (!EncryptUtil.encrypt(encryptedItem).equals(nowPassword)) {
            LOG.error(new StringBuilder("the oldPassword of user[").append(userName).append("]is not right!").toString());
            return "输入的旧密码不正确!";
        }
        // 检查新密码是否符合规则
        ValidateItem item = new ValidateItem("validator_password", "userPwd", "新密码", newPassword);
        ActionMessages messages = idmServer.getModelService().getValidatorMgr().getValidator("validator_password")
                .validate(item);
        if (!messages.isEmpty()) {
            // 给出相应的验证信息反馈
            return messages.getMessageString();
        }
        // 再次输入的新密码和原新密码是否相同
        if (!newPassword.equals(ensurePassword)) {
            LOG.error("the new password is different from the ensure password!");
            return "输入的新密码和确认密码不一致!";

        }
        // null is the success signal that doService tests for.
        return null;
    }

    /**
     * Fixed metadata: empty sequence id and schema, type "pwdReset", version "1.0".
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
