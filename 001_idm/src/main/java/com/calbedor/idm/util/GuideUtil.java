/*
 * Builds the HTML for an admin home page: up to four guide sections (users, groups, applications,
 * system) laid out in a table, plus an optional row of statistic charts. The entry point
 * createTableHtml asks getDisTagStr which sections the login user may see, encoded as a
 * comma-separated string of the digits 1 to 4. It then tokenizes that string and hands the shared
 * StringTokenizer to a one-row or two-row layout helper that consumes its tokens. Each token is
 * mapped by getItemByTagHtml to a section builder, which draws an icon and a list of links, each
 * gated by havePermission checks. The public isDis* predicates answer the same permission
 * questions and can also be called on their own.
 */
package com.calbedor.idm.util;

import com.calbedor.idm.IdentityServer;

import java.util.StringTokenizer;

/**
 * 
 * 生成管理首页中“用户向导、机构向导、应用向导、系统向导”及统计图表的HTML
 *
 */
public class GuideUtil {
	
	// 获得“用户向导”部分页面框架
	private static String createUserHtml(IdentityServer idmServer, String loginUserName, String path) {
		// The left float holds the icon and the right float the link list. The icon URL is built
		// from the given context path, and a null path is appended as the text "null".
		StringBuffer htmlStr = new StringBuffer();
		htmlStr.append(new StringBuffer()
								.append("<div style=\"width: 40%;float:left;\"><div align=\"right\"><img alt=\"用户向导\" src=\"")
								.append(path)
								.append("/admin/images/icon/user_big.png\">\t</div></div>")
								.toString());
		htmlStr.append("<div style=\"margin-left: 15px; float:left; text-align: left;\">");
		// Re-asks the permission server with the same condition getDisTagStr used to emit tag "1".
		// If it is false, the section shows only its icon and an empty text div.
		if (isDisUserShortCut(idmServer, loginUserName)
			|| isDisUserGuide(idmServer, loginUserName)) {
			htmlStr.append(createUserForShortCutHtml(idmServer, loginUserName, path));
		}
		htmlStr.append("</div>");

		return htmlStr.toString();
	}
	
	// 获得“机构向导”部分页面框架
	private static String createGroupHtml(IdentityServer idmServer, String loginUserName, String path) {
		StringBuffer htmlStr = new StringBuffer();
		htmlStr.append(new StringBuffer()
								.append("<div style=\"width: 40%;float:left;\"><div align=\"right\"><img alt=\"机构向导\" src=\"")
								.append(path)
								.append("/admin/images/icon/group_big.png\">\t</div></div>")
								.toString());
		htmlStr.append("<div style=\"margin-left: 15px; float:left; text-align: left;\">");
		// Unlike the user section, there is no outer test here and the list is always built. Its
		// links are gated by the same four paths isDisGroupShortCut counts, so a section reached
		// through tag 2 has at least one link unless permissions change between the calls.
		htmlStr.append(createGroupForShortCutHtml(idmServer, loginUserName, path));
		htmlStr.append("</div>");

		return htmlStr.toString();
	}
	
	// 获得“应用向导”部分页面框架
	private static String createCoAppHtml(IdentityServer idmServer, String loginUserName, String path) {
		StringBuffer htmlStr = new StringBuffer();
		htmlStr.append(new StringBuffer()
								.append("<div style=\"width: 40%;float:left;\"><div align=\"right\"><img alt=\"应用向导\" src=\"")
								.append(path)
								.append("/admin/images/icon/app_big.png\">\t</div></div>")
								.toString());
		htmlStr.append("<div style=\"margin-left: 15px; float:left; text-align: left;\">");
		// The list's links are gated by the same three paths isDisCoAppShortCut counts, so tag 3
		// implies at least one link here.
		htmlStr.append(createCoAppForShortCutHtml(idmServer, loginUserName, path));
		htmlStr.append("</div>");

		return htmlStr.toString();
	}
	
