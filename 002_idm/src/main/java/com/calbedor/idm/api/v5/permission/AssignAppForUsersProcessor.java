/*
 * Makes each listed user's set of accessible collaborative apps match exactly the comma-separated
 * app list. It first checks the input and confirms that every named app exists. Then, for each
 * user, it revokes held apps that are not in the list and grants the listed apps the user lacks.
 * Changes go through the authority scope service with the operator label "Remote API" and the
 * request context. Success is reported as code 0 with a description that echoes the raw
 * parameters.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.access.IAuthorityScopeService;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import org.apache.log4j.Logger;

public class AssignAppForUsersProcessor implements IAPIProcessor
{
    private IDSContext idsCtx;

    private static final Logger LOG = Logger.getLogger(AssignAppForUsersProcessor.class);
	private static final String NAME = "assignAppsForUsers";

    public AssignAppForUsersProcessor(IDSContext idsCtx)
    {
        this.idsCtx = idsCtx;
    }

	/**
	 *  Param][]
	 * sourceName 来源
	 * userNames 用户名
	 * coAppNames 要分配的应用名
	 *  Response][]
	 * code 响应码
	 * description 描述
	 */
    @Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException
    {

		String sourceName = apiRequest.getParameter("sourceName", "ids_internal");
		String userNamesAsString = apiRequest.getParameter("userNames", null);
		String coAppNamesAsString = apiRequest.getParameter("coAppNames", null);

		// An explicitly empty sourceName falls back to the same default as a missing one.
		if (StringHelper.isEmpty(sourceName))
        {
			sourceName = "ids_internal";
		}
		IAuthorityScopeService coAppService = idsCtx.getAccessCtrl().getAuthorityScopeService();

		if (LOG.isDebugEnabled())
        {
			LOG.debug(new StringBuilder().append("AssignAppsForUsersAction,")
                    .append("sourceName=[").append(sourceName).append("],")
                    .append("userNames=[").append(userNamesAsString).append("],")
                    .append("coAppNames=[").append(coAppNamesAsString).append("]!").toString());
		}
		String[] userNames = StringHelper.split(userNamesAsString, ",");
		String[] coAppNames = StringHelper.split(coAppNamesAsString, ",");
		// Both lists are checked before any access is changed, so an empty list fails with -14
		// without touching any user.
		if (StringHelper.isStringArrayEmpty(userNames))
        {
            throw new IdMException(-14, "要分配应用访问权限用户名为空 ！");
		}
		if (StringHelper.isStringArrayEmpty(coAppNames))
        {
            throw new IdMException(-14, "要分配的应用名为空 ！");
		}
		// Every app name is resolved up front, so one unknown name aborts the whole call before
		// any user's access is reduced or enlarged.
		for (String coAppName : coAppNames)
        {
			// 应用不存在
			if (idsCtx.getUIService().findCoAppByName(coAppName) == null)
            {
				LOG.error(new StringBuilder().append("the coApp[").append(coAppName).append("]").append("is not exsit!").toString());
				throw new IdMException(-14, "协作应用[" + coAppName + "]不存在 ！");
			}
		}
		for (String userName : userNames)
        {
			List coApps = this.idsCtx.getAccessCtrl().getUserAccessedCoApps(userName, sourceName, true);
			// The wanted list is rebuilt for each user because the loop below removes entries from
			// it; the names left after the loop are the apps this user still lacks. Example: the
			// user holds A and B and coAppNames is "B,C", so A is reduced, B is dropped from the
			// list as already held, and C is enlarged.
			List<String> appNames = StringHelper.StringArrayToList(coAppNames);
			for (int j = 0; j < coApps.size(); j++)
            {
				CoApp assignedCoApp = (CoApp) coApps.get(j);
				String appName = assignedCoApp.getCoAppName();
				if (!appNames.contains(appName))
                {
					coAppService.reduceUserAccess(userName, sourceName, assignedCoApp.getCoAppId(), "Remote API", apiRequest.getAPIRequestContext());
				}
                else
                {
					appNames.remove(appName);
				}
			}
            for (String coAppName : appNames)
            {
				CoApp coApp = idsCtx.getUIService().findCoAppByName(coAppName);
				// 应用不存在
				if (coApp == null)
                {
					LOG.error(new StringBuilder().append("the coApp[").append(coAppName).append("]").append("is not exsit!").toString());
					throw new IdMException(-14, "协作应用[" + coAppName + "]不存在 ！");
				}
				coAppService.enlargeUserAccess(userName, sourceName, coApp.getCoAppId(), "Remote API", apiRequest.getAPIRequestContext());
			}
		}

        //   成功
		int code = 0;
		// Echoes the raw comma-separated parameters rather than the split arrays.
		String description = "为用户users:" + userNamesAsString + "授权应用apps:" + coAppNamesAsString + "的访问权限成功！";
		if (LOG.isDebugEnabled())
        {
			LOG.debug(description.toString());
		}
		apiResponse.setCode(code);
		apiResponse.setDescription(description.toString());
		return;
    }

    @Override
    public String getServiceName() throws IdMException
    {
        return NAME;
    }
}
