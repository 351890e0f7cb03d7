/*
 * Resets a user's password on a remote request. baseValidate checks the parameters first and
 * returns either an error response or null; only on null is the user looked up by name and source.
 * The new password is set on the user and a clone is taken. Both objects go to the UI service's
 * updateUserExactlyWithCoAppName together with the calling co-app name, after which a code 0
 * response is returned.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.hibernate.util.StringHelper;

/**
 *         功能：重置用户密码<br/>
 */
public class ResetUserPasswordAction extends GenericAction {

    private static final Logger LOG = Logger
        .getLogger(ResetUserPasswordAction.class);
    private static final String SERVICE_NAME = "resetUserPwd";
    private static final String SERVICE_VERSION = "1.0";
    private static final String SERVICE_SCHEMA = "";

    /**
     * doService:重置用户密码接口<br/>
     * @param request
     * 
     * @return String
     * 
     * @throws IdMException
     */
    public String doService(HttpServletRequest request) throws IdMException {
        String sourceName = getParameter(request, "sourceName");
        String userName = getParameter(request, "userName");
        String newPwd = getParameter(request, "newPwd");
        String ensurePwd = getParameter(request, "ensurePwd");
        LOG.debug(new StringBuilder("reset password,sourceName=[")
                    .append(sourceName).append("],userName=[").append(userName)
                    .append("]!").toString());
        
        // An empty sourceName defaults to "ids_internal". The debug log above runs earlier and so
        // shows the raw value.
        if (StringHelper.isEmpty(sourceName)) {
            sourceName = "ids_internal";
        }
        String result = baseValidate(userName, newPwd, ensurePwd,
            idmServer.getModelService());
        // A non-null result is already a finished error response and is returned as is.
        if (result != null) {
            return result;
        }
        User user = idmServer.getModelService().getServiceContext().
                getUserService().findByName(userName, sourceName);
        // A user missing from this source gets code -14, and nothing is changed.
        if (user == null) {
            return getErrorResponseXML(-14, 
                    new StringBuilder("用户 ").append(userName).append(" 不存在!")
                            .toString(), ResetUserPasswordAction.class);
        }
        
        user.setPasswd(newPwd);
        User originUser = null;
        try {
            // If clone throws CloneNotSupportedException, the call ends with code -4 and the
            // update service is not reached.
            originUser = (User) user.clone();
        } catch (CloneNotSupportedException e) {
            LOG.error(new StringBuilder(
                "clone user happen exception, userName= [")
                    .append(userName).append("]!").toString(), e);
            return super.getErrorResponseXML(-4, 
                    new StringBuilder("克隆用户对象[").append(user.toString()).
                    append("]发生异常！异常信息：").append(e.getMessage()).toString(), 
                    ResetUserPasswordAction.class);
        }
        idmServer.getModelService().getUIService()
            .updateUserExactlyWithCoAppName(originUser, user, 
                        getCoAppName(request));
        LOG.info(new StringBuilder("success to reset User:[").append(userName)
            .append("] password!").toString());
        return getSimpleResponseXML(0, new StringBuilder(
            "重置用户[").append(userName).append("]重置密码成功!").toString());
    }

    /**
     * baseValidate:接口参数验证<br/>
     * 
     */
    private String baseValidate(String userName, String newPwd,
            String ensurePwd, IDSContext idsCtx) {
        // Checks run in a fixed order and the first failure wins, each with code -6: user name,
        // new password, confirmation, the "validator_password" policy check, then equality.
        // Because the policy check comes before the comparison, newPwd "abc" with ensurePwd "abd"
        // reports the policy messages if "abc" fails the policy. The mismatch text appears only if
        // the password passes the policy.
        if (StringHelper.isEmpty(userName)) {
            return getErrorResponseXML(-6, "用户名不允许为空!",
                ResetUserPasswordAction.class);
        }
        if (StringHelper.isEmpty(newPwd)) {
            return getErrorResponseXML(-6, "新密码不允许为空!",
                ResetUserPasswordAction.class);
        }
        if (StringHelper.isEmpty(ensurePwd)) {
            return getErrorResponseXML(-6, "确认密码不允许为空!",
                ResetUserPasswordAction.class);
        }
        // The validator is looked up by the name "validator_password" on each call. When its
        // ActionMessages are not empty, getMessageString turns them into the error text.
        ValidateItem item = new ValidateItem(
            "validator_password", "userPwd", "新密码", newPwd);
        ActionMessages messages = idsCtx.getValidatorMgr().getValidator(
            "validator_password").validate(item);
        if (!messages.isEmpty()) {
            return getErrorResponseXML(-6,
                    messages.getMessageString(), ResetUserPasswordAction.class);
        }
        if (!newPwd.equals(ensurePwd)) {
            return getErrorResponseXML(
                -6,
                    "用户的新密码与确认密码不一致!", ResetUserPasswordAction.class);
        }
        // null means every check passed, which is the signal doService uses to go on.
        return null;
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
