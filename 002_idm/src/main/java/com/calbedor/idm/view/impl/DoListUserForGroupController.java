/*
 * Prepares the admin page that lists the users of one group. handleRequest reads search and paging
 * parameters, resolves the selected group and the user source it belongs to, and runs one of
 * several user queries. It then stores the result page, the single-user operations the caller may
 * use, the group's parent and sub groups and the caller's minimum role level as request attributes
 * for the view. The static helpers turn similar request parameters into SearchItems, a
 * search-condition log text, a display value for one field, or a list of single-user Operation
 * entries. No state is kept between calls: everything passes through the request and the
 * IdentityServer argument.
 */
package com.calbedor.idm.view.impl;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.permission.service.IRoleService;
import com.calbedor.idm.model.service.group.IGroupService;
import com.calbedor.idm.model.service.user.IUserService;
import com.calbedor.idm.model.service.user.SearchItem;
import com.calbedor.idm.model.service.user.SearchItems;
import com.calbedor.idm.model.service.user.UserSearchService;
import com.calbedor.idm.model.user.IGroupManager;
import com.calbedor.idm.model.usersource.IUserSourceManager;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.model.usersource.UserSourceConst;
import com.calbedor.idm.model.usersource.accessor.IUserSourceAccessor;
import com.calbedor.idm.ui.Operation;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.MenuUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;
import com.calbedor.idm.view.IViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Declares no fields, so one instance holds nothing from one request to the next; handleRequest
 * and the static helpers work only on their arguments.
 */
