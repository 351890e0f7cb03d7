/*
 * Builds HTML for two kinds of menus: per-page operation bars and the admin console navigation
 * list. An operation bar takes a list of Operation objects, which getAllowedOpers can first filter
 * against the permission server. createOperHtmlWithoutCheckPrms then renders each operation with
 * an icon as a clickable image and gathers those without one into a hover drop-down. Last, it
 * fills {1}, {2}… placeholders with escaped parameters. Navigation lists come from
 * createMenuHtmlWithRole, which gives a super admin every entry and other users only the entries
 * whose pages they may access. The class keeps no state, and every method is static and returns a
 * new string.
 */
package com.calbedor.idm.util;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.permission.IPermissionServer;
import com.calbedor.idm.model.service.user.IUserService;
import com.calbedor.idm.ui.Operation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/***
 * 操作菜单生成工具类
 */
public class MenuUtil {
	/**
	 * 获取当前用户拥有的操作集合
	 * @param idmServer 控制器
	 * @param user 当前用户
	 * @param operations 所有的操作集合
	 * @param groupName 权限组名
	 * @return 拥有的操作菜单集合
	 */
	@SuppressWarnings("unchecked")
	public static List<Operation> getAllowedOpers(IdentityServer idmServer, User user, List operations, String groupName){
		// An empty list, not null, is returned when the user or server is missing, so callers can
		// pass it straight to the renderer and get an empty menu.
		List<Operation> allowedOperations = new ArrayList<Operation>();
		if(user == null || idmServer == null) {
			return allowedOperations;
		}
		IPermissionServer permissionServer = idmServer.getModelService().getPermissionServer();
		String userName = user.getUserName();
		for(Iterator iter = operations.iterator(); iter.hasNext(); ){
			Operation oper = (Operation) iter.next();
			String uri = oper.getLink();

			// The query string is cut off before the permission check, so a link like
			// "user/edit.jsp?id={1}" is checked as "user/edit.jsp"; a link without '?' is checked
			// whole.
			if(permissionServer.havePermission(userName, uri.substring(0, uri.indexOf('?') < 0 ? uri.length():uri.indexOf('?')), groupName)){
				allowedOperations.add(oper);
			}
		}
		return allowedOperations;
	}

