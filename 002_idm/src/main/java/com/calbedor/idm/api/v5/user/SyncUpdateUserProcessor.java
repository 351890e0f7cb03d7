/*
 * Answers a user-synchronization request for an updated user. It reads userName and sourceName,
 * fetches the current user record for the calling app through the synchronization manager, and
 * returns ProcessorHelper's user info as data keys with code 1.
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

public class SyncUpdateUserProcessor
  implements IAPIProcessor
{
  private IDSContext idsCtx;
  private static final Logger LOG = Logger.getLogger(SyncUpdateUserProcessor.class);
  private static final String NAME = "syncUpdateUserV5";

  public SyncUpdateUserProcessor(IDSContext ctx)
  {
    this.idsCtx = ctx;
  }

  public void process(IAPIRequest request, IAPIResponse response) throws IdMException
  {
    String coAppName = request.getCoAppName();
    String userName = request.getParameter("userName", null);
    String sourceName = request.getParameter("sourceName", null);

    if (LOG.isDebugEnabled()) {
      LOG.debug("server process getUpdUser() request, coAppName=" + coAppName + ", userName = " + userName);
    }
    // The flow matches the add processor and only the service name and debug text differ. A change
    // to the info format in ProcessorHelper therefore changes all three sync responses alike.
    IUser user = this.idsCtx.getSynchronizationManager().getUser(userName, coAppName, sourceName);
    String[] responseData = ProcessorHelper.buildUserInfo(user, coAppName, this.idsCtx);

    response.setCode(1);
    response.setDataKeys(responseData);
  }

  public String getServiceName() throws IdMException
  {
    return "syncUpdateUserV5";
  }
}
