/*
 * Handles the listManageableCoApps call. It reads the user name, password, user source and isAuth
 * flag, and optionally authenticates the user through the login controller. It then loads that
 * user from the given source and returns the co-apps the user controls under the coApps property,
 * with code 0.
 */
package com.calbedor.idm.api.v5.coapp;

import org.apache.log4j.Logger;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListManageableCoAppsProcessor
  implements IAPIProcessor
{
  private static final Logger LOG = Logger.getLogger(ListManageableCoAppsProcessor.class);

  private static final String NAME = "listManageableCoApps";
  private IDSContext idsCtx;

  public ListManageableCoAppsProcessor(IDSContext idsCtx)
  {
    this.idsCtx = idsCtx;
  }

  public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
    throws IdMException
  {
    String userName = apiRequest.getParameter("userName", "");
    String password = apiRequest.getParameter("password", "");
    // Without a sourceName parameter, the user is authenticated and looked up in the ids_internal
    // source.
    String sourceName = apiRequest.getParameter("sourceName", "ids_internal");
    String isAuth = apiRequest.getParameter("isAuth", "Y");
    if (LOG.isDebugEnabled()) {
      LOG.debug("login user userName = [" + userName + "]," + "sourceName = [" + sourceName + "]");
    }

    if (StringHelper.isEmpty(userName))
    {
      LOG.warn("login user userName is empty , so to build error apiResponse !");
      throw new IdMException(-6, "参数错误，用户名[" + userName + "]不允许为空" + "!");
    }

    // Authentication runs only when isAuth equals Y ignoring case; since the default is Y, it runs
    // unless the caller sends another value, and for example N goes straight to the user lookup.
    if (isNeedAuth(isAuth)) {
      try {
        IAuthnRequest authRequest = new SimpleAuthnRequest("userName", userName, password, sourceName, apiRequest.getCoAppName(), apiRequest.getClientIP(), "");
        this.idsCtx.getLoginController().authenticate(authRequest);
      } catch (IdMException e) {
        throw new IdMException(-8, "用户:[" + userName + "]" + "认证失败！");
      }
    }
    

    User operatorUser = this.idsCtx.getServiceContext().getUserService().findByName(userName, sourceName);
    if (operatorUser == null) {
      LOG.warn("login user is not exist , so to build error apiResponse !");
      throw new IdMException(-14, "用户[" + userName + "]不存在" + "!");
    }
    List<CoApp> coApps = this.idsCtx.getServiceContext().getCoAppService().listCoAppsUnderControl(operatorUser);
    apiResponse.setCode(0);
    apiResponse.setDescription("查询已成功！");
    Map<String, Object> properties = new HashMap<>();
    properties.put("coApps", coApps);
    apiResponse.setProperties(properties);
  }

  /**
   * Returns true only for Y or y; a null argument gives false because equalsIgnoreCase accepts
   * null.
   */
  private boolean isNeedAuth(String isAuth) {
    return "Y".equalsIgnoreCase(isAuth);
  }

  public String getServiceName() throws IdMException
  {
    return "listManageableCoApps";
  }
}