	/**
	 * 创建操作菜单Html,不含权限控制
	 * @param operations 操作集合
	 * @param contextPath 相对路径，页面所在路径
	 * @param parameters 参数列表
	 * @return 操作菜单Html
	 */
	@SuppressWarnings("unchecked")
	public static String createOperHtmlWithoutCheckPrms(List operations, String contextPath, String[] parameters){
		// Null or empty input yields an empty string with no style or script, so a page with no
		// operations gets no menu markup at all.
		if (operations == null || operations.isEmpty())
			return "";

		String style = "<style type=\"text/css\">#sddm"
			+ "{\tmargin: 0;"
			+ "padding: 0;"
			+ "z-index: 30"
			+ "}"

			+ "#sddm li"
			+ "{\tmargin: 0;"
			+ "padding: 5px;"
			+ "list-style: none;"
			+ "float: left;"
			+ "}"
			 
			+ "#sddm li a"
			+ "{display: block;"
			+ "margin: 0 1px 0 0;"
			+ "/*padding: 4px 10px;*/"
			+ "/*width: 60px;*/"
			+ "/*background: #5970B2;*/"
			+ "/*color: #FFF;*/"
			+ "text-align: center;"
			+ "text-decoration: none}"

			+ "#sddm li a:hover"
			+ "{\tbackground: #49A3FF}"

			+ "#sddm div"
			+ "{\tposition: absolute;"
			+ "visibility: hidden;"
			+ "margin: 0;"
			+ "padding: 0;"
			+ "background: #EAEBD8;"
			+ "border: 1px solid #5970B2}"

			+ "#sddm div a"
			+ "{\tposition: relative;"
			+ "display: block;"
			+ "margin: 0;"
			+ "padding: 5px 10px;"
			+ "width: auto;"
			+ "white-space: nowrap;"
			+ "text-align: left;"
			+ "text-decoration: none;"
			+ "background: #EAEBD8;"
			+ "color: #2875DE;}"

			+ "#sddm div a:hover"
			+ "{\tbackground: #49A3FF;"
			+ "color: #FFF}</style>";
		// The embedded script drives the drop-down: mopen shows one layer and hides the one shown
		// before, mouseout schedules mclose after 200 ms, and mcancelclosetime stops that timer
		// when the pointer moves back onto the link or its layer.
		String script = "<script type=\"text/javascript\">"
			+ "var timeout = 200;"
			+ "var closetimer = 0;"
			+ "var ddmenuitem      = 0;"

			// open hidden layer
			+ "function mopen(id)"
			+ "{"
			+ "mcancelclosetime();"
			+ "if(ddmenuitem) ddmenuitem.style.visibility = "
			+ "'hidden';"
			+ "ddmenuitem = document.getElementById(id);"
			+ "ddmenuitem.style.visibility = 'visible';}"
			// close showed layer
			+ "function mclose()"
			+ "{"
			+ "if(ddmenuitem) ddmenuitem.style.visibility = 'hidden';}"
			+ "function mclosetime()"
			+ "{"
			+ "closetimer = window.setTimeout(mclose, timeout);}"
			+ "function mcancelclosetime()"
			+ "{"
			+ "if(closetimer)"
			+ "{window.clearTimeout(closetimer);"
			+ "closetimer = null;}"
			+ "}</script>";

		StringBuffer html = new StringBuffer();

		html.append(style).append(script);

		html.append("<ul id=\"sddm\">");
		int i=0;
		boolean hasMoreAction = false;
		// This first pass turns operations with an icon into inline images. An operation without
		// an icon only sets hasMoreAction here; the second pass then lists it in the drop-down,
		// and both groups keep the list's order.
		for(;i<operations.size();i++){
			Operation oper = (Operation)operations.get(i);
			if(!StringHelper.isEmpty(oper.getIcon())){
				String click = null;
				// Without a custom click event, the image navigates to contextPath followed by the
				// link.
				if(StringHelper.isEmpty(oper.getClickEvent())){
					click = new StringBuffer("window.location.href=")
						.append("'").append(contextPath).append(oper.getLink()).append("';")
						.toString();
				}else{
					String linked = new StringBuffer()
						.append("'").append(contextPath).append(oper.getLink()).append("'")
						.toString();
					// An image has no href, so each "this.href" in the custom handler is replaced
					// by the quoted URL. The pattern is used as a regular expression, so its dot
					// matches any character.
					click = oper.getClickEvent().replaceAll("this.href", linked);
				}
				html.append("<li><img width=\"16\" height=\"16\" ")
					.append("style=\"cursor: pointer;\" ")
					.append("title=\"")
					.append(oper.getName()).append("\" ")
					.append("src=\"").append(contextPath).append(oper.getIcon()).append("\" ")
					.append("onclick=\"").append(click).append("\"")
					.append("/>");
			}else{
				hasMoreAction = true;
			}
		}
		if(hasMoreAction){
			// A random suffix gives each rendered menu its own layer id, so several menus on one
			// page each open their own drop-down; for example 0.42 becomes "0_42" and the id
			// "m_more_action0_42".
			String index = String.valueOf(Math.random()).replaceAll("\\.", "_");
			html.append(new StringBuffer("<li><a href=\"#\" onclick=\"return false;\" onmouseover=\"mopen('m_more_action").append(index).append("')\" onmouseout=\"mclosetime()\">更多操作...</a>").toString());

			html.append(new StringBuffer("<div id=\"m_more_action").append(index).append("\" onmouseover=\"mcancelclosetime()\" onmouseout=\"mclosetime()\">").toString());
			for (int k = 0; k< operations.size(); k++) {
				Operation oper = (Operation)operations.get(k);
				if(StringHelper.isEmpty(oper.getIcon())){
					// Unlike the images, these anchors carry a real href, so both the default
					// handler and any custom one can use this.href unchanged.
					html.append("<a href=\"").append(new StringBuffer(String.valueOf(contextPath)).append(oper.getLink()).toString()).append("\"")
						.append(" onclick = \"").append(StringHelper.isEmpty(oper.getClickEvent())?"window.location.href=this.href;":oper.getClickEvent()).append("\"")
						.append(">").append(oper.getName()).append("</a>");
				}
			}
			html.append("</div></li>");
		}

		html.append("</ul><div style=\"clear:both\"></div>");

		// Placeholders are one-based: parameters[0] replaces every "{1}" and parameters[1] every
		// "{2}". They are replaced anywhere in the built HTML, including links and click handlers.
		if(parameters!=null && parameters.length > 0){
			for(int j=0;j<parameters.length;j++){
				String para = new StringBuffer("{").append(j+1).append("}").toString();
				int fromIndex = 0, paraIndex = html.indexOf(para,fromIndex);
				while(paraIndex>=0){
					// Values are escaped because they land inside HTML attributes and inside the
					// JavaScript strings of onclick handlers.
					String value = escapeParameter(parameters[j]);
					html.replace(paraIndex, paraIndex + para.length(), value);
					// The search resumes after the inserted text, so a value that itself contains
					// a placeholder is not substituted again. Replacing "{1}" with "{1}" would
					// otherwise loop forever.
					fromIndex = paraIndex + value.length();
					paraIndex = html.indexOf(para,fromIndex);
				}
			}
		}

		return html.toString();
	}

