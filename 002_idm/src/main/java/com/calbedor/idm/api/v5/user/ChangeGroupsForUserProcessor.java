/*
 * Handles the remote call that moves a user from one set of groups to another. process reads
 * userName and two "~~"-separated group name lists, then looks the user up under the
 * "ids_internal" source. It then has checkGroupIsExist confirm that every named group exists, and
 * only after that hands both arrays to the user service's changeGroupsForUser, passing "admin" as
 * the operator along with the client IP. A missing user or group stops the request with
 * IdMException code -14 before changeGroupsForUser is called, and code 0 is reported only after
 * that call returns.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 为用户重新分配所属组织
 */
public class ChangeGroupsForUserProcessor implements IAPIProcessor {
	
	private IDSContext idsCtx;
	
	private static final Logger LOG = Logger
			.getLogger(ChangeGroupsForUserProcessor.class);
	private static final String NAME = "changeGroupsForUser";
	
	public ChangeGroupsForUserProcessor(IDSContext ctx){
		this.idsCtx = ctx;
		
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.api.v5.IAPIProcessor#process(com.calbedor.idm.api.v5.IAPIRequest, com.calbedor.idm.api.v5.IAPIResponse)
	 */
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String userName = apiRequest.getParameter("userName", null);
		String beforeGroupNamesString = apiRequest.getParameter("beforeGroupNames", null);
		String currentGroupNamesString = apiRequest.getParameter("currentGroupNames", null);
		
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder().append("change group for user,userName=[")
				.append(userName).append("],beforeGroupNamesString=[").append(beforeGroupNamesString)
				.append("] ,currentGroupNamesString=[").append(currentGroupNamesString).append("]!").toString());
		}
		
		// Both lists use "~~" as the separator. checkGroupIsExist skips an array that comes back
		// null.
		String[] beforeGroupNames = StringHelper.split(beforeGroupNamesString, "~~");
		String[] currentGroupNames = StringHelper.split(currentGroupNamesString, "~~");
		
		// The user must exist before any group is looked up, so an unknown user is reported even
		// when the group names are also wrong.
		User user = idsCtx.getServiceContext().getUserService().findByName(userName, "ids_internal");
		if(user == null){
			LOG.warn(new StringBuilder().append("the user[").append(userName)
					.append("]is not exist!").toString());
			throw new IdMException(-14,("用户:[" + userName + "]不存在！"));
		}
		
		//1.检查是否有组织存在
		checkGroupIsExist(beforeGroupNames, currentGroupNames);
		
		//2.为用户分配组织
		idsCtx.getServiceContext().getUserService().changeGroupsForUser(userName, beforeGroupNames, currentGroupNames,
				null, "admin", apiRequest.getClientIP(), "Remote API", apiRequest.getAPIRequestContext());
		//3.返回处理结果
		LOG.info(new StringBuilder().append("success to change group for user [").
				append(userName).append("].").toString());
		// Success is reached only if changeGroupsForUser returned without throwing.
		apiResponse.setCode(0);
		apiResponse.setDescription(("修改用户user [" + userName + "] 的组织成功."));
	}
	
	/**
	 * Each array is turned into a set, so a name repeated in one list is looked up once. Each name
	 * is passed as is to findGroupById, and the first name that returns null aborts with -14.
	 */
	private void checkGroupIsExist(String[] beforeGroupNames, String[] currentGroupNames) throws IdMException{
		Group group;
		String groupName;
		Set groupNamesSet;
		// rootName is used only as the label in the error message; it defaults to "机构" when the
		// config key is absent.
		String rootName = idsCtx.getGlobalConfigMgr().getConfigValue("sys.group.rootName", "机构");
		if(beforeGroupNames != null){
			groupNamesSet = StringHelper.StringArrayToSet(beforeGroupNames);
			for(Iterator it = groupNamesSet.iterator(); it.hasNext(); ){
				groupName = (String)it.next();
				group = idsCtx.getServiceContext().getGroupService().findGroupById(groupName);
				if(group == null){
					throw new IdMException(-14, rootName + ":" + groupName + "不存在!");
				}
			}
		}
		// The before list is checked first, so a missing group there is reported even when the
		// current list also has one.
		if(currentGroupNames != null){
			groupNamesSet = StringHelper.StringArrayToSet(currentGroupNames);
			for(Iterator it = groupNamesSet.iterator(); it.hasNext(); ){
				groupName = (String)it.next();
				group = idsCtx.getServiceContext().getGroupService().findGroupById(groupName);
				if(group == null){
					throw new IdMException(-14, rootName + ":" + groupName + "不存在!");
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.api.v5.IAPIProcessor#getServiceName()
	 */
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
