/*
 * Turns a SearchItems list and a group scope into an HQL query over User and runs it paged through
 * the database accessor. buildHql starts from "from User where 1 = 1" so every later condition can
 * be appended as " and ...". It adds the group scope first, then one clause per item, and finally
 * the activation filter. Item values are bound as named parameters through putAndAppend. Attribute
 * conditions are checked against custom field metadata and, when an operator is given, against the
 * user gateway's permissions.
 */
package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 用户查询: 把查询条件(SearchItems)和组织范围转为对User的HQL并分页查询.
 * 条件名为用户属性名(可带-begin-、-end-、-greater-、-lesser-、-equal-前缀或BatchSearch后缀), 或为下列标志:
 * start、suspend(启用/停用)、uniqueLogin、status(已实名)、caInfoUsers(有CA证书)、domainName、coUserName、
 * regCoAppNames、authedCoAppIDs; 名与值相同且不是属性名的条件为快速查询(匹配用户名、姓名、昵称、邮箱、手机).
 */
public class UserSearchService {

	private static final Logger LOG = Logger.getLogger(UserSearchService.class);

	/**
	 * Range prefixes are removed from item names in appendField and are read as request parameter
	 * prefixes in getLogSearchCondition.
	 */
	private static final String[] RANGE_PREFIXES = { "-begin-", "-end-", "-greater-", "-lesser-", "-equal-" };

	/**
	 * Fields matched with like in a quick search.
	 */
	private static final String[] QUICK_FIELDS = { "userName", "trueName", "nickName", "email", "mobile" };

	private final IDSContext idsCtx;

	public UserSearchService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public PagedList pagedUsers(SearchItems items, String groupName, boolean allSubGroups, String sourceName,
			int startPos, int maxResult) throws IdMException {
		// Passes a null operator, which makes appendField skip the permission check.
		return pagedUsers(items, groupName, allSubGroups, sourceName, startPos, maxResult, null);
	}

	public PagedList pagedUsers(SearchItems items, String groupName, boolean allSubGroups, String sourceName,
			int startPos, int maxResult, User operator) throws IdMException {
		// Defaults the operation type to admin search.
		return pagedUsers(items, groupName, allSubGroups, sourceName, startPos, maxResult, operator,
				CustomFieldOperationType.OPERATION_TYPE_ADMIN_SEARCH);
	}

	public PagedList pagedUsers(SearchItems items, String groupName, boolean allSubGroups, String sourceName,
			int startPos, int maxResult, User operator, CustomFieldOperationType operationType) throws IdMException {
		HQL hql = buildHql(items, allSubGroups, groupName, operator, operationType);
		// An empty source name adds no source filter. For an internal source the clause also
		// accepts a null sourceName; any other source must match exactly.
		if (!StringHelper.isEmpty(sourceName)) {
			// 内部用户源的用户保存时sourceName为空
			hql.append(UserCreator.isInternalSource(sourceName) ? " and (sourceName is null or sourceName = "
					: " and (sourceName = ").putAndAppend("sourceName", sourceName).append(")");
		}
		return idsCtx.getDbAccessor().pagedHQLQuery(hql, startPos, maxResult);
	}

	/** 按HQL分页查询用户; fullHql为false时hql是接在"from User where 1 = 1"之后的条件(以and开头) */
	public PagedList pagedUsers(boolean fullHql, HQL hql, int startPos, int maxResult, User operator,
			CustomFieldOperationType operationType) throws IdMException {
		return idsCtx.getDbAccessor().pagedHQLQuery(fullHql ? hql : new HQL().append("from User where 1 = 1").append(hql),
				startPos, maxResult);
	}

	public String createSearchHql(SearchItems items, boolean allSubGroups, String groupName, User operator)
			throws IdMException {
		// Permission checks use the admin-search operation type.
		return buildHql(items, allSubGroups, groupName, operator, CustomFieldOperationType.OPERATION_TYPE_ADMIN_SEARCH)
				.toString();
	}

