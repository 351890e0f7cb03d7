/*
 * Links a user to groups, applications and a domain, as configured in the "mappingProperties"
 * settings of the app's user template. Group and app settings are comma-separated lists. Each
 * entry is looked up by name, then by display name or numeric id, and assignment errors are logged
 * so one bad entry does not stop the rest. The idsCtx set by start is used for every lookup, so
 * start must run before buildUserRelationship.
 */
package com.calbedor.idm.model.service.user;

import com.calbedor.dev4.jdk16.utils.NumberUtil;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserTemplate;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 做和组、应用相关的关联关系构建。
 */
public class UserMappingHandler implements IUserMappingHandler,IContextModule  {

	/**
	 * Set only in start and null until then, so buildUserRelationship depends on start having run.
	 */
	private IDSContext idsCtx;
	private static Logger logger = Logger.getLogger(UserMappingHandler.class);
	/**
	 * @see com.calbedor.idm.model.IContextModule#start(com.calbedor.idm.model.IDSContext)
	 */
	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		// 处理上下文
		this.idsCtx = idsCtx;
	}

	/**
	 * @see com.calbedor.idm.model.IContextModule#getConsoleName()
	 */
	@Override
	public String getConsoleName() {
		return null;
	}

	/**
	 * @see com.calbedor.idm.model.IContextModule#stop()
	 */
	@Override
	public void stop() {
	}

	/**
	 * @see com.calbedor.idm.model.service.user.IUserMappingHandler#buildUserRelationship(com.calbedor.idm.data.bo.User, com.calbedor.idm.data.bo.CoApp)
	 */
	@Override
	public void buildUserRelationship(User user, CoApp coApp) throws IdMException {
		// A null app means there is no template to read, so nothing is linked. The user null check
		// comes only after the template has been read.
		if (coApp == null) {
			logger.warn("coApp [" + coApp + "] is null , cannot buildRelationship for user [" + user + "]");
			return;
		}
		UserTemplate userTemplate = coApp.getUserTemplate();
		if (userTemplate == null || user == null) {
			logger.warn("userTemplate [" + userTemplate + "] in coApp [" + coApp + "] is null, cannot buildRelationship for user [" + user + "]");
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("userTemplate [" + userTemplate + "], user [" + user + "], app [" + coApp + "].");
		}
		// Example: "admins,Sales Team" is split into two names, and each is tried by group name
		// and then by display name. Names that match neither are skipped without a log entry.
		String groupNames = userTemplate.getSettingValue("mappingProperties", "userGroupName");
		if (!StringHelper.isEmpty(groupNames)) {
			String[] groupNameArr = StringHelper.split(groupNames, ",");
			for (String groupName : groupNameArr) {
				Group group = this.idsCtx.getGroupManager().findGroupByName(groupName);
				if (group == null) {
					group = this.idsCtx.getGroupManager().findGroupByGroupDisplayName(groupName);
				}
				if (group != null) {
					// A failure for one group is logged and the loop continues with the next
					// group.
					try {
						// 赋予组
						this.idsCtx.getServiceContext().getUserService()
								.assignUserToGroup(user, group, null, "SYSTEM", user.getSourceName());
					} catch (Throwable e) {
						logger.warn("error to assignUser [" + user + "] to groups [" + groupNames + "].", e);
					}
				}
			}
		}

		String coAppIds = userTemplate.getSettingValue("mappingProperties", "userCoAppId");
		if (!StringHelper.isEmpty(coAppIds)) {
			String[] coAppIdArr = StringHelper.split(coAppIds, ",");
			for (String coAppId : coAppIdArr) {
				// Each entry is tried as an app name first, then parsed as a numeric id. For
				// example, "12" fails findCoAppByName and then goes to findCoAppById(12).
				CoApp app = this.idsCtx.getCoAppManager().findCoAppByName(coAppId);
				// 根据名字，根据ID
				if (app == null) {
					app = this.idsCtx.getCoAppManager().findCoAppById(NumberUtil.parseInt(coAppId));
				}
				if (app != null) {
					try {
						// 赋予应用
						this.idsCtx.getAccessCtrl().getAuthorityScopeService().enlargeUserAccess(user.getUserName(), user.getSourceName(),
								app.getCoAppId(), "SYSTEM", null);
					} catch (Throwable e) {
						// 暂时不抛出异常
						logger.warn("failed to enlarge user [" + user + "] access for app [" + app + "].", e);
					}
				}
			}
		}

		String domainName = userTemplate.getSettingValue("mappingProperties", "userDomain");
		if (!StringHelper.isEmpty(domainName)) {
			// 根据属性判断如何增加用户域信息
			Domain domain = this.idsCtx.getServiceContext().getDomainService().getDomain(user);
			// A user with no domain or only the default domain is assigned domainName directly.
			// Otherwise the named domain is looked up and passed to confirm together with the
			// user.
			if (domain == null || domain.isDefaultDomain()) {
				this.idsCtx.getServiceContext().getDomainService().assign(user, domainName);
			} else {
				Domain needAssignDomain = this.idsCtx.getServiceContext().getDomainService().find(domainName);

				this.idsCtx.getServiceContext().getDomainService().confirm(user, needAssignDomain);
			}
		}

		// The summary string is built only when debug logging is on, so normal runs skip the
		// concatenation.
		if (logger.isDebugEnabled()) {
			StringBuilder logMsg = new StringBuilder();
			logMsg.append("user [").append(user).append("], coApp [").append(coApp).append("], userTemplate [").append(userTemplate)
					.append("] ,groupNames [").append(groupNames).append("], coAppIds [").append(coAppIds).append("], domainName [").append(domainName)
					.append("].");
			logger.debug(logMsg.toString());
		}
	}
}