	// 获得“系统向导”部分页面框架
	private static String createSysHtml(IdentityServer idmServer, String loginUserName, String path) {
		StringBuffer htmlStr = new StringBuffer();
		htmlStr.append(new StringBuffer()
								.append("<div style=\"width: 40%;float:left;\"><div align=\"right\"><img alt=\"系统向导\" src=\"")
								.append(path)
								.append("/admin/images/icon/system_big.png\">\t</div></div>")
								.toString());
		htmlStr.append("<div style=\"margin-left: 15px; float:left; text-align: left;\">");
		// The list's links are gated by the same four paths isDisSysShortCut counts, so tag 4
		// implies at least one link here.
		htmlStr.append(createSysForShortCutHtml(idmServer, loginUserName, path));
		htmlStr.append("</div>");

		return htmlStr.toString();
	}
	
	//	获取系统统计图表部分的HTML, 用来添加此行
	private static String getChartHtml(IdentityServer idmServer, String loginUserName, String path) {
		// Emits two table rows rather than a single cell: a 40px spacer row, then a row with two
		// 30% cells holding chart images served by chartForGuide.jsp.
		StringBuffer tdStr = new StringBuffer();
		tdStr.append("<tr height=\"40px\"><td>&nbsp;</td></tr>");
		tdStr.append("<tr height=\"120px\"><td align=\"center\" width=\"30%\" >");
		// Bar chart for the current day. The query passes the image height and width, chart type,
		// period, service and three sample types, and each list value ends with a trailing comma.
		tdStr.append(new StringBuffer()
							.append("<img src=\"")
							.append(path)
							.append("/admin/statistic/chartForGuide.jsp?height=410&width=300&type=bar_shape&periodExpression=currentDay,&services=TRSIDS,&sampleTypes=registeredUser,loginedUser,maxOnlineUsers,")
							.append("\" border=\"0\" usermap=\"#imageMap\"/>")
							.toString());
		tdStr.append("</td>");
		tdStr.append("<td align=\"center\" width=\"30%\" >");
		// Same request as a line chart over the latest week, so the two images differ only in type
		// and periodExpression.
		tdStr.append(new StringBuffer()
							.append("<img src=\"")
							.append(path)
							.append("/admin/statistic/chartForGuide.jsp?height=410&width=300&type=line_shape&periodExpression=latestWeek,&services=TRSIDS,&sampleTypes=registeredUser,loginedUser,maxOnlineUsers,")
							.append("\" border=\"0\" usermap=\"#imageMap\"/>")
							.toString());
		tdStr.append("</td>");
		tdStr.append("</tr>");

		return tdStr.toString();
	}
	