	/** 高级查询日志: 请求中该属性有查询值时追加"显示名[值]，" */
	public String getLogSearchCondition(CustomField field, String log, HttpServletRequest request) {
		// Example: with no plain value, "-begin-age" = 18 and "-end-age" = 30 give
		// "begin:18,end:30", and the log gains the field's display name followed by
		// "[begin:18,end:30]，".
		StringBuilder value = new StringBuilder(StringHelper.avoidNull(RequestUtil.getParameterAndTrim(request,
				field.getFieldName())));
		for (String prefix : RANGE_PREFIXES) {
			String bound = RequestUtil.getParameterAndTrim(request, prefix + field.getFieldName());
			if (!StringHelper.isEmpty(bound)) {
				value.append(value.length() > 0 ? "," : "").append(prefix.replace("-", "")).append(':').append(bound);
			}
		}
		// When the request has no value for this field, the log is returned unchanged.
		return value.length() == 0 ? log : log + field.getDisplayName() + "[" + value + "]，";
	}

	private HQL buildHql(SearchItems items, boolean allSubGroups, String groupName, User operator,
			CustomFieldOperationType operationType) throws IdMException {
		HQL hql = new HQL().append("from User where 1 = 1");
		// An empty group name scopes the search to the root.
		appendGroupScope(hql, StringHelper.isEmpty(groupName) ? "EveryOne" : groupName, allSubGroups);
		boolean start = false, suspend = false;
		// Null items leave only the group scope and no other conditions.
		for (SearchItem item : items == null ? new ArrayList<SearchItem>() : items.getItems()) {
			String name = item.getName();
			String value = item.getValue();
			if ("start".equals(name) || "suspend".equals(name)) {
				// The start and suspend flags are gathered here and turned into a single clause
				// after the loop.
				start |= "start".equals(name);
				suspend |= "suspend".equals(name);
			} else if ("uniqueLogin".equals(name)) {
				hql.append(" and uniqueLogin = ").putAndAppend(name, Boolean.TRUE);
			} else if ("status".equals(name)) {
				hql.append(" and realNameStatus = ").putAndAppend(name, "PASSED_WITHREALNAME");
			} else if ("caInfoUsers".equals(name)) {
				hql.append(" and caStr is not null and caStr <> ''");
			} else if ("domainName".equals(name)) {
				hql.append(" and userName in (select userName from UserDomain where domainName like ")
						.putAndAppend(name, "%" + value + "%").append(")");
			} else if ("coUserName".equals(name)) {
				hql.append(" and userName in (select userName from UserMapping where coUserName like ")
						.putAndAppend(name, "%" + StringHelper.avoidNull(value) + "%").append(")");
			} else if ("regCoAppNames".equals(name)) {
				// The comma-separated names become an in clause on regCoApp; an empty list yields
				// "in (null)".
				in(hql.append(" and regCoApp"), name, list(value));
			} else if ("authedCoAppIDs".equals(name)) {
				List<Integer> ids = new ArrayList<Integer>();
				for (String id : list(value)) {
					// Each id goes through StringHelper.parseInt before binding.
					ids.add(StringHelper.parseInt(id));
				}
				in(hql.append(" and userName in (select userName from UserCoAppAssignment where coAppId"), name, ids)
						.append(")");
			} else if (!appendField(hql, item, operator, operationType)) {
				LOG.debug("search item [" + item + "] is not supported, ignored");
			}
		}
		// Filters only when exactly one flag was given: start alone gives actived = true, suspend
		// alone gives actived = false, and both or neither add no filter.
		if (start != suspend) {
			hql.append(" and actived = ").putAndAppend("actived", Boolean.valueOf(start));
		}
		return hql;
	}

	private void appendGroupScope(HQL hql, String groupName, boolean allSubGroups) throws IdMException {
		Group group = idsCtx.getServiceContext().getGroupService().findGroupById(groupName);
		if (group == null) {
			throw new IdMException(-14, "组织[" + groupName + "]不存在");
		}
		if (group.isRootGroup()) {
			// Searching the root with allSubGroups applies no group restriction at all; without
			// it, only users in no group at all match.
			if (!allSubGroups) {
				hql.append(" and userName not in (select userName from UserGroupMapping)");
			}
			return;
		}
		List<String> groupNames = new ArrayList<String>();
		groupNames.add(groupName);
		if (allSubGroups) {
			// A maxResult of -1 makes listSubGroupsOfAllLevel return every descendant.
			PagedList subGroups = idsCtx.getServiceContext().getGroupService().listSubGroupsOfAllLevel(group, 0, -1);
			for (Object sub : subGroups.getItems()) {
				groupNames.add(((Group) sub).getGroupName());
			}
		}
		in(hql.append(" and userName in (select userName from UserGroupMapping where groupName"), "groupName",
				groupNames).append(")");
	}

