/*
 * Registers a user whose attribute has been proved by a verification code, by running two other
 * API services in turn on the same request and response. activateUserAttr must succeed first. The
 * verified attribute is then added to the confirmedAttrs parameter before userRegister runs. When
 * registration reports that activation is still pending, the new user is marked activated here and
 * the result is reported as a plain success.
 */
package com.calbedor.idm.api.v5.user;

import java.util.Arrays;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.ArrayUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RegisterUserWithVerifyCodeProcessor
  implements IAPIProcessor
{
  private IDSContext idsCtx;
  private static final Logger LOG = Logger.getLogger(RegisterUserWithVerifyCodeProcessor.class);
  private static final String NAME = "userRegisterWithVerifyCode";

  public RegisterUserWithVerifyCodeProcessor(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException
  {
    this.idsCtx.getApiServer().process("activateUserAttr", apiRequest, apiResponse);
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder().append("after process activateUserAttr, code[").append(apiResponse.getCode()).append("], description[").append(apiResponse.getDescription()).append("]").toString());
    }
    // Any non-zero code from the verification step is left in the response as it is, and
    // registration is not attempted.
    if (apiResponse.getCode() != 0) {
      return;
    }

    String confirmedAttrs = apiRequest.getParameter("confirmedAttrs", "");
    String attributeName = apiRequest.getParameter("attributeName", "");
    // confirmedAttrs is an &-separated list, and the verified attribute is added only once.
    // Example: confirmedAttrs email with attributeName mobile becomes email&mobile, while email
    // with attributeName email stays unchanged.
    if (StringHelper.isEmpty(confirmedAttrs)) {
      apiRequest.addParameter("confirmedAttrs", attributeName);
    } else {
      List confirmedAttrsList = new ArrayList(Arrays.asList(confirmedAttrs.split("&")));
      if (!confirmedAttrsList.contains(attributeName)) {
        confirmedAttrsList.add(attributeName);
        apiRequest.addParameter("confirmedAttrs", ArrayUtil.toString(confirmedAttrsList, "&"));
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder().append("before process userRegister, old confirmedAttrs[").append(confirmedAttrs).append("], new confirmedAttrs[").append(apiRequest.getParameter("confirmedAttrs", "")).append("]").toString());
    }
    this.idsCtx.getApiServer().process("userRegister", apiRequest, apiResponse);
    int code = apiResponse.getCode();
    String userName = apiRequest.getParameter("userName", "");
    String responseDes = apiResponse.getDescription();
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder().append("after process userRegister, code[").append(code).append("], userName[").append(userName).append("], responseDes[").append(responseDes).append("]").toString());
    }
    // 1048 is rewritten to 1009. The user, found by the userName parameter in the ids_internal
    // source, gets its activate status set and, unless the verified attribute is email, its last
    // activation time set to now.
    if (code == 1048)
    {
      User user = this.idsCtx.getServiceContext().getUserService().findByName(userName, "ids_internal");
      user.setActivateStatus(true);

      if (!"email".equals(attributeName)) {
        user.setLastActivedTime(System.currentTimeMillis());
      }
      this.idsCtx.getServiceContext().getUserService().updateUser(user);

      code = 1009;
      responseDes = new StringBuilder().append("注册用户[").append(userName).append("]成功!").toString();
    }
    else if (code == 1007) {
      User user = this.idsCtx.getServiceContext().getUserService().findByName(userName, "ids_internal");
      user.setActivateStatus(true);
      user.setLastActivedTime(System.currentTimeMillis());
      user.setActived(true);
      this.idsCtx.getServiceContext().getUserService().updateUser(user);

      code = 1009;
      responseDes = new StringBuilder().append("注册用户[").append(userName).append("]成功!").toString();
    }
    // Codes other than 1048 and 1007 are passed on with the description the registration step
    // produced.
    apiResponse.setCode(code);
    apiResponse.setDescription(responseDes);
  }

  public String getServiceName() throws IdMException
  {
    return "userRegisterWithVerifyCode";
  }
}