	// 获得“用户向导”部分页面框架的禁/启用设置辅助方法
	private static String createUserForShortCutHtml(IdentityServer idmServer, String loginUserName, String path) {
		// getShortCutCommonHmtl opens a ul that this method must close at the end. Links are added
		// in a fixed order, each only when its own check passes.
		StringBuffer tdStr = new StringBuffer();
		tdStr.append(getShortCutCommonHmtl("用户向导"));
		
		// The guide link depends on isDisUserGuide, which checks five other pages under
		// /admin/guide/user/, not the page this link opens.
		if (isDisUserGuide(idmServer, loginUserName)) {
			// String.valueOf turns a null path into "null" before it seeds the buffer, since new
			// StringBuffer(null) would throw NullPointerException.
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
										.append("/admin/guide/user/operationGuideForUser.jsp")
										.toString(),
									new StringBuffer("用户向导：")
										.append("1.新建用户包括用户的添加，及为用户分配机构、分配角色及为用户授予应用的权限；")
										.append("2. 修改用户包括编辑用户基本信息、为用户重新分配机构、为用户重新分配角色及为用户授予应用的权限。")
										.toString(),
									"<b>用户向导</b>"));
		}
		// Gated by addUser.jsp, the same page the link opens.
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/user/addUser.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
										.append("/admin/user/addUser.jsp")
										.toString(),
									new StringBuffer("新建用户->快捷方式：")
										.append("添加用户名称、昵称、真名、邮箱等信息")
										.toString(),
									"新建用户"));
		}
		// The permission is checked on editUserInfo.jsp, but the link opens
		// inputUserNameShortcut.jsp with method=editUserInfo. Changing only one of the two paths
		// changes either who sees the link or where it leads, not both.
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/guide/user/editUserInfo.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
										.append("/admin/guide/user/inputUserNameShortcut.jsp?shortCutTag=true&method=editUserInfo")
										.toString(),
									new StringBuffer("编辑用户信息->快捷方式：")
										.append("编辑用户昵称、邮箱、真名等信息")
										.toString(),
									"编辑用户信息"));
		}
		// Checked on detail.jsp, while the link goes through the same name-input page with
		// method=viewUserInfo.
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/guide/user/detail.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
										.append("/admin/guide/user/inputUserNameShortcut.jsp?method=viewUserInfo")
										.toString(),
									new StringBuffer("查看用户信息->快捷方式：")
										.append("查看用户基本信息、用户所属组织、用户所具有的角色等信息")
										.toString(),
									"查看用户信息"));
		}
		// Closes the ul opened by getShortCutCommonHmtl. When no check passes, the list stays
		// empty but is still emitted.
		tdStr.append("</ul>");
		return tdStr.toString();
	}
	
	// 获得“机构向导”部分页面框架的禁/启用设置辅助方法
	private static String createGroupForShortCutHtml(IdentityServer idmServer, String loginUserName, String path) {
		StringBuffer tdStr = new StringBuffer();
		tdStr.append(getShortCutCommonHmtl("机构向导"));
			
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/guide/group/addGroup.jsp", null)) {
			// The link first opens the group selector and passes the real target page in
			// submitTarget, so path appears twice. The target is not URL-encoded, so its own &
			// pairs (isFromGroupGuide, isAddGroupTag) arrive as top-level parameters of
			// selectGroup.jsp.
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
					   			   		.append("/admin/group/selectGroup.jsp?submitTarget=")
					   						.append(path)
					   							.append("/admin/guide/group/addGroup.jsp&isFromGroupGuide=true&isAddGroupTag=true")
					   									.toString(),
		   						   new StringBuffer("新建机构->快捷方式：新建一个机构")
		   						   			.toString(),
					   			   "新建机构"));
		}
		// Same selector-then-target pattern; the checked page and the submitTarget page are the
		// same import.jsp.
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/guide/group/import.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
					   			   		.append("/admin/group/selectGroup.jsp?submitTarget=")
					   						.append(path)
					   							.append("/admin/guide/group/import.jsp&isFromGroupGuide=true")
					   								.toString(),
					   			   new StringBuffer("为机构导入用户->快捷方式：")
					   			   			.append("将指定格式的用户数据导入到机构")
					   			   				.toString(),
		   						   "为机构导入用户"));
		}
		// The checked page matches the submitTarget page, statistic.jsp.
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/guide/group/statistic.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
					   			   		.append("/admin/group/selectGroup.jsp?submitTarget=")
					   						.append(path)
					   							.append("/admin/guide/group/statistic.jsp&isFromGroupGuide=true")
					   								.toString(),
					   			   new StringBuffer("查看机构统计信息->快捷方式：")
					   			   			.append("查看直属用户、所有用户、直属子机构等机构信息")
					   			   				.toString(),
		   						   "查看机构统计信息"));
		}
		// The checked page matches the submitTarget page, detail.jsp.
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/guide/group/detail.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
					   			   		.append("/admin/group/selectGroup.jsp?submitTarget=")
					   						.append(path)
					   							.append("/admin/guide/group/detail.jsp&isFromGroupGuide=true")
					   								.toString(),
					   			   new StringBuffer("查看机构信息->快捷方式：")
					   			   			.append("查看机构的描述信息、父机构、用户数等机构信息")
					   									.toString(),
		   						   "查看机构信息"));
		}
		tdStr.append("</ul>");
		
		return tdStr.toString();
	}
	
	// 获得“应用向导”部分页面框架的禁/启用设置辅助方法
	private static String createCoAppForShortCutHtml(IdentityServer idmServer, String loginUserName, String path) {
		StringBuffer tdStr = new StringBuffer();
		tdStr.append(getShortCutCommonHmtl("应用向导"));
			
		// addCoApp.jsp is both the checked and the linked page.
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/coapp/addCoApp.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
										.append("/admin/coapp/addCoApp.jsp")
										.toString(),
									new StringBuffer("新建应用->快捷方式：")
										.append("设置协作应用的显示名称、应用根地址、主页等信息")
										.toString(),
									"新建应用"));
		}
		// Checked on editCoApp.jsp, but the link opens editCoAppGuide_inputCoAppName.jsp with
		// method=editCoAppInfo.
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/guide/coapp/editCoApp.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
										.append("/admin/guide/coapp/editCoAppGuide_inputCoAppName.jsp?method=editCoAppInfo")
										.toString(),
									new StringBuffer("编辑应用基本信息->快捷方式：")
										.append("编辑应用的显示名称、应用根地址、主页等信息")
										.toString(),
									"编辑应用基本信息"));
		}
		// Checked on /admin/coapp/detail.jsp, while the link reuses the name-input page with
		// method=viewCoApp.
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/coapp/detail.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
										.append("/admin/guide/coapp/editCoAppGuide_inputCoAppName.jsp?method=viewCoApp")
										.toString(),
									new StringBuffer("查看应用详细信息->快捷方式：")
										.append("查看应用的基本信息、应用连接信息及应用协同信息")
										.toString(),
									"查看应用详细信息"));
		}
		tdStr.append("</ul>");
		
		return tdStr.toString();
	}
	
	// 获得“系统向导”部分页面框架的禁/启用设置辅助方法
	private static String createSysForShortCutHtml(IdentityServer idmServer, String loginUserName, String path) {
		StringBuffer tdStr = new StringBuffer();
		tdStr.append(getShortCutCommonHmtl("系统向导"));
		
		// The checked path carries no query, while the link adds dialog=true.
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/guide/sys/editSysParaCfg.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
										.append("/admin/guide/sys/editSysParaCfg.jsp?dialog=true")
										.toString(),
									new StringBuffer("编辑系统配置->快捷方式：")
										.append("编辑系统名称、版权信息、密码允许的最小长度、最大长度等信息")
										.toString(),
									"编辑系统配置"));
		}
		// Unlike the other three system links, this one carries no dialog=true parameter.
		if (idmServer.getModelService()
 				.getPermissionServer().havePermission(loginUserName, "/admin/guide/sys/editVerifyCodeParaCfg.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
					   			   		.append("/admin/guide/sys/editVerifyCodeParaCfg.jsp")
					   						.toString(),
					   			   new StringBuffer("编辑验证码参数->快捷方式：")
					   		   				.append("编辑验证码类型、验证码属性参数、显示页面等信息")
					   		   				.toString(),
		   						   "编辑验证码参数"));
		}
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/sys/system/viewServerPlatform.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
				   			   			.append("/admin/sys/system/viewServerPlatform.jsp?dialog=true")
				   								.toString(),
				   	  		   new StringBuffer("查看系统环境信息->快捷方式：")
			   				   			.append("查看系统内存信息、CPU个数、应用服务器等信息")
			   				   				.toString(),
		   					   "查看系统环境信息"));
		}
		if (idmServer.getModelService()
				.getPermissionServer().havePermission(loginUserName, "/admin/sys/system/viewServerStatus.jsp", null)) {
			tdStr.append(getLiHmtl(new StringBuffer(String.valueOf(path))
						   		.append("/admin/sys/system/viewServerStatus.jsp?dialog=true")
						   				.toString(),
						   		new StringBuffer("查看系统运行状态->快捷方式：")
						   			.append("查看系统当前状态、当前模式、启动时间等信息")
						   				.toString(),
		   					"查看系统运行状态"));
		}
		tdStr.append("</ul>");
		
		return tdStr.toString();
	}
	
	/**
	 * Emits the bold section caption, two line breaks and an opening ul. Each caller appends its
	 * list items and then the closing tag.
	 */
	private static String getShortCutCommonHmtl(String disName) {
		StringBuffer commonStr = new StringBuffer();
		commonStr.append(new StringBuffer()
								.append("<div style=\"margin-left: 5px; float:left; text-align: left;font-size:14px;\"> <b>")
								.append(disName)
								.append(" </b></div><br><br><ul>")
								.toString());
		
		return commonStr.toString();
	}
	
	// 获得li的HTML
	private static String getLiHmtl(String url, String title, String content) {
		// Builds one list item, with title as the hover tooltip and content as the visible text,
		// which may hold markup such as the bold guide label. The onClick handler opens href in a
		// new window and returns false, so the current page does not also navigate. Arguments are
		// inserted verbatim, so title and url must not contain a double quote.
		StringBuffer commonStr = new StringBuffer();
		commonStr.append(new StringBuffer()
								.append("<li><a title=\"")
								.append(title)
								.append("\" onClick=\"window.open(this.href);return false\" href=\"")
								.append(url)
								.append("\">")
								.append(content)
								.append("</a></li>")
								.toString());
		
		return commonStr.toString();
	}
	
	// “用户向导”模块是否启用,即“新建用户”和“编辑用户”至少有一个启用时为true,否则为false
	public static boolean isDisUserGuide(IdentityServer idmServer, String loginUserName) {
		// Counts the two sub-guides instead of OR-ing them. Both helpers always run, costing five
		// permission lookups in total, and the result is true when at least one passes.
		int nums = 0;
		boolean tag = true;
		
		if (isDisAddUserGuide(idmServer, loginUserName)) {
			nums = nums + 1;
		}
		if (isDisEditUserGuide(idmServer, loginUserName)) {
			nums = nums + 1;
		}
		if (nums == 0) {
			tag = false;
		}
		return tag;
	}
	
	// “用户向导”快捷方式模块是否启用, 当“新建用户”、“编辑用户信息”、“查看用户信息”三种快捷方式都无权限时为false,否则为true
	public static boolean isDisUserShortCut(IdentityServer idmServer, String loginUserName) {
		// All three checks run even after one succeeds. The paths match the three shortcut links
		// of createUserForShortCutHtml, so true means that list gets at least one item.
		int nums = 0;
		boolean tag = true;
		if (idmServer.getModelService()
					.getPermissionServer().havePermission(loginUserName, "/admin/user/addUser.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService()
					.getPermissionServer().havePermission(loginUserName, "/admin/guide/user/editUserInfo.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService()
					.getPermissionServer().havePermission(loginUserName, "/admin/guide/user/detail.jsp", null)) {
			nums = nums + 1;
		}
		if (nums == 0) {
			tag = false;
		}
		return tag;
	}
	
	// “机构向导”模块是否启用,部分条件中有一个启用时， isDisGroupShortCut = true,否则为false
	public static boolean isDisGroupShortCut(IdentityServer idmServer, String loginUserName) {
		// Each passing check adds one to nums, so nums ranges from 0 to 4 and only zero gives
		// false. The four paths are those gating the group links.
		int nums = 0;
		boolean tag = true;
		
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/group/addGroup.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/group/import.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/group/statistic.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/group/detail.jsp", null)) {
			nums = nums + 1;
		}
		if (nums == 0) {
			tag = false;
		}
		return tag;
	}
	
	// “应用向导”模块是否启用,部分条件中有一个启用时，isDisCoAppShortCut = true,否则为false
	public static boolean isDisCoAppShortCut(IdentityServer idmServer, String loginUserName) {
		// nums ranges from 0 to 3 over the three paths gating the application links; only zero
		// gives false.
		int nums = 0;
		boolean tag = true;
		
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/coapp/addCoApp.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/coapp/editCoApp.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/coapp/detail.jsp", null)) {
			nums = nums + 1;
		}
		if (nums == 0) {
			tag = false;
		}
		return tag;
	}
	
	// “系统向导”模块是否启用,部分条件中有一个启用时，isDisSysShortCut = true,否则为false
	public static boolean isDisSysShortCut(IdentityServer idmServer, String loginUserName) {
		// nums ranges from 0 to 4 over the four paths gating the system links; only zero gives
		// false.
		int nums = 0;
		boolean tag = true;
		
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/sys/editSysParaCfg.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/sys/editVerifyCodeParaCfg.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/sys/system/viewServerPlatform.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/sys/system/viewServerStatus.jsp", null)) {
			nums = nums + 1;
		}
		if (nums == 0) {
			tag = false;
		}
		return tag;
	}
	
	// 系统图表的权限是否有访问权限
	public static boolean isDisChart(IdentityServer idmServer, String loginUserName) {
		// Uses the same counter pattern with a single check, so it is true exactly when
		// chartForGuide.jsp is permitted, the page both chart images load from.
		int nums = 0;
		boolean tag = true;
		
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/statistic/chartForGuide.jsp", null)) {
			nums = nums + 1;
		}
		if (nums == 0) {
			tag = false;
		}
		return tag;
	}
	
	// “用户向导”中的操作向导是否启用, 当“新建用户”链接被禁用时，isDisAddUserGuide为false
	public static boolean isDisAddUserGuide(IdentityServer idmServer, String loginUserName) {
		// Only /admin/guide/user/addUser.jsp counts. This differs from /admin/user/addUser.jsp,
		// which gates the new-user shortcut link.
		int nums = 0;
		boolean tag = true;
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/user/addUser.jsp", null)) {
			nums = nums + 1;
		}
		if (nums == 0) {
			tag = false;
		}
		return tag;
	}
	
	// “用户向导”中的编辑向导是否启用, 当“编辑用户信息”、“为用户重新分配机构”、“为用户重新分配角色”、“用户所具有的访问权限”四个链接都无权限时为false,否则为true
	public static boolean isDisEditUserGuide(IdentityServer idmServer, String loginUserName) {
		// True when any of the four edit-guide pages is permitted, so nums ranges from 0 to 4.
		int nums = 0;
		boolean tag = true;
		
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/user/editUserInfo.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/user/assignGroupNew.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/user/assignUserToRole.jsp", null)) {
			nums = nums + 1;
		}
		if (idmServer.getModelService().getPermissionServer()
				.havePermission(loginUserName, "/admin/guide/user/listUserAccess.jsp", null)) {
			nums = nums + 1;
		}
		if (nums == 0) {
			tag = false;
		}
		return tag;
	}
	
	// 获得启用标记串，以逗号分隔，用户为 "1", 机构为 "2", 应用为 "3", 系统为 "4"
	public static String getDisTagStr(IdentityServer idmServer, String loginUserName) {
		// Tags are added in ascending order, each followed by a comma, so the result holds zero to
		// four digits: for example "1,3," when only the user and application tests pass, or ""
		// when none pass. StringTokenizer skips the trailing comma, so callers never see an empty
		// token. Tag 1 uses the same OR as createUserHtml.
		StringBuffer a = new StringBuffer();
		if (isDisUserGuide(idmServer, loginUserName)
				|| isDisUserShortCut(idmServer, loginUserName)) {
			a.append("1").append(",");
		}
		if (isDisGroupShortCut(idmServer, loginUserName)) {
			a.append("2").append(",");
		}
		if (isDisCoAppShortCut(idmServer, loginUserName)) {
			a.append("3").append(",");
		}
		if (isDisSysShortCut(idmServer, loginUserName)) {
			a.append("4").append(",");
		}

		return a.toString();
	}

	// 获得单行TD的HTML
	private static String getOneTRHtml(IdentityServer idmServer, String loginUserName, 
						StringTokenizer st, String path) {
		// Expects one or two remaining tokens. The first becomes a right-aligned 50% cell, and the
		// second a 40% cell, which is a non-breaking space when only one token remains.
		StringBuffer a = new StringBuffer();
		a.append("<tr height=\"120px\">");
		
		// Taking a token lowers countTokens, so after this branch the count is 0 and the two-token
		// branch cannot also fire. With any other count, an empty row is emitted.
		if (st.countTokens() == 1) {
			a.append("<td width=\"50%\" align=\"right\" >");
			a.append(getItemByTagHtml(st.nextToken().toString(), idmServer, loginUserName, path));
			a.append("</td>");
			a.append("<td width=\"40%\" >");
			a.append("&nbsp;");
			a.append("</td>");
		}
		if (st.countTokens() == 2) {
			a.append("<td width=\"50%\" align=\"right\" >");
			a.append(getItemByTagHtml(st.nextToken().toString(), idmServer, loginUserName, path));
			a.append("</td>");
			a.append("<td width=\"40%\" >");
			a.append(getItemByTagHtml(st.nextToken().toString(), idmServer, loginUserName, path));
			a.append("</td>");
		}
		a.append("</tr>");
		
		return a.toString();
	}
	
	// 获得2行TD的HTML
	private static String getTwoTRHtml(IdentityServer idmServer, String loginUserName, 
			StringTokenizer st, String path) {
		// Lays out three or four sections as a two-column grid filled row by row. Example: tokens
		// 1,2,4 give user|group on the first row and system|blank on the second.
		StringBuffer a = new StringBuffer();
		
		// Consuming three tokens drops the count to 0, so the four-token branch is skipped. Any
		// count other than 3 or 4 leaves the result empty.
		if (st.countTokens() == 3) {
			a.append("<tr height=\"120px\">");
			a.append("<td width=\"50%\" align=\"right\" >");
			a.append(getItemByTagHtml(st.nextToken().toString(), idmServer, loginUserName, path));
			a.append("</td>");
			a.append("<td width=\"40%\" >");
			a.append(getItemByTagHtml(st.nextToken().toString(), idmServer, loginUserName, path));
			a.append("</td>");
			a.append("</tr>");
			a.append("<tr height=\"120px\">");
			// Second-row cells set no width and follow the column widths set by the first row.
			a.append("<td align=\"right\" >");
			a.append(getItemByTagHtml(st.nextToken().toString(), idmServer, loginUserName, path));
			a.append("</td>");
			a.append("<td>");
			a.append("&nbsp;");
			a.append("</td>");
			a.append("</tr>");
		}
		if (st.countTokens() == 4) {
			a.append("<tr height=\"120px\">");
			a.append("<td width=\"50%\" align=\"right\" >");
			a.append(getItemByTagHtml(st.nextToken().toString(), idmServer, loginUserName, path));
			a.append("</td>");
			a.append("<td width=\"40%\" >");
			a.append(getItemByTagHtml(st.nextToken().toString(), idmServer, loginUserName, path));
			a.append("</td>");
			a.append("</tr>");
			a.append("<tr height=\"120px\">");
			a.append("<td align=\"right\" >");
			a.append(getItemByTagHtml(st.nextToken().toString(), idmServer, loginUserName, path));
			a.append("</td>");
			a.append("<td>");
			a.append(getItemByTagHtml(st.nextToken().toString(), idmServer, loginUserName, path));
			a.append("</td>");
			a.append("</tr>");
		}
		
		return a.toString();
	}
	
	// 根据字符获取相应的Item HTML, 用户为1，机构为 2，应用为3，系统为4
	private static String getItemByTagHtml(String tag, IdentityServer idmServer, String loginUserName, String path) {
		// Tokens come from getDisTagStr, so they are only "1" to "4". Any other integer gives an
		// empty string, and a non-numeric token makes Integer.parseInt throw
		// NumberFormatException.
		String htmlStr = null;
		switch (Integer.parseInt(tag)) {
			case 1: htmlStr = createUserHtml(idmServer, loginUserName, path);
					break;
			case 2: htmlStr = createGroupHtml(idmServer, loginUserName, path);
					break;
			case 3: htmlStr = createCoAppHtml(idmServer, loginUserName, path);
					break;
			case 4: htmlStr = createSysHtml(idmServer, loginUserName, path);
					break;
			default : {
			    return "";
			}
		}
		
		return htmlStr;
	}
	
	/************************************************ 主入口方法 ********************************************************************/
	// 获取整个表格的HTML
	public static String createTableHtml(IdentityServer idmServer, String loginUserName, String path) {
		// The tag string is computed once. Its tokenizer is shared with the layout helpers, which
		// consume the tokens as they place sections.
		String tagStr = getDisTagStr(idmServer, loginUserName);
		StringBuffer a = new StringBuffer();
		StringTokenizer st = new StringTokenizer(tagStr, ",");
		a.append("<table width=\"100%\" border=\"0px\" style=\"text-align: left\">");
		
		// One or two sections fit in one row. Zero sections emit no guide row at all, leaving only
		// the optional chart.
		if (st.countTokens() <= 2 && st.countTokens() > 0) {
			a.append(getOneTRHtml(idmServer, loginUserName, st, path));
		}
		// Checked after the one-row branch, which drains the tokenizer to zero, so the two
		// conditions never both fire for one call.
		if (st.countTokens() >= 3) {
			a.append(getTwoTRHtml(idmServer, loginUserName, st, path));
		}
		// The chart rows are added independently of the guides, so a user with only chart
		// permission gets a table holding just the chart.
		if (isDisChart(idmServer, loginUserName)) {
			a.append(getChartHtml(idmServer, loginUserName, path));
		}
		a.append("</table>");
		
		return a.toString();
	}
}
