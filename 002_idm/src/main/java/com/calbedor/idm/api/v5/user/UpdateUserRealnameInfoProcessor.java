/*
 * Updates a user's real-name verification data through the API. It finds the user by id or by name
 * and source, then checks that the calling app may write the real-name status and, when they are
 * supplied, the credit-ID and SSN fields. Validation runs in two passes: field-level checks first,
 * then a real-name check that receives all the certificate details. Only after both pass does it
 * copy non-empty values onto the user, persist it through the user service, and record the
 * authentication through the real-name service.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class UpdateUserRealnameInfoProcessor
  implements IAPIProcessor
{
  private IDSContext idsCtx;
  private static final Logger LOG = Logger.getLogger(UpdateUserRealnameInfoProcessor.class);
  private static final String NAME = "updateUserRealnameInfo";

  public UpdateUserRealnameInfoProcessor(IDSContext ctx)
  {
    this.idsCtx = ctx;
  }

  public String getServiceName()
    throws IdMException
  {
    return "updateUserRealnameInfo";
  }

  public void process(IAPIRequest request, IAPIResponse response)
    throws IdMException
  {
    String userName = request.getParameter("userName", "");
    int userId = request.getParameterAsInt("userId", 0);
    String certificateName = request.getParameter("certificateName", "");
    String certificateNum = request.getParameter("certificateNum", "");
    // Certificate and authentication types default to "idcard" and the source defaults to "IDS".
    // Only the "idcard" certificate type validates certificateNum and stores it as the credit ID.
    String certificateType = request.getParameter("certificateType", "idcard");
    String authenticateType = request.getParameter("authenticateType", "idcard");
    String authenticateFrom = request.getParameter("authenticateFrom", "IDS");
    String otherInfos = request.getParameter("otherInfos", "");
    String realnameStatus = request.getParameter("realnameStatus", "");
    String userSSN = request.getParameter("userSSN", "");

    if (LOG.isDebugEnabled()) {
      LOG.debug("apiRequest :" + request.outputInfos());
    }

    User user = null;
    // An id of 0 means no id was given. The name-and-source lookup also runs when the id matches
    // no user.
    if (userId != 0)
      user = this.idsCtx.getUserManager().findById(userId);
    if (user == null) {
      String sourceName = request.getParameter("sourceName", null);
      user = this.idsCtx.getUserManager().findByName(userName, sourceName);
    }
    // Neither lookup found a user, so the call fails with code -14 before any permission check.
    if (user == null) {
      LOG.error("user is null by userId [" + userId + "]" + " or userName [" + userName + "]" + ".");
      throw new IdMException(-14, "用户不存在");
    }

    // Field metadata is resolved so that write permission can be checked per field for the calling
    // app.
    CustomField realNameStatusField = this.idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "realNameStatus");

    CustomField creditIDField = this.idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "creditID");
    CustomField userSSNField = this.idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "userSSN");

    CoApp app = this.idsCtx.getCoAppManager().findCoAppByName(request.getCoAppName());
    boolean hasPermit = this.idsCtx.getUserGatewayManager().hasPermit(app, CustomFieldOperationType.OPERATION_TYPE_API_WRITE, realNameStatusField);

    boolean hasPermitToCreditID = this.idsCtx.getUserGatewayManager().hasPermit(app, CustomFieldOperationType.OPERATION_TYPE_API_WRITE, creditIDField);

    boolean hasPermitToUserSSNStr = this.idsCtx.getUserGatewayManager().hasPermit(app, CustomFieldOperationType.OPERATION_TYPE_API_WRITE, userSSNField);

    // Write access to the status field is always required. Credit-ID and SSN access matter only
    // when that value is supplied: an app without credit-ID access still passes with an empty
    // certificateNum, but fails with code -4 once one is sent.
    if ((!hasPermit) || ((!hasPermitToCreditID) && (!StringHelper.isEmpty(certificateNum))) || ((!hasPermitToUserSSNStr) && (!StringHelper.isEmpty(userSSN))))
    {
      throw new IdMException(-4, "对实名状态或实名信息没有写权限");
    }

    ValidateItems items = new ValidateItems();
    items.addItem(new ValidateItem("validator_trueName", "certificateName", "证件真名", certificateName));

    // Extra context for the second-pass real-name validator, which receives the name together with
    // the other certificate details.
    Map extracts = new HashMap();
    extracts.put("certificateName", certificateName);
    extracts.put("certificateNum", certificateNum);
    extracts.put("userSSN", userSSN);
    extracts.put("certificateType", certificateType);
    extracts.put("authenticateType", authenticateType);
    extracts.put("otherInfos", otherInfos);
    try
    {
      ICustomFieldService customFieldService = this.idsCtx.getServiceContext().getCustomFieldService();
      CustomField tempCustomField;
      // The credit-ID rule is added only for "idcard" certificates. The SSN rule is added for
      // every request, and the target user is passed along with it.
      if (certificateType.equals("idcard")) {
        tempCustomField = this.idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "creditID");

        customFieldService.addValidateItemByMetaData(items, tempCustomField, certificateNum, user);
      }
      tempCustomField = this.idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "userSSN");

      customFieldService.addValidateItemByMetaData(items, tempCustomField, userSSN, user);
    } catch (IdMException e) {
      LOG.error("failed to validate creditID [" + certificateNum + "]" + ", userName [" + userName + "]" + ".", e);
      throw e;
    }

    ActionMessages messages = this.idsCtx.getServiceContext().getValidateService().validate(items);
    ActionMessages extraMessages;
    String validateMsg = "";
    int code = 0;
    // First-pass errors end the call with code -117 and the joined messages as the description,
    // before the user is touched.
    if ((messages != null) && (!messages.isEmpty())) {
      validateMsg = messages.getMessageString();
      response.setCode(-117);
      response.setDescription(validateMsg);
      if (LOG.isDebugEnabled()) {
        LOG.debug("return [" + validateMsg + "], apiResponse [" + response + "]");
      }
      return;
    }

    ValidateItems itemsExt = new ValidateItems();
    // This pass runs only when the field checks pass, and its errors also return -117.
    itemsExt.addItem(new ValidateItem("validator_realname", "certificateName", "证件真名", certificateName, null, null, "", "", null, false, extracts));

    extraMessages = this.idsCtx.getServiceContext().getValidateService().validate(itemsExt);
    if ((extraMessages != null) && (!extraMessages.isEmpty())) {
      response.setCode(-117);
      response.setDescription(extraMessages.getMessageString());
      if (LOG.isDebugEnabled()) {
        LOG.debug("return [" + validateMsg + "], apiResponse [" + response + "]");
      }
      return;
    }
    // Each value is written only when non-empty, so omitted parameters keep the user's stored
    // values. The credit ID is stored only for "idcard" certificates.
    if (!StringHelper.isEmpty(realnameStatus)) {
      user.setRealNameStatus(realnameStatus);
    }

    if (!StringHelper.isEmpty(userSSN)) {
      user.setUserSSN(userSSN);
    }

    if (!StringHelper.isEmpty(certificateName)) {
      user.setTrueName(certificateName);
    }

    if (("idcard".equals(certificateType)) && (!StringHelper.isEmpty(certificateNum))) {
      user.setCreditID(certificateNum);
    }

    // Persists the updated user with the request context and calling app name, before the
    // authentication record below is saved.
    this.idsCtx.getServiceContext().getUserService().updateUserAndFilter(user, request.getAPIRequestContext(), request.getCoAppName());

    Map param = new HashMap();
    // The name and source come from the stored user, not the request, so a lookup by id still
    // records the user's actual name and source.
    param.put("userName", user.getUserName());
    param.put("sourceName", user.getSourceName());
    param.put("certificateName", certificateName);
    param.put("certificateNum", certificateNum);
    param.put("certificateType", certificateType);
    param.put("authenticateFrom", authenticateFrom);

    this.idsCtx.getServiceContext().getRealNameAuthenticationService().saveRealNameInfo(param, 0);
    // code is still 0 here, which marks success.
    response.setCode(code);
    response.setDescription("操作成功");

    if (LOG.isDebugEnabled())
      LOG.debug("return [" + validateMsg + "], apiResponse [" + response + "]");
  }
}
