/*
 * Lists users changed within a time window, a page at a time, optionally limited to configured
 * groups and a VIP-login field. process validates the date and paging parameters and builds an HQL
 * condition from the window, a contact rule and the group config. It runs a paged search with
 * API-read field rights and stores the page and totals in the response properties. The constructor
 * looks up a JSON-building method of RemoteAPIAction once by reflection, and that method is used
 * only to render the result for debug logging.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.RemoteAPIAction;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.StringHelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ListUsersProcessor implements IAPIProcessor{
	private static final Logger LOG = Logger.getLogger(ListUsersProcessor.class);
	private IDSContext idsCtx;
	private RemoteAPIAction apiAction;
	private Method method;
	/**
	 * Holds 3 when the request/response/name form is found and 2 for the response/name form; it
	 * stays 0 when neither exists, which also leaves method null.
	 */
	private int paramAmount = 0;//buildRemoteAPIAsJSON方法的参数个数
	private static final String NAME = "listUsers";
	public ListUsersProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;

		/**通过反射查找RemoteAPIAction.class中的buildRemoteAPIAsJSON(APIRequest request, IAPIResponse response, String apiName)
		 * 1)如果存在此方法，method就是此方法。
		 * 2)如果不存在，再尝试查找buildRemoteAPIAsJSON(IAPIResponse response, String apiName)方法，
		 * 如果都找不到，method为null，打印调试信息时使用默认方式处理
		 * */
		apiAction = new RemoteAPIAction();
		apiAction.setContext(idsCtx);
		try {
			method = RemoteAPIAction.class.getDeclaredMethod("buildRemoteAPIAsJSON", new Class[]{APIRequest.class, IAPIResponse.class, String.class});
			if(method != null){
				method.setAccessible(true);
			}
			paramAmount = 3;
		} catch (Exception e) {
			LOG.warn("init buildRemoteAPIAsJSON method failed, try old version", e);
			try {
				method = RemoteAPIAction.class.getDeclaredMethod("buildRemoteAPIAsJSON", new Class[]{IAPIResponse.class, String.class});
				if(method != null){
					method.setAccessible(true);
				}
				paramAmount = 2;
			} catch (Exception e2) {
				LOG.warn("init buildRemoteAPIAsJSON method failed, use default style to log debug info.", e2);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void process(IAPIRequest request, IAPIResponse response)
			throws IdMException {
		String beginTimeStr = request.getParameter("startDT","-1");
		String endTimeStr = request.getParameter("endDT","-1");
		String maxResultStr = request.getParameter("maxPage","20");
		String pageNoStr = request.getParameter("curPage","0");
		long beginTime = DateUtil.stringToTimeMillis(beginTimeStr, "yyyy-MM-dd HH:mm:ss");
		long endTime = DateUtil.stringToTimeMillis(endTimeStr, "yyyy-MM-dd HH:mm:ss");
		int maxResult = StringHelper.parseInt(maxResultStr, 20);
		int pageNo = StringHelper.parseInt(pageNoStr, 0);

		// A -1 from any of the four parsed values is treated as invalid input and rejected with
		// code -6 before any query is built.
		if(beginTime==-1||endTime==-1||maxResult==-1||pageNo==-1){

			throw new IdMException(-6, "输入参数不正确！");
		}

		/***********************************************
		 * 分页处理;
		 ***********************************************/
		int startPos = pageNo * maxResult;

		// startPos, computed just above, is a row offset rather than a page: curPage 2 with
		// maxPage 20 gives 2 * 20 = 40, the first row of the third page.
		LOG.info("params (beginTimeStr,endTimeStr,maxResultStr,pageNoStr) = ("+beginTimeStr+","+endTimeStr+","+maxResultStr+","+pageNoStr+").");
		
		String groupNameAndVipAsStr = idsCtx.getGlobalConfigMgr()
				.getConfigValue("sys.api.listUser.default_group",
						"EveryOne#0");
		// The config is a semicolon-separated list of "groupName#vipValue" entries, and the
		// default "EveryOne#0" on its own means no group filter is added.
		String[] groupNameAndVips = StringHelper.splitAndTrim(groupNameAndVipAsStr, ";");
		//增加用户登录vip
		CustomField customField = this.idsCtx.getCustomFieldMetaDataManager()
				.findMetaDataByName(User.class, "IDSEXT_LOGINBYVIP");

		// The condition keeps users updated strictly between the two times who have a non-empty
		// email, or a non-empty mobile together with lastActivedTime above 0.
		HQL hql = new HQL();

		hql.append(" and lastUpdatedTime > ");
		hql.putAndAppend("lastUpdatedTime", beginTime);
		hql.append(" and ");
		hql.append(" lastUpdatedTime < ");
		hql.putAndAppend("lastUpdatedTime", endTime);
		hql.append(" and (");
		hql.append(" ( email is not null and email !='' )");
		hql.append(" or (");
		hql.append(" ( mobile is not null and mobile !='' )");
		hql.append(" and lastActivedTime > 0");
		hql.append(" ) )");
        
		// For any config other than the lone default, each entry becomes one alternative inside "
		// and ( ... )", and the alternatives are joined by " or ".
		if(!(groupNameAndVips.length==1&&groupNameAndVips[0].equals("EveryOne#0"))){
			hql.append(" and (");
        }
        for(int i = 0; i < groupNameAndVips.length; i++){
            String groupName = StringHelper.splitAndTrim(groupNameAndVips[i], "#")[0];
            String loginByVip = StringHelper.splitAndTrim(groupNameAndVips[i], "#")[1];
            // A configured name with no matching group aborts the whole listing with -14.
            Group group = this.idsCtx.getServiceContext().getGroupService().findGroupById(groupName);
            if (group == null) {
                LOG.info("find group by groupName = " + groupName + "is null!");
                throw new IdMException(-14, "groupName = [" + groupName + "]不存在！");
            }
            // When the VIP field exists and the entry's value is not "0", the alternative requires
            // that field to equal the value, and " and " then joins the membership test for a
            // non-root group.
            if(customField != null & !"0".equals(loginByVip)){
            	hql.append(customField.getQualifiedFieldName()+" = ").putAndAppend("customField", loginByVip);
            	if (!group.isRootGroup()) {
            		hql.append(" and ");
            	}
            } else if (group.isRootGroup() && !(groupNameAndVips.length==1&&groupNameAndVips[0].equals("EveryOne#0"))) {
            	hql.append(" 1=1 ");
            }
            // Non-root groups restrict the alternative to users with a UserGroupMapping row for
            // that group. For example, "Staff#0;Sales#3" with the VIP field present gives " and (
            // userName in (...Staff) or VIP field = 3 and userName in (...Sales) )".
            if (!group.isRootGroup()) {
            	hql.append("userName in (");
            	hql.append("select userName from UserGroupMapping where groupName = ");
            	hql.putAndAppend("groupName", groupName).append(")");
            }
			if(i != groupNameAndVips.length-1){
				hql.append(" or ");
			}
        }
        if(!(groupNameAndVips.length==1&&groupNameAndVips[0].equals("EveryOne#0"))){
        	hql.append(" )");
        }
        if(LOG.isDebugEnabled()){
			LOG.debug("query user by hql = " + hql.toString());
		}
		// A null result or a total of zero is reported below as error -14 instead of an empty
		// page.
		PagedList users = idsCtx.getServiceContext().getUserSearchService().pagedUsers(false, hql,
                startPos, maxResult, null, CustomFieldOperationType.OPERATION_TYPE_API_READ);
		/***********************************************
		 * 输出结果;
		 ***********************************************/
		if (users != null&& users.getItemTotal() != 0) {
			List<User> listUsers = users.getItems();
			String appName = request.getCoAppName();
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("coAppName", appName);
			properties.put("data", listUsers);
			// pageNo is echoed back as sent, while totPage and totalUsers come from the search
			// result.
			properties.put("pageNo", pageNo);
			properties.put("totPage", users.getPageTotal());
			properties.put("totalUsers", users.getItemTotal());
			response.setProperties(properties);
			/**打印返回结果对应的json字符串，buildRemoteAPIAsJSON方法不可用时使用默认方式打印
			 * */
			if(LOG.isDebugEnabled()){
				if(method != null){
					// The three-argument form needs a request whose runtime type is APIRequest;
					// otherwise invoke throws and the catch logs the raw property map instead.
					if(paramAmount == 3){
						try {
							LOG.debug("query user result is:"+method.invoke(apiAction, request, response, NAME));
						} catch (Exception e) {
							LOG.debug("log json failed, use default style to log users info, query user result is:"+properties, e);
						}
					}else if(paramAmount == 2){
						try {
							LOG.debug("query user result is:"+method.invoke(apiAction, response ,NAME));
						} catch (Exception e) {
							LOG.debug("log json failed, use default style to log users info, query user result is:"+properties, e);
						}
					}else{
						LOG.debug("log json failed, use default style to log users info, query user result is:"+properties);
					}
				}else{
					LOG.debug("log json failed, use default style to log users info, query user result is:"+properties);
				}
			} 
		}else{
			throw new IdMException(-14, "没有符合查询条件的用户！");
		}
	}
	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
	
}
