/*
 * Looks up one user by numeric id and returns that user together with the custom attributes the
 * calling application may read through the API, plus the user's group ids as a string. The first
 * match of an equality filter on userId is used, and no match is an error.
 */
package com.calbedor.idm.api.v5.user;

import org.apache.log4j.Logger;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryUserByIdProcessor
  implements IAPIProcessor
{
  private static final Logger LOG = Logger.getLogger(QueryUserByIdProcessor.class);
  private IDSContext idsCtx;
  private static final String NAME = "findUserByUserId";

  public QueryUserByIdProcessor(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException
  {
    // A missing userId parameter becomes 0, which is then searched for like any other id.
    int userId = apiRequest.getParameterAsInt("userId", 0);
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder().append("manager query user information,userId=[").append(userId).append("]!").toString());
    }
    SearchFilter sf = new SearchFilter();
    sf.addEqCondition("userId", Integer.valueOf(userId));
    List users = this.idsCtx.getServiceContext().getUserService().findByFilter(sf);
    // Both a null and an empty result end the call with code -9999 and an empty message.
    if ((users == null) || (users.size() <= 0)) {
      LOG.warn(new StringBuilder().append("not find user by userId:[").append(userId).append("]!").toString());
      throw new IdMException(-9999, "");
    }
    User user = (User)users.get(0);
    String groupIdsStr = this.idsCtx.getServiceContext().getGroupService().getGroupIdsAsString(user);
    // The calling application comes from the request's coAppName and determines which attributes
    // are listed for API read access.
    CoApp coApp = this.idsCtx.getCoAppManager().findCoAppByName(apiRequest.getCoAppName());
    

    List<CustomField> allowedAttributeList = this.idsCtx.getUserGatewayManager().listAllAllowed(coApp, CustomFieldOperationType.OPERATION_TYPE_API_READ, true,true);

    Map userAllowedReadAttr = new HashMap();
    // The user is the key of a one-entry map whose value is the readable attribute list, so the
    // user property carries both together.
    userAllowedReadAttr.put(user, allowedAttributeList);
    Map properties = new HashMap();
    properties.put("user", userAllowedReadAttr);
    properties.put("groupIdsStr", groupIdsStr);
    apiResponse.setProperties(properties);
  }

  public String getServiceName() throws IdMException {
    return "findUserByUserId";
  }
}
