/*
 * Routes a user-management request to another API processor chosen by the manageServiceTag
 * parameter. It passes the same request and response, so the target processor writes the result.
 * The add, remove and update tags map to the admin add, delete and edit services, and any other
 * tag, including a missing one, fails.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

public class UserManagerServiceProcessor
  implements IAPIProcessor
{
  private static final Logger LOG = Logger.getLogger(UserManagerServiceProcessor.class);
  private IDSContext idsCtx;
  private static final String NAME = "userManageService";
  /**
   * These constants hold the same literals that process compares against.
   */
  private static final String MANAGESERVICE_TAG_ADD = "managerAddUser";
  private static final String MANAGESERVICE_TAG_UPDATE = "managerUpdateUser";
  private static final String MANAGESERVICE_TAG_REMOVE = "managerRemoveUser";

  public UserManagerServiceProcessor(IDSContext ctx)
  {
    this.idsCtx = ctx;
  }

  public String getServiceName()
    throws IdMException
  {
    return "userManageService";
  }

  public void process(IAPIRequest request, IAPIResponse response)
    throws IdMException
  {
    String serviceTag = request.getParameter("manageServiceTag", "");
    LOG.info("manageServiceTag=[" + serviceTag + "]");
    if ("managerAddUser".equals(serviceTag)) {
      this.idsCtx.getApiServer().process("addUserByAdmin", request, response);
    }
    else if ("managerRemoveUser".equals(serviceTag)) {
      this.idsCtx.getApiServer().process("delUserByAdmin", request, response);
    }
    else if ("managerUpdateUser".equals(serviceTag)) {
      this.idsCtx.getApiServer().process("editUserByAdmin", request, response);
    }
    else
    {
      LOG.error("not found the match manageServiceTag!the manageServiceTag=[" + serviceTag + "]");
      // A missing tag defaults to the empty string and ends up here, giving code -6 with the tag
      // echoed in the message.
      throw new IdMException(-6, "参数[" + serviceTag + "]不正确！");
    }
  }
}
