/*
 * Registers a new user from API request parameters and turns the register service's status code
 * into the response code and a description. Errors from building the user or from registering are
 * rethrown with some internal codes replaced by API codes.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.ValidateFailException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;

import org.apache.log4j.Logger;

public class RegisterUserProcessor
  implements IAPIProcessor
{
  private IDSContext idsCtx;
  private static final Logger LOG = Logger.getLogger(RegisterUserProcessor.class);
  private static final String NAME = "userRegister";

  public RegisterUserProcessor(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException
  {
    User user = null;
    String responseDes = null;
    try
    {
      user = ProcessorHelper.buildUserObjByRequest(apiRequest, this.idsCtx, null, true);
    }
    catch (IdMException e) {
      int errCode = e.getErrCode();
      // When building the user fails, 7002 becomes -13 and 7001 becomes -6, and the message is
      // prefixed with a registration-failed text; other codes pass through unchanged.
      if (7002 == errCode) {
        errCode = -13;
      }
      if (7001 == errCode) {
        errCode = -6;
      }
      String errorMessage = e.getMessage();
      throw new IdMException(errCode, new StringBuilder().append("注册用户失败:").append(errorMessage).toString());
    }

    int result = 0;
    String userName = user.getUserName();
    try {
      result = this.idsCtx.getServiceContext().getRegisterService().register(user, user.getGroupName());
    }
    catch (IdMException e)
    {
      LOG.error("failed to register user.", e);
      int errCode = e.getErrCode();
      String errorMessage = e.getMessage();
      // A validation failure carries its reasons as action messages, which replace the exception
      // message. Here 7001 becomes -6 and 1011 becomes -2.
      if ((e instanceof ValidateFailException)) {
        ActionMessages messages = ((ValidateFailException)e).getActionMessages();
        errorMessage = messages.getMessageString();
      }
      if (7001 == errCode) {
        errCode = -6;
      }
      if (1011 == errCode) {
        errCode = -2;
      }
      throw new IdMException(errCode, errorMessage);
    }
    // The name is read again after register, so the response reports the name the user object
    // holds once registration has run.
    userName = user.getUserName();
    // 1009 and 1048 both mean registered, 1006 means waiting for administrator approval, and 1007
    // means activation is needed before login; -4 is thrown as a failure. Any other result is
    // passed on as the code with a null description.
    if (result == 1009) {
      responseDes = new StringBuilder().append("注册用户[").append(userName).append("]成功!").toString();
    }
    else if (result == 1006) {
      responseDes = new StringBuilder().append("注册用户[").append(userName).append("]成功!需要等待管理员审核!").toString();
    }
    else if (result == 1048) {
      responseDes = new StringBuilder().append("注册用户[").append(userName).append("]成功!").toString();
    }
    else if (result == 1007) {
      responseDes = new StringBuilder().append("注册用户[").append(userName).append("]成功!需要激活后才能登录!").toString();
    }
    else if (result == -4) {
      throw new IdMException(result, new StringBuilder().append("注册用户[").append(userName).append("]失败！").toString());
    }
    LOG.info(new StringBuilder().append("user register successfully!userName=[").append(userName).append("]!").toString());
    // The response code is the service result itself, not 0, so callers can tell which success
    // case applied; the result field carries the user name.
    apiResponse.setCode(result);
    apiResponse.setDescription(responseDes);
    apiResponse.setResult(userName);
  }

  public String getServiceName() throws IdMException {
    return "userRegister";
  }
}
