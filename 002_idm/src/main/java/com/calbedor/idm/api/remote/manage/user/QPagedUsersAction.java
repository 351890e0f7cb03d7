/*
 * Pages through the users of a group, optionally filtered by user name, nick name and email, and
 * returns them as XML. doService turns the paging parameters into a start offset and builds a
 * filter map from the non-empty criteria. It asks the user service for one page and passes each
 * user through the user gateway for the calling co-app in "apiRead" mode. The results are
 * rewrapped in a PagedList with the service's page and total counts. createUsersResponseXML then
 * writes one User element per item, plus StartPos, MaxResult and Total.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.util.StringHelper;

/**
 * 分页查询机构下的用户列表
 */
public class QPagedUsersAction extends GenericAction {

	private static final Logger logger = Logger
			.getLogger(QPagedUsersAction.class);

	private static final String SERVICE_NAME = "qPagedUsers";

	private static final String SERVICE_VERSION = "1.0";

	private static final String SERVICE_SCHEMA = "";
	
	public String doService(HttpServletRequest request) throws IdMException {

		// 获取查询参数
		int pageIndex = super.getParameterAsInt(request, "pageIndex", 0);
		// The defaults are page 0 with 15 rows, and pageIndex counts from zero.
		int pageSize = super.getParameterAsInt(request, "pageSize", 15);
		String groupName = super.getParameter(request, "groupName");
		
		String userName = super.getParameter(request, "userName");
		String nickName = super.getParameter(request, "nickName");
		String email = super.getParameter(request, "email");
		
		boolean isLikeSearch       = super.getParameterAsBoolean(request,
				"isLikeSearch", false);// 是否模糊查
		// Sub-groups are included unless the caller sends false.
		boolean includeAllSubGroups = super.getParameterAsBoolean(request,
				"includeAllSubGroups", true);// 是否包括所有的下级机构
		
		// This is the offset of the first row: for example, pageIndex 2 with pageSize 15 starts at
		// row 30.
		int startPos = pageIndex * pageSize;
		
		if(logger.isDebugEnabled()){
			logger.debug("pageIndex:"+pageIndex+",pageSize:"+pageSize);
		}
		
		// With no group given, the search runs over the group "EveryOne".
		if(StringHelper.isEmpty(groupName)){
			groupName = "EveryOne";
		}

		// Only non-empty criteria go into the map, so a blank parameter is left out of the search.
		Map userQueryParamMap = new HashMap();
		if (!StringHelper.isEmpty(userName))
		{
			userQueryParamMap.put("userName", userName);
		}
		if (!StringHelper.isEmpty(nickName))
		{
			userQueryParamMap.put("nickName", nickName);
		}
		if (!StringHelper.isEmpty(email))
		{
			userQueryParamMap.put("email", email);
		}
		
		PagedList users = idmServer.getModelService().getServiceContext().
		getUserService().searchUsersOfGroup(groupName, isLikeSearch, userQueryParamMap, includeAllSubGroups, 
				startPos,pageSize);
		
		List userList = new ArrayList();
		
		for(Iterator it = users.getItems().iterator();it.hasNext();){
			String coAppName = getCoAppName(request);
			User user = (User)it.next();
			user = idmServer.getModelService().getUserGatewayManager()
	        .transfer(user, "coApp", coAppName, "apiRead");
			
			userList.add(user);
		}
		//转换后的用户集合
		users = new PagedList(users.getCurrPage(), users.getPageSize(), users.getItemTotal(), userList);
		
		Element el = this.createUsersResponseXML(users,
				startPos, pageSize).getRootElement();
		if (logger.isDebugEnabled()) {
			logger.debug("element.toString:"
					+ el.toString());
		}

		String responseStr = this.getResponseXML(el);
		if (logger.isDebugEnabled()) {
			logger.debug("response content:" + responseStr);
		}

		return responseStr;

	}

	/**
	 * startPos and maxResult are echoed back as the caller gave them, not read from the list.
	 * Total comes from getItemTotal, while the loop covers only the getThisPageTotal items of this
	 * page.
	 */
	private Document createUsersResponseXML(PagedList users,
			  int startPos, int maxResult)
	throws IdMException {
		Document document = DocumentHelper.createDocument();

		Element rootElement = document.addElement("response");
		
		rootElement.addAttribute("type", "entry");
		// 设置子元素属性
		int total = users.getThisPageTotal();
		for (int i = 0; i < total; i++)
		{
			User user = (User) users.getItems().get(i);
			Element element1 = rootElement.addElement("User");
			ActionResponseHelper.buildXMLData("userId", String
					.valueOf(user.getUserId()), element1);
			ActionResponseHelper.buildXMLData("userName", user
					.getUserName(), element1);
			ActionResponseHelper.buildXMLData("email", user
					.getEmail(), element1);
			ActionResponseHelper.buildXMLData("nickName", user
					.getNickName(), element1);
			ActionResponseHelper.buildXMLData("trueName", user
					.getTrueName(), element1);
			ActionResponseHelper.buildXMLData("fax", user
					.getFax(), element1);
			// Custom fields are added to the same User element after the fixed fields.
			this.setCustomFieldToXml(user, element1);
		}
		// 设置主元素属性
		ActionResponseHelper.buildXMLData("StartPos", String
				.valueOf(startPos), rootElement);
		ActionResponseHelper.buildXMLData("MaxResult", String
				.valueOf(maxResult), rootElement);
		ActionResponseHelper.buildXMLData("Total", String
				.valueOf(users.getItemTotal()), rootElement);

		return document;
	}
	
	@Override
	protected String getSequenceId() {
		return "";
	}

	@Override
	public String getServiceType() {
		return SERVICE_NAME;
	}

	@Override
	protected String getServiceSchema() {
		return SERVICE_SCHEMA;
	}

	@Override
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}

}