public class DoListUserForGroupController implements IViewController {
	/**
	 * Expects the request attributes loginUserName and currentUser to be set before the call;
	 * currentUser is dereferenced near the end for a permission check. The method writes nothing
	 * to the response; its results are the request attributes it sets.
	 */
	public void handleRequest(HttpServletRequest request, HttpServletResponse response, IdentityServer idmServer) throws Exception {
		String loginUserName = (String) request.getAttribute("loginUserName");
		User currentUser = (User) request.getAttribute("currentUser");
		IGroupService groupService = idmServer.getModelService().getServiceContext().getGroupService();
		IUserService userService = idmServer.getModelService().getServiceContext().getUserService();
		IRoleService roleService = idmServer.getModelService().getServiceContext().getRoleService();
		IGroupManager groupManager = idmServer.getModelService().getGroupManager();
		// Stays empty unless the group is virtual. It is spliced into several operation labels, so
		// for ordinary groups those labels read without it.
		String rootName_label = "";
		String sourceName = RequestUtil.getParameterAndTrim(request, "sourceName");
		// A missing or blank sourceName falls back to the internal source name, so the
		// internal-source branches below run by default.
		if (StringHelper.isEmpty(sourceName)) {
			sourceName = "ids_internal";
		}
		// Both calls ask for attributes allowed to currentUser for the admin-search operation type
		// and differ only in the two boolean flags; the first result drives the basic-field loops
		// and the second the extended-field loops.
		List<CustomField> userBasicMetaData = idmServer.getModelService().getServiceContext().getUserGatewayService().listAllowedAttribute(currentUser, CustomFieldOperationType.OPERATION_TYPE_ADMIN_SEARCH, true, false);
		List<CustomField> userExtendMetaData = idmServer.getModelService().getServiceContext().getUserGatewayService().listAllowedAttribute(currentUser, CustomFieldOperationType.OPERATION_TYPE_ADMIN_SEARCH, false, true);
		List<CustomField> checkboxBasicList = new ArrayList<CustomField>();
		List<CustomField> dateBasicList = new ArrayList<CustomField>();
		List<CustomField> inputBasicList = new ArrayList<CustomField>();
		List<CustomField> otherBasicList = new ArrayList<CustomField>();
		List<CustomField> checkboxExtList = new ArrayList<CustomField>();
		List<CustomField> dateExtList = new ArrayList<CustomField>();
		List<CustomField> inputExtList = new ArrayList<CustomField>();
		List<CustomField> otherExtList = new ArrayList<CustomField>();
		// Sorts fields by their search-form element type first and by data type only after that. A
		// field whose data type is date but whose element type is Checkbox therefore lands in the
		// checkbox list, not the date list. A null or empty metadata list leaves all four lists
		// empty.
		if (userBasicMetaData != null && userBasicMetaData.size() > 0) {
			for (CustomField CustomField : userBasicMetaData) {
				if ("Checkbox".equals(CustomField.getSearchFormElementType())) {
					checkboxBasicList.add(CustomField);
				} else if ("Input".equals(CustomField.getSearchFormElementType())) {
					inputBasicList.add(CustomField);
				} else if ("dateAsLong".equals(CustomField.getDataType()) || "date".equals(CustomField.getDataType())) {
					dateBasicList.add(CustomField);
				} else {
					otherBasicList.add(CustomField);
				}
			}
		}
		// Same sorting as for the basic fields, applied to the extended fields and written to the
		// separate Ext lists.
		if (userExtendMetaData != null && userExtendMetaData.size() > 0) {
			for (CustomField CustomField : userExtendMetaData) {
				if ("Checkbox".equals(CustomField.getSearchFormElementType())) {
					checkboxExtList.add(CustomField);
				} else if ("Input".equals(CustomField.getSearchFormElementType())) {
					inputExtList.add(CustomField);
				} else if ("dateAsLong".equals(CustomField.getDataType()) || "date".equals(CustomField.getDataType())) {
					dateExtList.add(CustomField);
				} else {
					otherExtList.add(CustomField);
				}
			}
		}
		String domainName = RequestUtil.getParameterSafe(request, "domain");
		// Joins the selected role ids with a trailing underscore after each one, so ["r1","r2"]
		// becomes "r1_r2_". When nothing is selected the joined text is empty, and the single
		// pre-joined value in roleIDForAdvanceSearchPage is used instead.
		String[] roleIDForAdvanceSearch = RequestUtil.getParamterValuesAndTrim(request, "roleIDForAdvanceSearch");
		String roleidsStr = null;
		StringBuffer roleids = new StringBuffer(256);
		for (int i = 0; i < roleIDForAdvanceSearch.length; i++) {
			roleids.append(roleIDForAdvanceSearch[i]).append("_");
		}
		roleidsStr = roleids.toString();
		if (StringHelper.isEmpty(roleidsStr)) {
			roleidsStr = RequestUtil.getParameterSafe(request, "roleIDForAdvanceSearchPage");
		}
		// These flags only add search criteria when their text is exactly "true"; any other value,
		// including "TRUE", is ignored further down.
		String uniqueLoginForAdvanceSearch = RequestUtil.getParameterSafe(request, "uniqueLoginForAdvanceSearch");
		String activedForAdvanceSearch = RequestUtil.getParameterSafe(request, "activedForAdvanceSearch");
		String suspendForAdvanceSearch = RequestUtil.getParameterSafe(request, "suspendForAdvanceSearch");
		String realnameForAdvanceSearch = RequestUtil.getParameterSafe(request, "realnameForAdvanceSearch");
		String bindCoUserNameForAdvanceSearch = RequestUtil.getParameterSafe(request, "bindCoUserNameForAdvanceSearch");
		String caUserForAdvanceSearch = RequestUtil.getParameterAndTrim(request, "caUserForAdvanceSearch");
		String ipAutoLoginForAdvanceSearch = RequestUtil.getParameterAndTrim(request, "ipAutoLoginForAdvanceSearch");
		String ipRestrictLoginForAdvanceSearch = RequestUtil.getParameterAndTrim(request, "ipRestrictLoginForAdvanceSearch");
		String coUserName = RequestUtil.getParameterSafe(request, "coUserName");
		IUserSourceManager sourceMgr = idmServer.getModelService().getSourceMgr();
		// Fetched for the requested source; it is fetched again below if the default-group lookup
		// changes sourceName.
		IUserSourceAccessor sourceAccessor = sourceMgr.getSourceAccessor(sourceName);
		UserSearchService userSearchService = idmServer.getModelService().getServiceContext().getUserSearchService();
		String quickSearchStr = RequestUtil.getParameterAndTrim(request, "quickSearchArea");
		boolean quickSearch = RequestUtil.getParameterAsBool(request, "quickSearch", false);
		boolean advanceSearch = RequestUtil.getParameterAsBool(request, "advanceSearch", false);
		boolean basicSearch = RequestUtil.getParameterAsBool(request, "basicSearch", false);
		boolean isToVirtualGroup = RequestUtil.getParameterAsBool(request, "isToVirtualGroup", false);
		boolean exportOnSearch = RequestUtil.getParameterAsBool(request, "exportOnSearch", false);
		// likeMode only matters for external sources. Outside advanced search it is forced to
		// true, so a likeMode=false parameter has effect only together with advanceSearch.
		boolean likeMode = RequestUtil.getParameterAsBool(request, "likeMode", true);
		if (!advanceSearch) {
			likeMode = true;
		}
		boolean thisGroupAndAllSubGroups = RequestUtil.getParameterAsBool(request, "thisGroupAndAllSubGroups", false);
		// An explicit thisGroupAndAllSubGroups parameter wins. When the parameter is absent or
		// blank, the global config value decides, and that value defaults to false.
		if (StringHelper.isEmpty(RequestUtil.getParameterAndTrim(request, "thisGroupAndAllSubGroups"))) {
			thisGroupAndAllSubGroups = idmServer.getGlobalConfigMgr().getConfigValueAsBool("sys.user.search_include_all_sub_group_users", false);
		}
		// Paging is offset-based. pageNo multiplies the page size, so with pageNo 2 and the
		// default size 15 the query starts at row 30, and page 0 starts at row 0.
		int maxResult = RequestUtil.getParameterAsPositiveInt(request, "pageSize", 15);
		int pageNo = RequestUtil.getParameterAsInt(request, "pageNo");
		int startPos = pageNo * maxResult;
		String groupName = RequestUtil.getParameterAndTrim(request, "groupName");
		// The group name can arrive URL-encoded. It is decoded once, only when UrlUtil reports it
		// as encoded, so a plain name passes through untouched.
		if (UrlUtil.isUrlEncoded(groupName)) {
			groupName = UrlUtil.decode(groupName);
		}
		// The group name is passed as the id. Only internal groups are found this way; external
		// sources re-resolve the group below.
		Group selectedGroup = groupService.findGroupById(groupName);
		// Read before the default-group fallback, so source describes the source named in the
		// request even if sourceName changes afterwards.
		UserSource source = sourceMgr.getUserSource(sourceName);
		// With no group requested, the group the current user directly administers is used, and
		// both groupName and sourceName switch to it. The accessor is refetched in either case; if
		// no default group exists, sourceName is unchanged and the same source's accessor comes
		// back.
		if (selectedGroup == null && StringHelper.isEmpty(groupName)) {
			selectedGroup = groupService.getDefaultGroupByDirectGroupAdmin(currentUser);
			if (selectedGroup != null) {
				groupName = selectedGroup.getGroupName();
				sourceName = selectedGroup.getSourceName();
			}
			sourceAccessor = sourceMgr.getSourceAccessor(sourceName);
		}
		// For an external source the group always comes from that source's accessor, replacing any
		// internal lookup. The group's own source name, when present, overrides sourceName for the
		// rest of the method.
		if (!UserCreator.isInternalSource(sourceName)) {
			selectedGroup = sourceAccessor.findGroup(groupName);
			if (selectedGroup != null && !StringHelper.isEmpty(selectedGroup.getSourceName())) {
				sourceName = selectedGroup.getSourceName();
			}
		}
		boolean isVirtualInGroup = false;
		if (selectedGroup != null) {
			isVirtualInGroup = selectedGroup.isVirtual();
		}
		// The parameter defaults to the group's own flag and is then ORed with it. A request can
		// mark a non-virtual group as virtual, but it cannot unmark a virtual group.
		boolean isVirtual = RequestUtil.getParameterAsBool(request, "isVirtual", isVirtualInGroup);
		isVirtual = isVirtualInGroup || isVirtual;
		if (isVirtual) {
			rootName_label = "虚拟组织";
		}
		// In virtual mode, a name the group manager does not know is cleared. The queries and URLs
		// below then run with an empty group name.
		if (isVirtual) {
			if (idmServer.getModelService().getGroupManager().findGroupByName(groupName) == null) {
				groupName = "";
			}
		}
		String propValue = RequestUtil.getParameterAndTrim(request, "propValue");
		// Any of the three search flags makes this a search; otherwise a non-empty propValue alone
		// does. On the internal path each search branch also needs its own flag, so propValue
		// without a flag falls through to the plain group listing.
		boolean isSearch = advanceSearch || basicSearch || quickSearch;
		if (!isSearch) {
			isSearch = !StringHelper.isEmpty(propValue);
		}
		// Stays null when no branch below applies, for example an internal source with no search
		// and an empty group name; actualCount then reports 0.
		PagedList pl = null;
		if (UserCreator.isInternalSource(sourceName)) {
			// The branches are tried in a fixed order: basic, advanced, quick, virtual group, then
			// plain group listing. If several search flags are set, only the first matching branch
			// runs.
			if (isSearch && basicSearch) {
				// Basic search matches userName with the like flag set, and adds the quick-search
				// text as both field and value with the flag off. With neither value present, the
				// search runs with an empty SearchItems.
				SearchItems searchItems = new SearchItems();
				if (!StringHelper.isEmpty(propValue)) {
					searchItems.addSearchItem(new SearchItem("userName", propValue, true));
				}
				if (!StringHelper.isEmpty(quickSearchStr)) {
					searchItems.addSearchItem(new SearchItem(quickSearchStr, quickSearchStr, false));
				}
				pl = userSearchService.pagedUsers(searchItems, groupName, thisGroupAndAllSubGroups, sourceName, startPos, maxResult, currentUser);
			} else if (isSearch && advanceSearch) {
				// Advanced search builds one or more criteria per allowed basic field from request
				// parameters named after that field.
				SearchItems searchItems = new SearchItems();
				for (CustomField customField : userBasicMetaData) {
					String fieldValue = "";
					// Range fields read five parameters named by prefixing the field name, so a
					// field called size is read from -begin-size, -end-size, -greater-size,
					// -lesser-size and -equal-size.
					if ("MultipleInput".equals(customField.getSearchFormElementType())) {
						String beginValue = RequestUtil.getParameterAndTrim(request, new StringBuilder("-begin-").append(customField.getFieldName()).toString());
						String endValue = RequestUtil.getParameterAndTrim(request, new StringBuilder("-end-").append(customField.getFieldName()).toString());
						String greaterValue = RequestUtil.getParameterAndTrim(request, new StringBuilder("-greater-").append(customField.getFieldName()).toString());
						String lesserValue = RequestUtil.getParameterAndTrim(request, new StringBuilder("-lesser-").append(customField.getFieldName()).toString());
						String equalValue = RequestUtil.getParameterAndTrim(request, new StringBuilder("-equal-").append(customField.getFieldName()).toString());
						// Any value containing '-' is taken as a formatted date-time in the shown
						// pattern and replaced by its milliseconds. A result of -1 empties the
						// value, so that bound is dropped. A value without '-', such as 1500,
						// passes unchanged.
						if (!StringHelper.isEmpty(beginValue) && beginValue.indexOf("-") != -1) {
							long longValue = DateUtil.stringToTimeMillis(beginValue, "yyyy-MM-dd HH:mm:ss:SSS");
							beginValue = longValue == -1l? "":String.valueOf(longValue);
						}
						// The end bound is converted with a different helper, getDayEndAsMillis,
						// using the same pattern. As with the begin bound, a -1 result empties the
						// value.
						if (!StringHelper.isEmpty(endValue) && endValue.indexOf("-") != -1) {
							long longValue = com.calbedor.dev4.jdk16.utils.DateUtil.getDayEndAsMillis(endValue, "yyyy-MM-dd HH:mm:ss:SSS");
							System.out.println("end value:"+longValue);
							System.out.println("end value as string :"+DateUtil.timeMillisToString(longValue, "yyyy-MM-dd HH:mm:ss:SSS"));
							endValue = longValue == -1l? "":String.valueOf(longValue);
						}
						// greater, lesser and equal are converted with the same pattern, but the
						// converted text is stored without the -1 check used for begin and end.
						if (!StringHelper.isEmpty(greaterValue) && greaterValue.indexOf("-") != -1) {
							greaterValue = String.valueOf(DateUtil.stringToTimeMillis(greaterValue, "yyyy-MM-dd HH:mm:ss:SSS"));
						}
						if (!StringHelper.isEmpty(lesserValue) && lesserValue.indexOf("-") != -1) {
							lesserValue = String.valueOf(DateUtil.stringToTimeMillis(lesserValue, "yyyy-MM-dd HH:mm:ss:SSS"));
						}
						if (!StringHelper.isEmpty(equalValue) && equalValue.indexOf("-") != -1) {
							equalValue = String.valueOf(DateUtil.stringToTimeMillis(equalValue, "yyyy-MM-dd HH:mm:ss:SSS"));
						}
						// The three begin/end checks are mutually exclusive: both values give a
						// pair of criteria, otherwise whichever one is present gives a single
						// criterion. The end operator is chosen after conversion, so a millisecond
						// string such as 1700 contains no '-' and gets '<'.
						if (!StringHelper.isEmpty(beginValue) && !StringHelper.isEmpty(endValue)) {
							searchItems.addSearchItem(new SearchItem(new StringBuilder("-begin-").append(customField.getFieldName()).toString(), beginValue, ">="));
							searchItems.addSearchItem(new SearchItem(new StringBuilder("-end-").append(customField.getFieldName()).toString(), endValue, endValue.indexOf("-") != -1?"<=":"<"));
						}
						if (!StringHelper.isEmpty(beginValue) && StringHelper.isEmpty(endValue)) {
							searchItems.addSearchItem(new SearchItem(new StringBuilder("-begin-").append(customField.getFieldName()).toString(), beginValue, ">="));
						}
						if (StringHelper.isEmpty(beginValue) && !StringHelper.isEmpty(endValue)) {
							searchItems.addSearchItem(new SearchItem(new StringBuilder("-end-").append(customField.getFieldName()).toString(), endValue, endValue.indexOf("-") != -1?"<=":"<"));
						}
						// The greater, lesser and equal criteria are independent of the begin/end
						// pair and of each other; any non-empty one adds its own item with '>',
						// '<' or '='.
						if (!StringHelper.isEmpty(greaterValue)) {
							searchItems.addSearchItem(new SearchItem(new StringBuilder("-greater-").append(customField.getFieldName()).toString(), greaterValue, ">"));
						}
						if (!StringHelper.isEmpty(lesserValue)) {
							searchItems.addSearchItem(new SearchItem(new StringBuilder("-lesser-").append(customField.getFieldName()).toString(), lesserValue, "<"));
						}
						if (!StringHelper.isEmpty(equalValue)) {
							searchItems.addSearchItem(new SearchItem(new StringBuilder("-equal-").append(customField.getFieldName()).toString(), equalValue, "="));
						}
					} else if ("Checkbox".equals(customField.getSearchFormElementType())) {
						String[] fieldValueArray = request.getParameterValues(customField.getFieldName());
						StringBuffer fieldValueBuffer = new StringBuffer();
						if (fieldValueArray != null && fieldValueArray.length > 0) {
							for (int i = 0; i < fieldValueArray.length; i++) {
								String value = fieldValueArray[i];
								if (!StringHelper.isEmpty(value)) {
									if (StringHelper.isEmpty(fieldValueBuffer.toString())) {
										fieldValueBuffer.append(value);
									} else {
										fieldValueBuffer.append(";").append(value);
									}
								}
							}
							searchItems.addSearchItem(new SearchItem(customField.getFieldName(), fieldValueBuffer.toString(), false));
						}
					} else {
						// Other fields use their trimmed value. Like matching is on only when the
						// companion parameter, the field name followed by LikeSearch, is exactly
						// "true".
						fieldValue = RequestUtil.getParameterAndTrim(request, customField.getFieldName());
						String like = RequestUtil.getParameterAndTrim(request, new StringBuilder(String.valueOf(customField.getFieldName())).append("LikeSearch").toString());
						if (!StringHelper.isEmpty(fieldValue)) {
							searchItems.addSearchItem(new SearchItem(customField.getFieldName(), fieldValue, "true".equals(like)));
						}
					}
				}
				// Extended fields are all handled as plain values, whatever their element type,
				// and use the same LikeSearch companion parameter.
				for (CustomField customField : userExtendMetaData) {
					String fieldValue = RequestUtil.getParameterAndTrim(request, customField.getFieldName());
					String like = RequestUtil.getParameterAndTrim(request, new StringBuilder(String.valueOf(customField.getFieldName())).append("LikeSearch").toString());
					if (!StringHelper.isEmpty(fieldValue)) {
						searchItems.addSearchItem(new SearchItem(customField.getFieldName(), fieldValue, "true".equals(like)));
					}
				}
				if (!StringHelper.isEmpty(domainName)) {
					searchItems.addSearchItem(new SearchItem("domainName", domainName, true));
				}
				// The underscore-joined role id text is passed as one value with the flag on.
				if (!StringHelper.isEmpty(roleidsStr)) {
					searchItems.addSearchItem(new SearchItem("roleids", roleidsStr, true));
				}
				// Each flag maps to a different search field name, for example
				// activedForAdvanceSearch to start and realnameForAdvanceSearch to status. The
				// item's value is the literal "true".
				if ("true".equals(uniqueLoginForAdvanceSearch)) {
					searchItems.addSearchItem(new SearchItem("uniqueLogin", uniqueLoginForAdvanceSearch, true));
				}
				if ("true".equals(activedForAdvanceSearch)) {
					searchItems.addSearchItem(new SearchItem("start", activedForAdvanceSearch, true));
				}
				if ("true".equals(suspendForAdvanceSearch)) {
					searchItems.addSearchItem(new SearchItem("suspend", suspendForAdvanceSearch, true));
				}
				if ("true".equals(realnameForAdvanceSearch)) {
					searchItems.addSearchItem(new SearchItem("status", realnameForAdvanceSearch, true));
				}
				if ("true".equals(bindCoUserNameForAdvanceSearch)) {
					// The special login name criterion uses the coUserName parameter, or an empty
					// string when it is blank.
					searchItems.addSearchItem(new SearchItem("coUserName", StringHelper.isEmpty(coUserName) ? "" : coUserName, true));
				}
				if ("true".equals(caUserForAdvanceSearch)) {
					searchItems.addSearchItem(new SearchItem("caInfoUsers", caUserForAdvanceSearch, true));
				}
				if ("true".equals(ipAutoLoginForAdvanceSearch)) {
					searchItems.addSearchItem(new SearchItem("ipAutoLogins", ipAutoLoginForAdvanceSearch, true));
				}
				if ("true".equals(ipRestrictLoginForAdvanceSearch)) {
					searchItems.addSearchItem(new SearchItem("ipLoginRestrictions", ipRestrictLoginForAdvanceSearch, true));
				}
				// The HQL is built from the same items, thisGroupAndAllSubGroups flag, group and
				// user as the query below. It is Base64-encoded, then URL-encoded in the server
				// encoding, then prefixed with "(BASE64)".
				if (isToVirtualGroup) {
					String hqlToSaveToVirtualGroup = userSearchService.createSearchHql(searchItems, thisGroupAndAllSubGroups, groupName, currentUser);
					if (!StringHelper.isEmpty(hqlToSaveToVirtualGroup)) {
						String encryptHql = UrlUtil.encode(Base64Util.encode(hqlToSaveToVirtualGroup), idmServer.getEncoding());
						encryptHql = "(BASE64)" + encryptHql;
					}
				}
				// Same three encoding steps as the virtual-group case, applied to the query text
				// built for export.
				if (exportOnSearch) {
					String hqlToExportOnSearch = userSearchService.createSearchHql(searchItems, thisGroupAndAllSubGroups, groupName, currentUser);
					if (!StringHelper.isEmpty(hqlToExportOnSearch)) {
						String encryptHql = UrlUtil.encode(Base64Util.encode(hqlToExportOnSearch), idmServer.getEncoding());
						encryptHql = "(BASE64)" + encryptHql;
					}
				}
				pl = userSearchService.pagedUsers(searchItems, groupName, thisGroupAndAllSubGroups, sourceName, startPos, maxResult, currentUser);
			} else if (isSearch && quickSearch) {
				// Quick search only adds the quick-search text as both field and value with the
				// flag off. A blank text runs the query with no criteria.
				SearchItems searchItems = new SearchItems();
				if (!StringHelper.isEmpty(quickSearchStr)) {
					searchItems.addSearchItem(new SearchItem(quickSearchStr, quickSearchStr, false));
				}
				pl = userSearchService.pagedUsers(searchItems, groupName, thisGroupAndAllSubGroups, sourceName, startPos, maxResult, currentUser);
			} else if (isVirtualInGroup) {
				pl = userSearchService.pagedUsers(null, groupName, thisGroupAndAllSubGroups, sourceName, startPos, maxResult, currentUser);
			} else if (!StringHelper.isEmpty(groupName)) {
				pl = userService.pagedUsersOfThisGroupAndAllSubGroups(groupName, thisGroupAndAllSubGroups, startPos, maxResult, currentUser);
			}
		}
		// External sources ignore the basic, advanced and quick distinction. Any search becomes a
		// userName lookup on propValue using likeMode.
		if (!UserCreator.isInternalSource(sourceName)) {
			if (isSearch) {
				Map userParamMap = new HashMap();
				userParamMap.put("userName", propValue);
				// The two checks are exact complements, so exactly one runs. The root group name
				// searches the whole source; any other name searches within selectedGroup and may
				// include its sub groups.
				if (UserSourceConst.EXTERNAL_USERSOURCE_ROOT_GROUP_NAME.equals(groupName)) {
					pl = sourceAccessor.searchSourceUsers(likeMode, userParamMap, startPos, maxResult);
				}
				if (!(UserSourceConst.EXTERNAL_USERSOURCE_ROOT_GROUP_NAME.equals(groupName))) {
					pl = sourceAccessor.searchUsersByGroup(selectedGroup, likeMode, userParamMap, thisGroupAndAllSubGroups, startPos, maxResult);
				}
			} else {
				// Without a search, the external source is paged with a SearchFilter carrying the
				// same offset and size as the internal queries.
				SearchFilter sf = new SearchFilter();
				sf.setMaxResults(maxResult);
				sf.setStartPos(startPos);
				// Two names count as the external root: the bare root constant, and the constant
				// prefixed with sourceName. Either one pages the whole source; anything else pages
				// selectedGroup with the flag true.
				if (UserSourceConst.EXTERNAL_USERSOURCE_ROOT_GROUP_NAME.equals(groupName) || (sourceName + UserSourceConst.EXTERNAL_USERSOURCE_ROOT_GROUP_NAME).equals(groupName)) {
					pl = sourceAccessor.pagedUser(sf);
				}
				if (!(UserSourceConst.EXTERNAL_USERSOURCE_ROOT_GROUP_NAME.equals(groupName) || (sourceName + UserSourceConst.EXTERNAL_USERSOURCE_ROOT_GROUP_NAME).equals(groupName))) {
					pl = sourceAccessor.pagedUsersByGroup(selectedGroup, sf, true);
				}
			}
		}
		// Return link embedded in many operation URLs below. groupName is URL-encoded here but
		// sourceName is not, and the whole link is appended without further encoding. Its query
		// part follows the "#anchor" marker.
		String fromUrl = request.getContextPath() + "/admin/group/listUserForGroup.jsp#anchor?groupName=" + UrlUtil.encode(groupName, idmServer.getEncoding()) + "&viewName=listUserForGroup.jsp" + "&sourceName=" + sourceName;
		// Each Operation takes a label, an optional image path, a target URL, an optional inline
		// script and a trailing null. Entries are only added for a resolved group in an internal
		// source, in the order they should appear.
		List batchUserOperations = new ArrayList();
		if ((selectedGroup != null && UserCreator.isInternalSource(sourceName))) {
			// The assign-users entry is left out for a root group and for a virtual group.
			if (!selectedGroup.isRootGroup() && !isVirtual) {
				batchUserOperations.add(new Operation("分配用户", "/admin/images/icon/assign.png", "/admin/group/assignUserForGroup.jsp?groupName=" + groupName,
						"newWindow(this.href,'','700','550','');return false;", null));
			}
			// For the group named EveryOne, the add-user link carries an empty group name. The
			// import link and the other links still pass EveryOne.
			String groupNameParam = groupName.equals("EveryOne") ? "" : groupName;
			if (!isVirtual) {
				batchUserOperations.add(new Operation("新建用户", "/admin/images/icon/add.png", "/admin/user/addUser.jsp?groupName=" + groupNameParam,
						"newWindow(this.href,'','720','550','');return false;", null));
				batchUserOperations.add(new Operation("导入用户", "/admin/images/importUser.png", "/admin/user/import.jsp?groupName=" + groupName,
						"newWindow(this.href,'','700','550','');return false;", null));
			}
			batchUserOperations.add(new Operation("审核用户", null, "/admin/audit/list.jsp?groupName=" + groupName, "", null));
			batchUserOperations.add(new Operation("激活用户", null, "/admin/registration/list.jsp?groupName=" + groupName, "newWindow(this.href,'','700','550','');return false;", null));
			batchUserOperations.add(new Operation("导出用户", "/admin/images/exportUser.png", "/admin/user/export.jsp?groupId=" + groupName, "newWindow(this.href,'','700','550','');return false;", null));
			// Root and non-root groups get different entries: a non-root group gets batch remove
			// and batch assign, while only a root group gets batch delete.
			if (!selectedGroup.isRootGroup()) {
				batchUserOperations.add(new Operation("从当前" + rootName_label + "中批量移除用户", null, "/admin/group/batchRemoveUsersFromGroup.jsp?groupName=" + groupName,
						"batchRemoveUsersFromGroup();return false;", null));
			}
			if (!selectedGroup.isRootGroup()) {
				batchUserOperations.add(new Operation("为当前" + rootName_label + "批量分配用户", null, "/admin/group/batchAssignUsersForGroup.jsp?groupName=" + groupName,
						"newWindow(this.href,'','700','550','');return false;", null));
			}
			if (selectedGroup.isRootGroup()) {
				batchUserOperations.add(new Operation("删除用户", null, "/admin/user/batchDeleteUsers.jsp?groupName=" + groupName, "batchDeleteUsers();return false;", null));
			}
			batchUserOperations.add(new Operation("停用用户", null, "/admin/user/batchStopUsers.jsp", "batchActiveOrStopUsers('batchStopUsers','../user/batchStopUsers.jsp');return false;", null));
			batchUserOperations.add(new Operation("启用用户", null, "/admin/user/batchActiveUsers.jsp", "batchActiveOrStopUsers('batchActiveUsers','../user/batchActiveUsers.jsp');return false;", null));
			batchUserOperations.add(new Operation("重置选中用户密码", null, "/admin/user/batchResetUserPwd.jsp", "batchResetPwd();return false;", null));

			// The reset-all-passwords entry appears only when this config key is true; the key
			// defaults to false.
			if (idmServer.getModelService().getGlobalConfigMgr().getConfigValueAsBool("sys.user.whether.display.reset.all.users.pwd", false)) {
				batchUserOperations.add(new Operation("重置系统所有用户密码", null, "/admin/user/resetAllUsersPwd.jsp", "resetAllUsersPwd();return false;", null));
			}
			if (idmServer.hasCA()) {
				batchUserOperations.add(new Operation("设置用户认证方式", null, "/admin/user/restriction/authby/batchAddCAAuthUsers.jsp", "batchAddCAAuthUsers(); return false", null));
			}
			batchUserOperations.add(new Operation("用户清理向导", null, "/admin/group/listUserForCleanInGroup.jsp?groupName=" + groupName, "newWindow(this.href,'','720','550','');return false;", null));
			// The import and export history entries are each gated by their own permission check
			// on currentUser.
			if (idmServer.getModelService().getPermissionServer().haveImportPermission(currentUser)) {
				batchUserOperations.add(new Operation("导入历史", null, "/admin/group/listMigrateJobs.jsp?groupName=" + groupName + "&operateType=" + "user_import_type",
						"newWindow(this.href,'','720','550','');return false;", null));
			}
			if (idmServer.getModelService().getPermissionServer().haveExportPermission(currentUser)) {
				batchUserOperations.add(new Operation("导出历史", null, "/admin/group/listMigrateJobs.jsp?groupName=" + groupName + "&operateType=" + "user_export_type",
						"newWindow(this.href,'','720','550','');return false;", null));
			}
		}
		// {1} is left in these URLs and scripts as a placeholder; nothing in this method
		// substitutes it.
		List singleUserOperations = new ArrayList();
		singleUserOperations.add(new Operation("修改", "/admin/images/icon_edit.gif", "/admin/user/editUserInfo.jsp?userName={1}&groupName=" + groupName + "&sourceName=" + sourceName + "&fromUrl="
				+ fromUrl, null, null));
		// Group assignment per user is offered only for the internal source and non-virtual mode.
		if ((UserCreator.isInternalSource(sourceName)) && !isVirtual) {
			singleUserOperations.add(new Operation("分配" + rootName_label, "/admin/images/icon/groupTree1.png", "/admin/group/assignGroupNew.jsp?userName={1}&groupName=" + groupName + "&fromUrl="
					+ fromUrl, null, null));
		}
		singleUserOperations.add(new Operation("分配角色", "/admin/images/user-group.png", "/admin/permission/role/assignUserToRole.jsp?isVirtual="+isVirtual+"&userName={1}&groupName=" + groupName
				+ "&sourceName="+sourceName+"&fromUrl=" + fromUrl, null, null));
		singleUserOperations.add(new Operation("访问控制", "/admin/images/icon/key.gif", "/admin/user/access/listUserAccess.jsp?userName={1}&groupName=" + groupName
				+"&sourceName="+sourceName + "&fromUrl=" + fromUrl, null, null));
		singleUserOperations.add(new Operation("特殊帐号映射", null, "/admin/mapping/listForUser.jsp?userName={1}&fromUrl=" + fromUrl, null, null));
		singleUserOperations.add(new Operation("帐号绑定", null, "/admin/user/accountmapping/listAccountMapping.jsp?userName={1}&fromUrl=" + fromUrl, null, null));
		// The reset-password entry depends on the UserSource looked up from the requested source
		// name, not on the possibly updated sourceName.
		if (source.isInternalSource() || source.isLDAP()) {
			singleUserOperations.add(new Operation("重置密码", null, "/admin/user/resetUserPwd.jsp?userName={1}&groupName=" + groupName + "&sourceName=" + sourceName + "&fromUrl=" + fromUrl, null,
					null));
		}
		// Entries in this block need both a resolved group and the internal source, the same
		// condition as the batch operations.
		if ((selectedGroup != null && UserCreator.isInternalSource(sourceName))) {
			singleUserOperations.add(new Operation("停用/启用", null, "/admin/user/activeOrStopUser.jsp?userName={1}&fromUrl=" + fromUrl, null, null));
			singleUserOperations.add(new Operation("注销登录", null, "/admin/user/do_kickoutUser.jsp?userName={1}&fromUrl=" + fromUrl,
					"if(confirm('确认强制注销用户[{1}]吗?'))window.location.href=this.href;return false;", null));
			singleUserOperations.add(new Operation("唯一登录", null, "/admin/user/viewUniqueLogin.jsp?userName={1}&sourceName=" + sourceName + "&fromUrl=" + fromUrl, null, null));
			singleUserOperations.add(new Operation("设置应用开发者权限", null, "/admin/user/openOrCancelApplyCoApp.jsp?userName={1}&fromUrl=" + fromUrl, null, null));
			singleUserOperations.add(new Operation("绑定CA证书", null, "/admin/user/editCAInfo.jsp?userName={1}&fromUrl=" + fromUrl, null, null));

			// Deleting a single user is offered only when the group name is exactly EveryOne, case
			// included.
			if ("EveryOne".equals(groupName)) {
				singleUserOperations.add(new Operation("删除用户", null, "/admin/user/deleteUser.jsp?userName={1}", "deleteUser('{1}');return false;", null));
			}
			// The confirmation script embeds the label and the group's display name directly into
			// its quoted text.
			if (!selectedGroup.isRootGroup() && !isVirtual) {
				singleUserOperations.add(new Operation("从当前" + rootName_label + "移除用户", null, "/admin/group/do_removeUserFromGroup.jsp?userName={1}&groupName=" + groupName
						+ "&isIncludeAllSubGroups=false",
						"if(confirm('确认要将用户[{1}]从当前" + rootName_label + "[" + selectedGroup.getDisplayName() + "]中移除吗?'))window.location.href=this.href;return false;", null));
			}
			singleUserOperations.add(new Operation("修改排序", null, "/admin/user/editUserDisplayOrder.jsp?userName={1}&groupName=" + groupName + "&fromUrl=" + fromUrl, null, null));
			singleUserOperations.add(new Operation("撤销用户实名身份", null, "/admin/audit/revokeRealNameAuth.jsp?userName={1}&sourceName=" + sourceName + "&fromUrl=" + fromUrl, null,
					null));
			singleUserOperations.add(new Operation("用户属性修改历史", null, "/admin/log/userAttrChangeList.jsp?userName={1}&flag=true&fromUrl=" + fromUrl,
					"newWindow(this.href,'','700','550','');return false;", null));
		}


		singleUserOperations.add(new Operation("应用" + rootName_label + "分配", null, "/admin/coapp/authorizationproxy/viewGroups.jsp?userName={1}&fromUrl=" + fromUrl, null, null));
		singleUserOperations.add(new Operation("应用角色分配", null, "/admin/coapp/authorizationproxy/viewRoles.jsp?userName={1}&sourceName=" + sourceName + "&fromUrl=" + fromUrl, null, null));

		// The label is composed from the domain service's meta name, so it follows that service
		// rather than a fixed string.
		singleUserOperations.add(new Operation("所属" + idmServer.getModelService().getServiceContext().getDomainService().getDomainMetaName(), null, "/admin/domain/userDomainAssignment.jsp?userName={1}&sourceName=" + sourceName + "&fromUrl=" + fromUrl, null, null));
		// Only the list filtered by MenuUtil for the current user and group reaches the view.
		List allowedSingleUserOperations = MenuUtil.getAllowedOpers(idmServer, currentUser, singleUserOperations, groupName);
		// Checks the current user's permission on the role-assignment page within this group; the
		// result goes straight to the request.
		boolean canCancelRole = idmServer.getModelService().getPermissionServer().havePermission(currentUser.getUserName(), "/admin/permission/role/assignUserToRole.jsp", groupName);

		request.setAttribute("allowedSingleUserOperations", allowedSingleUserOperations);
		request.setAttribute("canCancelRole", canCancelRole);
		// Reports 0 when no query ran or the total is not positive; otherwise the page's total
		// item count.
		int actualCount = 0;
		if (pl != null && pl.getItemTotal() > 0) {
			actualCount = pl.getItemTotal();
		}
		request.setAttribute("actualCount", actualCount);
		request.setAttribute("pl", pl);

		List parentGroups = null;
		List subGroups = null;
		// Both lists stay null when no group was resolved, and the view receives null for both.
		if (selectedGroup != null) {
			parentGroups = groupManager.listParentGroups(selectedGroup);
			subGroups = groupManager.listSubGroups(selectedGroup);
		}
		request.setAttribute("parentGroups", parentGroups);
		request.setAttribute("subGroups", subGroups);

		int minRoleLevelOfUser = -1;
		// The login name admin gets -1 without a lookup; every other login name is resolved by the
		// role service.
		if (!"admin".equals(loginUserName)) {
			minRoleLevelOfUser = roleService.getMinRoleLevelOfUser(loginUserName);
		}
		request.setAttribute("minRoleLevelOfUser", minRoleLevelOfUser);
	}

