/*
 * Removes the mapping between a user and the calling application named in the request. It checks,
 * in order, that userName is present and that the application exists, then deletes the mapping by
 * user name and application id. Each failure throws an IdMException with a localized message.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class RemoveUserAccountProcessor
  implements IAPIProcessor
{
  private IDSContext idsCtx;
  private static final Logger LOG = Logger.getLogger(RemoveUserAccountProcessor.class);
  private static final String NAME = "removeUserAccount";

  public RemoveUserAccountProcessor(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException
  {
    String coAppName = apiRequest.getCoAppName();

    String userName = apiRequest.getParameter("userName", null);
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder().append("user [").append(userName).append("] from coapp [").append(coAppName).append("] remove coUserName.").toString());
    }

    // An empty userName gives -6 before the application is looked up.
    if (StringHelper.isEmpty(userName)) {
      throw new IdMException(-6, this.idsCtx.getMessage("trsids.usermapping.tip_username_is_null", new Object[] { userName }));
    }

    // The application is the caller named in the request, not a parameter, so a caller can only
    // remove mappings to itself.
    CoApp coApp = this.idsCtx.getCoAppManager().findCoAppByName(coAppName);
    if (coApp == null) {
      throw new IdMException(-14, this.idsCtx.getMessage("trsids.login.coapp_not_exist"));
    }

    // A false return from delete is reported with -14, the same code as an unknown application,
    // but with its own message naming the user and application.
    boolean deleteOK = this.idsCtx.getModuleServer().getContext().getUserMappingManager().delete(userName, coApp.getCoAppId());
    if (!deleteOK) {
      throw new IdMException(-14, this.idsCtx.getMessage("trsids.usermapping.tip_remove_user_account_fail", new Object[] { userName, coAppName }));
    }

    apiResponse.setCode(0);
    apiResponse.setDescription(this.idsCtx.getMessage("trsids.usermapping.tip_remove_user_account_success", new Object[] { userName, coAppName }));
  }

  public String getServiceName() throws IdMException
  {
    return "removeUserAccount";
  }
}
