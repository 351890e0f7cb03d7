/*
 * Answers a user-synchronization request for an added user. It reads the userName and sourceName
 * parameters and the calling app's name, then fetches that user through the synchronization
 * manager. It returns the user info built by ProcessorHelper as the response data keys, with code
 * 1.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.usersource.bo.IUser;

import org.apache.log4j.Logger;

public class SyncAddUserProcessor
  implements IAPIProcessor
{
  private IDSContext idsCtx;
  private static final Logger LOG = Logger.getLogger(SyncAddUserProcessor.class);
  private static final String NAME = "syncAddUserV5";

  public SyncAddUserProcessor(IDSContext ctx)
  {
    this.idsCtx = ctx;
  }

  public void process(IAPIRequest request, IAPIResponse response) throws IdMException
  {
    String userName = request.getParameter("userName", null);
    String sourceName = request.getParameter("sourceName", null);
    String coAppName = request.getCoAppName();
    if (LOG.isDebugEnabled()) {
      LOG.debug("server process getNewUser() request, coAppName=" + coAppName + ", userName = " + userName + ", sourceName = " + sourceName);
    }

    // Missing parameters come back as null, so the lookup may get a null name or source. The user
    // it returns goes straight to buildUserInfo, while the delete processor tests for a null user
    // first.
    IUser user = this.idsCtx.getSynchronizationManager().getUser(userName, coAppName, sourceName);

    String[] responseData = ProcessorHelper.buildUserInfo(user, coAppName, this.idsCtx);

    response.setCode(1);
    response.setDataKeys(responseData);
  }

  public String getServiceName() throws IdMException
  {
    return "syncAddUserV5";
  }
}
