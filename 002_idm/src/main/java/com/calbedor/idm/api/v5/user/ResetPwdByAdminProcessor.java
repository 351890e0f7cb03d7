/*
 * Lets an administrator set a new password for a user found by name within a user source. The new
 * and confirming passwords are checked first by baseValidate. Only then is the reset done on
 * behalf of a freshly created admin user, and a rejected reset is reported as error 407.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class ResetPwdByAdminProcessor
  implements IAPIProcessor
{
  private IDSContext idsCtx;
  private static final Logger LOG = Logger.getLogger(ResetPwdByAdminProcessor.class);
  private static final String NAME = "resetUserPwd";

  public ResetPwdByAdminProcessor(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
    throws IdMException
  {
    String sourceName = apiRequest.getParameter("sourceName", null);
    String userName = apiRequest.getParameter("userName", null);
    String newPwd = apiRequest.getParameter("newPwd", null);
    String ensurePwd = apiRequest.getParameter("ensurePwd", null);

    LOG.debug(new StringBuilder().append("reset password,sourceName=[").append(sourceName).append("],userName=[").append(userName).append("]!").toString());

    // The user is looked up by name within sourceName; an unknown user gives -14 before any
    // password check.
    User user = this.idsCtx.getServiceContext().getUserService().findByName(userName, sourceName);
    if (user == null) {
      throw new IdMException(-14, new StringBuilder().append("用户 ").append(userName).append(" 不存在!").toString());
    }

    String result = baseValidate(user, newPwd, ensurePwd, this.idsCtx);
    if (result != null) {
      throw new IdMException(-6, result);
    }
    // The operator passed to resetPwd is a new admin user object built here rather than the
    // caller, together with the request context and the calling application name.
    boolean ok = this.idsCtx.getServiceContext().getUserService().resetPwd(apiRequest.getAPIRequestContext(), UserCreator.createNewAdminUser(), apiRequest.getCoAppName(), user, newPwd, ensurePwd);

    if (!ok) {
      throw new IdMException(407, "重置失败，与之前密码重复或没有密码的写权限");
    }
    LOG.info(new StringBuilder().append("success to reset User:[").append(userName).append("] password!").toString());
    apiResponse.setCode(0);
    apiResponse.setDescription(new StringBuilder().append("重置用户[").append(userName).append("]重置密码成功!").toString());
  }

  /**
   * Returns null when the passwords are acceptable, otherwise the first problem as a message:
   * empty new password, empty confirmation, password validator messages for the new password, then
   * a mismatch. Because the validator runs before the equality check, a rejected new password is
   * reported even when the confirmation differs.
   */
  private String baseValidate(User user, String newPwd, String ensurePwd, IDSContext idsCtx)
    throws IdMException
  {
    if (StringHelper.isEmpty(newPwd))
      return "新密码不允许为空!";
    if (StringHelper.isEmpty(ensurePwd)) {
      return "确认密码不允许为空!";
    }

    String pwdDisName = idsCtx.getMessage("trsids.validator.password_new");

    // The new password goes to the validator_password validator with the user attached to the item
    // and the localized field name for its messages.
    ValidateItem item = new ValidateItem("validator_password", "userPwd", pwdDisName, newPwd, user);

    ActionMessages messages = idsCtx.getValidatorMgr().getValidator("validator_password").validate(item);

    if (!messages.isEmpty()) {
      return messages.getMessageString();
    }

    if (!newPwd.equals(ensurePwd)) {
      return idsCtx.getMessage("trsids.validator.password_ensure_not_equals_old");
    }

    return null;
  }

  public String getServiceName() throws IdMException {
    return "resetUserPwd";
  }
}