	/**
	 * 转义参数值，使其可放入HTML属性及其中的JavaScript字符串中
	 * @param value 参数值
	 * @return 转义后的参数值
	 */
	private static String escapeParameter(String value) {
		// A null value stays null rather than becoming an empty string.
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				// Each input character is handled once, so the backslashes added for quotes and
				// line breaks are not doubled again.
				case '\\': sb.append("\\\\"); break;
				// A single quote becomes a backslash followed by the HTML entity. Inside an
				// attribute the entity decodes to a quote, which the backslash then escapes within
				// the JavaScript string.
				case '\'': sb.append("\\&#39;"); break;
				case '"': sb.append("&quot;"); break;
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				// Carriage returns and newlines become the JavaScript escapes \r and \n, so a
				// value cannot split a string literal across lines.
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 根据权限信息创建操作菜单
	 * @param idmServer 控制器
	 * @param user 当前用户
	 * @param operations 操作集合
	 * @param groupName 权限组名
	 * @param contextPath 相对路径
	 * @param parameters 参数集合
	 * @return 含有权限控制的菜单Html
	 */
	@SuppressWarnings("unchecked")
	public static String createOperHtmlWithCheckPrms(IdentityServer idmServer, User user, List operations, String groupName, String contextPath, String[] parameters){
		// Filtering runs before rendering, so both the icons and the drop-down hold only permitted
		// operations. Without a user the list is empty and the result is "".
		List<Operation> operList = getAllowedOpers(idmServer, user, operations, groupName);
		return createOperHtmlWithoutCheckPrms(operList, contextPath, parameters);
	}
	
	/**
	 * 根据当前用户的角色创建菜单列表
	 * @param idmServer IdentityServer
	 * @param user 当前登录用户
	 * @return 有权限限制的菜单列表
	 */
	public static String createMenuHtmlWithRole(IdentityServer idmServer, User user) {
		// Without a user there is no navigation.
		if(user == null) {
			return "";
		}
		IUserService userService = idmServer.getModelService().getServiceContext().getUserService();
		IPermissionServer permissionServer = idmServer.getModelService().getPermissionServer();
		// A user with no role, or any exception raised while checking, produces an empty string
		// rather than a partial menu.
		try {
			// A super admin skips every per-page check and gets the full list.
			if(userService.isSuperAdmin(user)) {
				return creatMenuHtmlForSuperAdmin(permissionServer,user);
			}else {
				if(!idmServer.getModelService().getPermissionServer().getRoleService().isUserHasRole(user.getUserName())){
					return "";
				}
			}
			return creatMenuHtmlForOtherRoles(permissionServer,user);
		}catch(Exception e) {
			return "";
		}
	}
	
	/**
	 * 为超级管理员创建完整的菜单列表
	 * @param permissionServer IPermissionServer
	 * @param user 当前登录用户
	 * @return 完整的菜单列表
	 */
	private static String  creatMenuHtmlForSuperAdmin(IPermissionServer permissionServer,User user) {
		// Lists the same seven links in the same order as creatMenuHtmlForOtherRoles, but without
		// any permission check.
		StringBuffer menuBuffer = new StringBuffer();
		menuBuffer.append("<ul id=\"navigation\" style=\"z-index:10;\" >");
		menuBuffer.append("<li><a href=\"guide.jsp\" target=\"content\">首页</a></li>");
		menuBuffer.append("<li ><a href=\"group/main.jsp\" target=\"content\"> 机构与人员 </a></li>");
		menuBuffer.append("<li ><a href=\"coapp/list.jsp\" target=\"content\"> 应用</a></li>");
		menuBuffer.append("<li><a href=\"permission/main.jsp\" target=\"content\"> 管理台权限 </a></li>");
		menuBuffer.append("<li>");
		menuBuffer.append("<a href=\"statistic/index.jsp\" target=\"content\">统计</a>");
		menuBuffer.append("</li>");
		menuBuffer.append("<li>");
		menuBuffer.append("<a href=\"log/main.jsp\" target=\"content\">日志</a>");
		menuBuffer.append("</li>");
		menuBuffer.append("<li >");
		menuBuffer.append("<a href=\"sys/main.jsp\" target=\"content\">系统 </a>");
		menuBuffer.append("</li>");
		menuBuffer.append("</ul>");
		return menuBuffer.toString();
	}
	
	/**
	 * 根据当前用户的角色创建菜单列表
	 * @param permissionServer IPermissionServer
	 * @param user 当前登录用户
	 * @return 有权限限制的菜单列表
	 */
	private static String creatMenuHtmlForOtherRoles(IPermissionServer permissionServer,User user) {
		StringBuffer menuBuffer = new StringBuffer();
		menuBuffer.append("<ul id=\"navigation\" style=\"z-index:10;\" >");
		
		// Each check uses the page's absolute path under /admin/, while the emitted link stays
		// relative; the group name passed is null.
		if(permissionServer.havePermission(user.getUserName(), "/admin/guide.jsp", null)) {
			menuBuffer.append("<li><a href=\"guide.jsp\" target=\"content\">首页</a></li>");
		}
		if(permissionServer.havePermission(user.getUserName(), "/admin/group/main.jsp", null)) {
			menuBuffer.append("<li ><a href=\"group/main.jsp\" target=\"content\"> 机构与人员 </a></li>");
		}
		if(permissionServer.havePermission(user.getUserName(), "/admin/coapp/list.jsp", null)) {
			menuBuffer.append("<li ><a href=\"coapp/list.jsp\" target=\"content\"> 应用</a></li>");
		}
		if(permissionServer.havePermission(user.getUserName(), "/admin/permission/main.jsp", null)) {
			menuBuffer.append("<li><a href=\"permission/main.jsp\" target=\"content\"> 管理台权限 </a></li>");
		}
		if(permissionServer.havePermission(user.getUserName(), "/admin/statistic/index.jsp", null)) {
			menuBuffer.append("<li><a href=\"statistic/index.jsp\" target=\"content\">统计</a></li>");
		}
		if(permissionServer.havePermission(user.getUserName(), "/admin/log/main.jsp", null)) {
			menuBuffer.append("<li><a href=\"log/main.jsp\" target=\"content\">日志</a></li>");
		}
		if(permissionServer.havePermission(user.getUserName(), "/admin/sys/main.jsp", null)) {
			menuBuffer.append("<li ><a href=\"sys/main.jsp\" target=\"content\" > 系统</a></li>");
		}
		// If no check passes, the result is still an empty ul element, not an empty string.
		menuBuffer.append("</ul>");
		return menuBuffer.toString();
	}
}