	/** 属性条件; 不是用户属性(或operator无权查询该属性)时返回false, 快速查询除外 */
	private boolean appendField(HQL hql, SearchItem item, User operator, CustomFieldOperationType operationType)
			throws IdMException {
		String name = item.getName();
		String op = item.getOp();
		for (String prefix : RANGE_PREFIXES) {
			// Removes every matching prefix but leaves the operator alone; the comparison still
			// comes from the item's op.
			if (name.startsWith(prefix)) {
				name = name.substring(prefix.length());
			}
		}
		if (name.endsWith("BatchSearch")) {
			// Example: "mobileBatchSearch" becomes the field "mobile" compared with in.
			name = name.substring(0, name.length() - "BatchSearch".length());
			op = "in";
		}
		CustomField field = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, name);
		// Quick search applies when the name is not a user attribute and equals its value. For
		// example, "alice" with value "alice" matches any user whose name, true name, nickname,
		// email or mobile contains "alice".
		if (field == null && name.equals(item.getValue())) {
			hql.append(" and (");
			for (int i = 0; i < QUICK_FIELDS.length; i++) {
				hql.append(i == 0 ? "" : " or ").append(QUICK_FIELDS[i]).append(" like ")
						.putAndAppend(QUICK_FIELDS[i], "%" + name + "%");
			}
			hql.append(")");
			return true;
		}
		// Returns false for an unknown attribute, an empty value or a missing permission; with a
		// null operator the permission check is skipped.
		if (field == null || StringHelper.isEmpty(item.getValue()) || operator != null
				&& !idsCtx.getUserGatewayManager().hasPermit(operator, operationType, field)) {
			return false;
		}
		String path = field.getQualifiedFieldName();
		// Each comma-separated value is converted to the field's type before it is bound.
		if ("in".equals(op)) {
			List<Object> values = new ArrayList<Object>();
			for (String value : list(item.getValue())) {
				values.add(typed(field, value));
			}
			in(hql.append(" and ").append(path), name, values);
		} else if ("like".equals(op) && field.isStringType()) {
			hql.append(" and ").append(path).append(" like ").putAndAppend(name, "%" + item.getValue() + "%");
		} else {
			// Example: op ">=" on integer field age with value "18" appends "and <path> >= " bound
			// to Integer 18. Any op outside the five listed becomes "=".
			hql.append(" and ").append(path).append(Arrays.asList("=", ">", "<", ">=", "<=").contains(op) ? " " + op + " " : " = ")
					.putAndAppend(name, typed(field, item.getValue()));
		}
		return true;
	}

	/** 追加" in (:p0, :p1, ...)", 每个值一个参数 */
	private static HQL in(HQL hql, String name, List<?> values) {
		// An empty list yields " in (null)", which keeps the HQL well-formed and matches no row.
		hql.append(" in (").append(values.isEmpty() ? "null" : "");
		for (int i = 0; i < values.size(); i++) {
			hql.append(i == 0 ? "" : ", ").putAndAppend(name, values.get(i));
		}
		return hql.append(")");
	}

	private static List<String> list(String value) {
		List<String> values = new ArrayList<String>();
		// Splits on commas, trims and drops empty tokens, so "a, ,b" gives [a, b]; a null token
		// array gives an empty list.
		String[] tokens = StringHelper.splitAndTrim(value, ",");
		for (int i = 0; tokens != null && i < tokens.length; i++) {
			String v = tokens[i];
			if (v.length() > 0) {
				values.add(v);
			}
		}
		return values;
	}

	/** 按属性的数据类型转换查询值 */
	private static Object typed(CustomField field, String value) {
		// Boolean fields use Boolean.valueOf, so anything other than "true" (in any case) becomes
		// false. Integer fields use parseInt and date-as-long fields use parseLong; every other
		// type stays a string.
		if (field.isBooleanType()) {
			return Boolean.valueOf(value);
		}
		if (field.isIntegerType()) {
			return Integer.valueOf(StringHelper.parseInt(value));
		}
		return field.isDateAsLongType() ? Long.valueOf(StringHelper.parseLong(value)) : value;
	}
}
