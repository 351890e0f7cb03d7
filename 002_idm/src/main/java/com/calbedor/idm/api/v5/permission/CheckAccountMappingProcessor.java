/*
 * Reports whether a third-party account, identified by an auth site name and a uid, is already
 * bound to a local user. It answers with non-error response codes: 14 when a mapping exists and 15
 * when it does not. An unknown site is an error with code -14.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.data.bo.UserMapping;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

public class CheckAccountMappingProcessor implements IAPIProcessor {

	private static final Logger logger = Logger.getLogger(CheckAccountMappingProcessor.class);
	private IDSContext idsCtx;
	private static final String NAME = "checkAccountMapping";

	public CheckAccountMappingProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String uid = apiRequest.getParameter("uid", "");
		String authSiteName = apiRequest.getParameter("authSite", "");
		apiRequest.getParameter("accessToken", "");
		apiRequest.getParameter("accessSecret", "");

		OpenAuthSite openAuthSite = this.idsCtx.getServiceContext().getOAuthSiteService().get(authSiteName);

		if (openAuthSite == null)
		{
			throw new IdMException(-14, "第三方站点[" + authSiteName + "]不存在");
		}

		// The local lookup key joins the site's stored name and the uid with a hyphen. For
		// example, site "siteA" and uid "1001" give "siteA-1001", and an empty uid still yields
		// "siteA-".
		String thirdUserNameInIds = openAuthSite.getName() + "-" + uid;
		if (logger.isDebugEnabled()) {
			logger.debug("third userName in ids is [" + thirdUserNameInIds + "]");
		}
		UserMapping userMapping = this.idsCtx.getServiceContext().getOAuthSiteService().getIdsUserMappings(thirdUserNameInIds);
		if (userMapping == null) {
			apiResponse.setCode(15);
			apiResponse.setDescription("账号[" + uid + "]未绑定用户");
		} else {
			apiResponse.setCode(14);
			apiResponse.setDescription("账号[" + uid + "]已绑定用户");
		}
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
