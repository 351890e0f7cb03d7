/*
 * Answers a user-synchronization request for a deleted user, looking the user up by name, source
 * and calling app. Because the user may no longer be found, it returns either the full user info
 * or a three-entry identification array, with code 1 in both cases.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.usersource.bo.IUser;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SyncDelUserProcessor
  implements IAPIProcessor
{
  private IDSContext idsCtx;
  private static final Logger LOG = Logger.getLogger(SyncDelUserProcessor.class);
  private static final String NAME = "syncDelUserV5";

  public SyncDelUserProcessor(IDSContext ctx)
  {
    this.idsCtx = ctx;
  }

  public void process(IAPIRequest request, IAPIResponse response)
    throws IdMException
  {
    String coAppName = request.getCoAppName();
    String userName = request.getParameter("userName", null);
    String sourceName = request.getParameter("sourceName", null);
    String[] responseData = null;

    if (LOG.isDebugEnabled()) {
      LOG.debug("server process getDelUser() request, coAppName=" + coAppName + ", userName = " + userName);
    }

    IUser user = this.idsCtx.getSynchronizationManager().getUser(userName, coAppName, sourceName);
    // A found user gets the same info array that the add and update processors return.
    if (user != null) {
      responseData = ProcessorHelper.buildUserInfo(user, coAppName, this.idsCtx);

      LOG.info("responseData = " + responseData);
    } else {
      // Fallback keys are the app name, then the prefixed name and source. For app "portal", user
      // "bob" and no sourceName this gives ["portal", "userName:bob", "sourceName:null"], because
      // string concatenation turns null into "null".
      ArrayList modifyUserInfos = new ArrayList();
      modifyUserInfos.add(coAppName);
      modifyUserInfos.add("userName:" + userName);
      modifyUserInfos.add("sourceName:" + sourceName);
      responseData = (String[])modifyUserInfos.toArray(new String[modifyUserInfos.size()]);

      LOG.info("responseData = " + responseData);
    }
    response.setCode(1);
    response.setDataKeys(responseData);
  }

  public String getServiceName() throws IdMException
  {
    return "syncDelUserV5";
  }
}
