/*
 * Replaces a user's group memberships through the remote API. Two "~~"-separated lists, the groups
 * before and the groups after, are split into arrays and every named group is checked to exist.
 * Then the user is checked by name. Last, the user service's changeGroupsForUser gets both arrays,
 * operator "admin", the client address read from the request with the configured
 * original-client-IP header, and the label "Remote API". Each failed check returns a -14 error XML
 * before anything is changed.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ChangeGroupsForUserAction extends GenericAction {
    private static final Logger LOG = Logger
            .getLogger(ChangeGroupsForUserAction.class);
    private static final String SERVICE_NAME = "changeGroupsForUser";
    private static final String SERVICE_VERSION = "1.0";
    private static final String SERVICE_SCHEMA = "";
    
    public String doService(HttpServletRequest request) throws IdMException {
        int responseCode = 0;
        String userName = this.getParameter(request, "userName");
        String beforeGroupNamesString = this.getParameter(request, "beforeGroupNames");
        String currentGroupNamesString = this.getParameter(request, "currentGroupNames");
        
        if(LOG.isDebugEnabled()){
        	LOG.debug("change group for user,userName=[" + userName + 
        			"],beforeGroupNamesString=[" + beforeGroupNamesString+ 
        			"] ,currentGroupNamesString=[" +currentGroupNamesString+ "]!");
        }
        
        // For example "g1~~g2" yields the two names g1 and g2.
        String[] beforeGroupNames = StringHelper.split(beforeGroupNamesString, "~~");
        String[] currentGroupNames = StringHelper.split(currentGroupNamesString, "~~");
        
        //对传入的参数机构进行检测，机构是否存在
        String result = checkGroupIsExist(beforeGroupNames, currentGroupNames);
        if(result != null){
        	return result;
        }
        
        // The user is found through the UI service by name alone, with no source name, unlike the
        // other user actions here.
        User user = idmServer.getModelService().getUIService().findUserByName(userName);
		if(user == null ){
			LOG.warn( "the user[" +userName+"]is not exist!");
			return super.getErrorResponseXML(-14, "用户:[" +userName+"]不存在！",ChangeGroupsForUserAction.class);
		}
		
		idmServer.getModelService().getServiceContext().getUserService().changeGroupsForUser
        (userName, beforeGroupNames, currentGroupNames, 
        		null, "admin", 
        		RequestUtil.getRemoteAddr(request,
        						idmServer.getOriginalClientIPHttpHeaderToken()),
									"Remote API");
	
		String responseDesc = "success to change group for user [" + userName + "].";
        LOG.info(responseDesc);
        return getSimpleResponseXML(responseCode, responseDesc);
    }

	/**
	 * Returns the -14 error XML for the first name from either list that findGroupById does not
	 * resolve, or null when all resolve. A null array is skipped. Each array is turned into a Set
	 * first, so a name repeated within one list is looked up once. Before-names are checked ahead
	 * of current-names.
	 */
	private String checkGroupIsExist(String[] beforeGroupNames,
			String[] currentGroupNames) throws IdMException {
		
		if(beforeGroupNames != null){
			Set beforeGroupNamesSet = StringHelper.StringArrayToSet(beforeGroupNames);
			for(Iterator it = beforeGroupNamesSet.iterator();it.hasNext();){
				String groupName = (String)it.next();
				
				Group group = idmServer.getModelService().getServiceContext().getGroupService()
	        			.findGroupById(groupName);
				if(group != null){
					continue;
				}
				return super.getErrorResponseXML(-14, "机构:"+ groupName+"不存在!",ChangeGroupsForUserAction.class);
			}
		}
		
		if(currentGroupNames != null){
			Set CurrentGroupNamesSet = StringHelper.StringArrayToSet(currentGroupNames);
			for(Iterator it = CurrentGroupNamesSet.iterator();it.hasNext();){
				String groupName = (String)it.next();
				
				Group group = idmServer.getModelService().getServiceContext().getGroupService()
	        			.findGroupById(groupName);
				if(group != null){
					continue;
				}
				return super.getErrorResponseXML(-14, "机构:"+ groupName+"不存在!",ChangeGroupsForUserAction.class);
			}
		}
		
		return null;
	}

	@Override
	protected String getSequenceId() {
		 return SERVICE_SCHEMA;
	}

	@Override
	protected String getServiceSchema() {
		return SERVICE_SCHEMA;
	}

	@Override
	public String getServiceType() {
		return SERVICE_NAME;
	}

	@Override
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}

}
