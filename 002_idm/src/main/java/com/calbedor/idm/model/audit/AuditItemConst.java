/*
 * Fixed vocabulary for audit items. It holds the two decisions a reviewer can make, plus the three
 * status strings and the seven type strings written into an item's fields.
 */
package com.calbedor.idm.model.audit;

/**
 * 审核项相关常量值。
 */
public class AuditItemConst {

	/**
	 * 审核操作: 通过或拒绝(页面参数operate为"pass"或"reject")。
	 */
	public static enum AuditOperation {
		PASS, REJECT
	}

	/**
	 * 审核项状态, value存入审核项的status字段。
	 */
	public static enum AuditStatus {
		AUDIT_STATUS_AWAIT("await"),
		AUDIT_STATUS_PASSED("passed"),
		AUDIT_STATUS_REJECTED("rejected");

		String value;

		private AuditStatus(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * 审核项类型, name存入审核项的type字段。
	 */
	public static enum AuditType {
		AUDIT_OPERATION_REGISTER("register"),
		AUDIT_OPERATION_MODIFY_USER("modifyUser"),
		AUDIT_OPERATION_CHANGED_GROUPS("changedGroups"),
		AUDIT_OPERATION_COAPP_ADD_USER("coAppAddUser"),
		AUDIT_OPERATION_COAPP_DELETE_USER("coAppDeleteUser"),
		AUDIT_OPERATION_3THPARTY_USER("3thPartyUser"),
		AUDIT_OPERATION_REALNAME("realName");

		/**
		 * This field shadows the enum's built-in name(): getName returns this string, not the
		 * constant's name.
		 */
		String name;

		private AuditType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