	/**
	 * Adds the criteria for one field to searchItems, using the same parameter names as the inline
	 * advanced search with some differences. Only fields whose data type is date or dateAsLong get
	 * date conversion, and both bounds use stringToTimeMillis. The end bound always uses '<='.
	 * There are no greater, lesser or equal bounds, and fields that allow batch search get an
	 * extra criterion.
	 */
	public static void buildSearchItems(HttpServletRequest request, SearchItems searchItems, CustomField customField) throws IdMException {
		String fieldValue = "";
		if ("MultipleInput".equals(customField.getSearchFormElementType())) {
			String beginValue = RequestUtil.getParameterAndTrim(request, new StringBuilder("-begin-").append(customField.getFieldName()).toString());
			String endValue = RequestUtil.getParameterAndTrim(request, new StringBuilder("-end-").append(customField.getFieldName()).toString());
			// Example: for a date field, a begin value containing '-' becomes milliseconds; for a
			// text field, the same value is kept as typed.
			if (!StringHelper.isEmpty(beginValue) && beginValue.indexOf("-") != -1 && ("date".equals(customField.getDataType()) || "dateAsLong".equals(customField.getDataType()))) {
				long longValue = DateUtil.stringToTimeMillis(beginValue, "yyyy-MM-dd HH:mm:ss:SSS");
				beginValue = longValue == -1l? "":String.valueOf(longValue);
			}
			if (!StringHelper.isEmpty(endValue) && endValue.indexOf("-") != -1 && ("date".equals(customField.getDataType()) || "dateAsLong".equals(customField.getDataType()))) {
				long longValue = DateUtil.stringToTimeMillis(endValue, "yyyy-MM-dd HH:mm:ss:SSS");
				endValue = longValue == -1l? "":String.valueOf(longValue);
			}
			// As in the inline version, exactly one of these three checks can match: both bounds,
			// begin only, or end only.
			if (!StringHelper.isEmpty(beginValue) && !StringHelper.isEmpty(endValue)) {
				searchItems.addSearchItem(new SearchItem(new StringBuilder("-begin-").append(customField.getFieldName()).toString(), beginValue, ">="));
				searchItems.addSearchItem(new SearchItem(new StringBuilder("-end-").append(customField.getFieldName()).toString(), endValue, "<="));
			}
			if (!StringHelper.isEmpty(beginValue) && StringHelper.isEmpty(endValue)) {
				searchItems.addSearchItem(new SearchItem(new StringBuilder("-begin-").append(customField.getFieldName()).toString(), beginValue, ">="));
			}
			if (StringHelper.isEmpty(beginValue) && !StringHelper.isEmpty(endValue)) {
				searchItems.addSearchItem(new SearchItem(new StringBuilder("-end-").append(customField.getFieldName()).toString(), endValue, "<="));
			}
		} else if ("Checkbox".equals(customField.getSearchFormElementType())) {
			// Checkbox values are joined with ';' after skipping blanks; an all-blank non-empty
			// array still adds an item with an empty value.
			String[] fieldValueArray = request.getParameterValues(customField.getFieldName());
			StringBuffer fieldValueBuffer = new StringBuffer();
			if (fieldValueArray != null && fieldValueArray.length > 0) {
				for (int i = 0; i < fieldValueArray.length; i++) {
					String value = fieldValueArray[i];
					if (!StringHelper.isEmpty(value)) {
						if (StringHelper.isEmpty(fieldValueBuffer.toString())) {
							fieldValueBuffer.append(value);
						} else {
							fieldValueBuffer.append(";").append(value);
						}
					}
				}
				searchItems.addSearchItem(new SearchItem(customField.getFieldName(), fieldValueBuffer.toString(), false));
			}
		} else {
			fieldValue = RequestUtil.getParameterAndTrim(request, customField.getFieldName());
			String like = RequestUtil.getParameterAndTrim(request, new StringBuilder(String.valueOf(customField.getFieldName())).append("LikeSearch").toString());
			if (!StringHelper.isEmpty(fieldValue)) {
				searchItems.addSearchItem(new SearchItem(customField.getFieldName(), fieldValue, "true".equals(like)));
			}
		}
		// Reads the raw, untrimmed parameter with the BatchSearch suffix. Spaces, then semicolons,
		// then CRLF pairs become commas, so "a b;c" gives "a,b,c" and "a ;b" gives "a,,b". A lone
		// newline is not replaced. The result is trimmed and matched with "in".
		if(customField.isNeedBatchSearch()){
			String value = request.getParameter(customField.getFieldName()+"BatchSearch");
			if(!StringHelper.isEmpty(value)){
				value = value.replace(" ", ",");
				value = value.replace(";", ",");
				value = value.replace("\r\n", ",");
				searchItems.addSearchItem(new SearchItem(customField.getFieldName()+"BatchSearch", StringHelper.trim(value), "in"));
			}
		}
	}

	/**
	 * Fills searchItems and returns the accumulated log text. advanceLogStr is reassigned locally,
	 * so the caller must use the return value. roleidsStr and logRoleName come from the caller,
	 * which keeps role parsing out of this method.
	 */
	public static String buildSearchItemsForAdvanceSearch(SearchItems searchItems, List<CustomField> userBasicMetaData, List<CustomField> userExtendMetaData, HttpServletRequest request,
			String advanceLogStr, UserSearchService userSearchService, String roleidsStr, String logRoleName) throws IdMException {
		String domainName = RequestUtil.getParameterSafe(request, "domain");
		String[] coAppIdForAdvanceSearch = RequestUtil.getParamterValuesAndTrim(request, "coAppIdForAdvanceSearch");
		String[] regCoAppNameForAdvanceSearch = RequestUtil.getParamterValuesAndTrim(request, "regCoAppNameForAdvanceSearch");
		String searchStatus = RequestUtil.getParameterSafe(request, "searchStatus");
		String coUserName = RequestUtil.getParameterSafe(request, "coUserName");
		for (CustomField customField : userBasicMetaData) {
			String fieldName = customField.getFieldName();
			// These four basic fields are skipped here; their criteria come from the searchStatus
			// value further down instead.
			if ("uniqueLogin".equals(fieldName) || "actived".equals(fieldName) || "realNameStatus".equals(fieldName) || "caStr".equals(fieldName)) {
				continue;
			}
			buildSearchItems(request, searchItems, customField);
			// Log text is collected only when clickAdvanceSearch or isExportOnSearch is true;
			// criteria are added either way.
			if (RequestUtil.getParameterAsBool(request, "clickAdvanceSearch") || RequestUtil.getParameterAsBool(request, "isExportOnSearch")) {
				advanceLogStr = userSearchService.getLogSearchCondition(customField, advanceLogStr, request);
			}
		}
		for (CustomField customField : userExtendMetaData) {
			buildSearchItems(request, searchItems, customField);
			if (RequestUtil.getParameterAsBool(request, "clickAdvanceSearch") || RequestUtil.getParameterAsBool(request, "isExportOnSearch")) {
				advanceLogStr = userSearchService.getLogSearchCondition(customField, advanceLogStr, request);
			}
		}
		if (!StringHelper.isEmpty(domainName)) {
			searchItems.addSearchItem(new SearchItem("domainName", domainName, true));
			advanceLogStr += "所属品牌名称[" + domainName + "]，";
		}
		if (!StringHelper.isEmpty(roleidsStr)) {
			// Unlike the inline advanced search, the role id criterion is added with the flag off.
			searchItems.addSearchItem(new SearchItem("roleids", roleidsStr, false));
			advanceLogStr += "具有的角色[" + logRoleName + "]，";
		}
		// Multiple application ids are joined with ',' into one criterion, and the same joined
		// text goes into the log.
		if (coAppIdForAdvanceSearch != null && coAppIdForAdvanceSearch.length > 0) {
			searchItems.addSearchItem(new SearchItem("authedCoAppIDs", StringHelper.toString(coAppIdForAdvanceSearch, ","), false));
			advanceLogStr += "用户可访问的应用信息[" + StringHelper.toString(coAppIdForAdvanceSearch, ",") + "]，";
		}
		if (regCoAppNameForAdvanceSearch != null && regCoAppNameForAdvanceSearch.length > 0) {
			searchItems.addSearchItem(new SearchItem("regCoAppNames", StringHelper.toString(regCoAppNameForAdvanceSearch, ","), false));
			advanceLogStr += "用户注册应用[" + StringHelper.toString(regCoAppNameForAdvanceSearch, ",") + "]，";
		}
		// searchStatus carries a single choice, so at most one of these status criteria is added.
		// The stored value is the status name itself, not "true".
		if ("uniqueLoginForAdvanceSearch".equals(searchStatus)) {
			searchItems.addSearchItem(new SearchItem("uniqueLogin", "uniqueLoginForAdvanceSearch", true));
			advanceLogStr += "用户唯一登录[true]，";
		}
		if ("activedForAdvanceSearch".equals(searchStatus)) {
			searchItems.addSearchItem(new SearchItem("start", "activedForAdvanceSearch", true));
			advanceLogStr += "用户启用[true]，";
		}
		if ("suspendForAdvanceSearch".equals(searchStatus)) {
			searchItems.addSearchItem(new SearchItem("suspend", "suspendForAdvanceSearch", true));
			advanceLogStr += "用户停用[true]，";
		}
		if ("realnameForAdvanceSearch".equals(searchStatus)) {
			searchItems.addSearchItem(new SearchItem("status", "realnameForAdvanceSearch", true));
			advanceLogStr += "实名已认证[true]，";
		}
		if ("bindCoUserNameForAdvanceSearch".equals(searchStatus)) {
			searchItems.addSearchItem(new SearchItem("coUserName", StringHelper.isEmpty(coUserName) ? "" : coUserName, true));
			advanceLogStr += "设定特殊登录名[true]，";
		}
		if ("caUserForAdvanceSearch".equals(searchStatus)) {
			searchItems.addSearchItem(new SearchItem("caInfoUsers", searchStatus, true));
			advanceLogStr += "设置CA证书[true]，";
		}
		if ("ipRestrictLoginForAdvanceSearch".equals(searchStatus)) {
			searchItems.addSearchItem(new SearchItem("ipLoginRestrictions", searchStatus, true));
			advanceLogStr += "IP限定登录[true]，";
		}
		// Each log fragment added by this method ends with one separator character. Dropping the
		// last character removes that trailing separator; an empty string is returned unchanged.
		if (advanceLogStr.length() > 0) {
			advanceLogStr = advanceLogStr.substring(0, advanceLogStr.length() - 1);
		}
		return advanceLogStr;
	}
	/**
	 * Builds per-user operations with localized labels from message keys, using the four-argument
	 * Operation constructor. Unlike handleRequest, nothing here is filtered by permission except
	 * the label-management entry.
	 */
	public static List<Operation> buildSingleOperations(IdentityServer idmServer, String sourceName,
			boolean isVirtual, String rootName_label,String groupName, String fromUrl, UserSource source, boolean isShowCoAppDevelop, Group selectedGroup, boolean allowdCalculate,User curUser) throws IdMException {
		List singleUserOperations = new ArrayList();
		if (UserCreator.isInternalSource(sourceName) && !isVirtual) {
			singleUserOperations
					.add(new Operation(idmServer.getMessage("trsids.group.assign",rootName_label), "/admin/images/icon/groupTree1.png",
							"/admin/group/assignGroupNew.jsp?userName={1}&groupName="
									+ groupName + "&fromUrl=" + fromUrl, null));
		}
		// Because && binds tighter than ||, this reads as internal source OR (source present AND
		// LDAP). A null source is therefore accepted when sourceName is internal.
		if (UserCreator.isInternalSource(sourceName) || source != null && source.isLDAP()) {
			singleUserOperations
					.add(new Operation(
							idmServer.getMessage("trsids.user.reset_pwd"),
							null,
							"/admin/user/resetUserPwd.jsp?userName={1}&groupName="
									+ groupName + "&sourceName=" + sourceName
									+ "&fromUrl=" + fromUrl, null));
		}
		// Access control is the one entry added for every source, group and mode.
		singleUserOperations
				.add(new Operation(idmServer.getMessage("trsids.user.access_control"),
						"/admin/images/icon/key.gif",
						"/admin/user/access/listUserAccess.jsp?userName={1}&groupName="
								+ groupName + "&sourceName="+sourceName+
								"&fromUrl=" + fromUrl,
						null));
		// Everything below needs both a resolved group and the internal source; otherwise only the
		// first two or three entries are returned.
		if (selectedGroup != null) {
			if (UserCreator.isInternalSource(sourceName)) {
				singleUserOperations
						.add(new Operation(idmServer.getMessage("trsids.user.edit"),
								"/admin/images/icon_edit.gif",
								"/admin/user/editUserInfo.jsp?userName={1}&groupName="
										+ groupName + "&sourceName="
										+ sourceName + "&fromUrl=" + fromUrl,
								null));
				singleUserOperations.add(new Operation(idmServer.getMessage("trsids.user.mapping"), null,
						"/admin/mapping/listForUser.jsp?userName={1}&fromUrl="
								+ fromUrl, null));
				singleUserOperations
						.add(new Operation(idmServer.getMessage("trsids.user.assgin_role"),
								"/admin/images/user-group.png",
								"/admin/group/userRole.jsp?isVirtual="+isVirtual+"&userName={1}&groupName="
										+ groupName + "&sourceName="+sourceName+
										"&fromUrl=" + fromUrl, null));
				singleUserOperations.add(new Operation(idmServer.getMessage("trsids.user.account_mapping"), null,
						"/admin/user/accountmapping/listAccountMapping.jsp?userName={1}&fromUrl="
								+ fromUrl, null));
				// Activate and stop are separate entries pointing at the same page, distinguished
				// only by the actived parameter.
				singleUserOperations
						.add(new Operation(idmServer.getMessage("trsids.user.acitve"), null,
								"/admin/user/do_activeOrStopUser.jsp?userName={1}&actived=true&fromUrl="
										+ fromUrl, null));
				singleUserOperations
						.add(new Operation(idmServer.getMessage("trsids.user.stop"), null,
								"/admin/user/do_activeOrStopUser.jsp?userName={1}&actived=false&fromUrl="
										+ fromUrl, null));
				// The confirmation text is built from a prefix message, the {1} placeholder and a
				// suffix message, inserted between single quotes in the script.
				String confirmKickOutUserPreMsg=idmServer.getMessage("trsids.js.kick_out_user_pre_msg");
				String confirmKickOutUserSufMsg=idmServer.getMessage("trsids.js.kick_out_user_suf_msg");
				singleUserOperations
						.add(new Operation(
								idmServer.getMessage("trsids.user.kick_out"),
								null,
								"/admin/user/do_kickoutUser.jsp?userName={1}&fromUrl="
										+ fromUrl,
								"if(confirm('"+confirmKickOutUserPreMsg+"{1}"+confirmKickOutUserSufMsg+"'))window.location.href=this.href;return false;"));
				// The integrity entry is controlled by the caller's allowdCalculate flag, and the
				// co-app developer entry by isShowCoAppDevelop.
				if (allowdCalculate) {
					singleUserOperations
							.add(new Operation(
									idmServer.getMessage("trsids.user.integrity"),
									null,
									"/admin/user/do_calculateUserIntegrity.jsp?userName={1}&sourceName="
											+ sourceName+"&fromUrl="+fromUrl, null));
				}
				if (isShowCoAppDevelop) {
					singleUserOperations
							.add(new Operation(
									idmServer
											.getMessage("trsids.user.set_apply_coapp"),
									null,
									"/admin/user/openOrCancelApplyCoApp.jsp?userName={1}&fromUrl="
											+ fromUrl, null));
				}
				singleUserOperations
						.add(new Operation(
								idmServer.getMessage("trsids.user.edit_ca_info"),
								null, "/admin/user/editCAInfo.jsp?userName={1}"
										+ "&fromUrl=" + fromUrl, null));
				// As in handleRequest, single-user delete appears only for the group named exactly
				// EveryOne.
				if ("EveryOne".equals(groupName)) {
					singleUserOperations
							.add(new Operation(
									idmServer.getMessage("trsids.user.delete"),
									null,
									"/admin/user/deleteUser.jsp?userName={1}"
											+ "&fromUrl=" + fromUrl,
									"deleteUser('{1}');return false;"));
				}
				// The suffix message receives the label and the group display name as arguments,
				// so the confirmation names the group.
				if (!selectedGroup.isRootGroup() && !isVirtual) {
					String confirmRemoveUserFromGroupPreMsg=idmServer.getMessage("trsids.js.remove_user_from_group_pre_msg");
					String confirmRemoveUserFromGroupSufMsg=idmServer.getMessage("trsids.js.remove_user_from_group_suf_msg",rootName_label,selectedGroup.getDisplayName());
					singleUserOperations
							.add(new Operation(
									idmServer.getMessage("trsids.user.remove_from_group",rootName_label),
									null,
									"/admin/group/do_removeUserFromGroup.jsp?userName={1}&groupName="
											+ groupName
											+ "&isIncludeAllSubGroups=false",
									"if(confirm('"+confirmRemoveUserFromGroupPreMsg+"{1}"+confirmRemoveUserFromGroupSufMsg+"'))window.location.href=this.href;return false;"));
				}
				singleUserOperations
						.add(new Operation(
								idmServer.getMessage("trsids.user.edit_display_order"),
								null,
								"/admin/user/editUserDisplayOrder.jsp?userName={1}&groupName="
										+ groupName + "&fromUrl=" + fromUrl,
								null));
				// The three real-name entries are all added when this config key is true and none
				// when it is false; the key defaults to false.
				if (idmServer.getGlobalConfigMgr().getConfigValueAsBool(
						"sys.reg.realname.auth", false)) {
					singleUserOperations
							.add(new Operation(
									idmServer.getMessage("trsids.user.assign_advancedrealname_auth"),
									null,
									"/admin/audit/assignAdvancedRealNameAuth.jsp?userName={1}&sourceName="
											+ sourceName + "&fromUrl=" + fromUrl,
									null));
					
					singleUserOperations
							.add(new Operation(
									idmServer.getMessage("trsids.user.assign_realname_auth"),
									null,
									"/admin/audit/assignRealNameAuth.jsp?userName={1}&sourceName="
											+ sourceName + "&fromUrl=" + fromUrl,
									null));
					singleUserOperations
							.add(new Operation(
									idmServer.getMessage("trsids.user.revoke_realname_auth"),
									null,
									"/admin/audit/revokeRealNameAuth.jsp?userName={1}&sourceName="
											+ sourceName + "&fromUrl=" + fromUrl,
									null));
				}
				singleUserOperations
						.add(new Operation(
								idmServer.getMessage("trsids.changelog.user"),
								null,
								"/admin/log/userAttrChangeList.jsp?changedObjectKey={1}&flag=true&fromUrl="
										+ fromUrl,
								"newWindow(this.href,'','700','550','');return false;"));
				singleUserOperations
						.add(new Operation(
								idmServer.getMessage("trsids.user.coapp_assign_from_group",rootName_label),
								null,
								"/admin/coapp/authorizationproxy/viewGroups.jsp?userName={1}&fromUrl="
										+ fromUrl, null));
				singleUserOperations
						.add(new Operation(
								idmServer
										.getMessage("trsids.user.coapp_assign_from_role"),
								null,
								"/admin/coapp/authorizationproxy/viewRoles.jsp?userName={1}&sourceName="
										+ sourceName + "&fromUrl=" + fromUrl,
								null));
				// The label-management entry needs both the operation-record config flag and the
				// named permission for curUser.
				boolean hasOpenBehavior = idmServer.getGlobalConfigMgr().getConfigValueAsBool("sys.user.operation.record", false);
				boolean hasPermitLabelManagement = idmServer.getModelService().getPermissionServer().havePermission(curUser, "用户标签管理");
				if(hasOpenBehavior && hasPermitLabelManagement){
					singleUserOperations.add(new Operation(idmServer.getMessage("trsids.label.operation.user_label_management"), null,
							"/admin/user/userLabel.jsp?userName={1}&groupName=" + groupName
							+ "&fromUrl=" + fromUrl, null));
				}
			}
		}
		return singleUserOperations;
	}
	/**
	 * Returns one field's submitted search input as a single string, without building criteria or
	 * converting dates. A range field yields "-begin-=<begin>;-end-=<end>" from the raw trimmed
	 * parameters. A checkbox field yields its non-blank values joined with ';', or "" when none
	 * were sent. Any other field yields its trimmed parameter.
	 */
	public static String buildValueForAdanceSearch(CustomField customField,HttpServletRequest request){
		String value = "";
		if ("MultipleInput".equals(customField.getSearchFormElementType())) {
			String beginValue = RequestUtil.getParameterAndTrim(request, new StringBuilder("-begin-").append(customField.getFieldName()).toString());
			String endValue = RequestUtil.getParameterAndTrim(request, new StringBuilder("-end-").append(customField.getFieldName()).toString());
			value = "-begin-=" + beginValue + ";" + "-end-=" + endValue;
		} else if ("Checkbox".equals(customField.getSearchFormElementType())) {
			String[] fieldValueArray = request.getParameterValues(customField.getFieldName());
			StringBuffer fieldValueBuffer = new StringBuffer();
			if (fieldValueArray != null && fieldValueArray.length > 0) {
				for (int i = 0; i < fieldValueArray.length; i++) {
					String v = fieldValueArray[i];
					if (!StringHelper.isEmpty(v)) {
						if (StringHelper.isEmpty(fieldValueBuffer.toString())) {
							fieldValueBuffer.append(v);
						} else {
							fieldValueBuffer.append(";").append(v);
						}
					}
				}
				value = fieldValueBuffer.toString();
			}
		} else {
			value = RequestUtil.getParameterAndTrim(request, customField.getFieldName());
		}
		return value;
	}
}
