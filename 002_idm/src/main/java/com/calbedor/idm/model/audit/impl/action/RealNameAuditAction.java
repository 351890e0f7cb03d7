/*
 * Handles users' real-name verification requests as audit items. buildAuditItem stores the user's
 * userSSN as JSON content. It either refreshes the user's existing awaiting real-name item and
 * returns null, or returns a new item. doAudit reloads the user and calls pass or reject. pass
 * marks the user as verified, copies the certificate number and userSSN onto them, and saves the
 * user and then the item; reject saves only the item. Failures are appended to a StringBuffer
 * rather than thrown, so an empty returned string means success.
 */
package com.calbedor.idm.model.audit.impl.action;

import org.apache.log4j.Logger;
import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserRealNameInfo;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.audit.AuditItemConst;
import com.calbedor.idm.model.audit.IAuditAction;
import com.calbedor.idm.model.audit.impl.BaseAuditAction;
import com.calbedor.idm.model.service.user.IRealNameAuthenticationService;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RealNameAuditAction extends BaseAuditAction implements IAuditAction {
	private final static Logger logger=Logger.getLogger(RealNameAuditAction.class);
	public RealNameAuditAction(IDSContext idsCtx) {
		super(idsCtx);
	}

	@Override
	public AuditItem buildAuditItem(ICustomFieldBusinessObject auditObject, String groupName, String reason,
			RequestContext requetContext) throws IdMException {
		if (auditObject == null) {
			logger.error("audit object is null return null !");
			throw new IdMException("参数为null!");
		}
		User user = (User) auditObject;
		IRealNameAuthenticationService realNameService = idsCtx.getServiceContext().getRealNameAuthenticationService();
		// The search is for an item of the real-name type that is still awaiting review. It may be
		// null, which the branch below checks.
		AuditItem auditItem =idsCtx.getServiceContext().getAuditService().findAuditItem(user.getUserName(),AuditItemConst.AuditType.AUDIT_OPERATION_REALNAME.getName(),AuditItemConst.AuditStatus.AUDIT_STATUS_AWAIT.getValue());
		// Only userSSN goes into the content, and pass later reads it back by this key.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userSSN", user.getUserSSN());
		//用户已申请实名且存在审核项，更新审核项信息
		if(realNameService.isApply(user.getUserName())&&auditItem!=null){
			auditItem.setOperatorIp(requetContext.getClientIP());
			auditItem.setCreatedTime(new Date());
			auditItem.setContent(JSONUtil.toJSON((Object) params));
			idsCtx.getAuditItemManager().updateAuditItem(auditItem);
			return null;
		}
        //否则新建审核项
		return new AuditItem(user.getUserName(), AuditItemConst.AuditType.AUDIT_OPERATION_REALNAME.getName(), user.getEmail(),requetContext.getClientIP(), reason,JSONUtil.toJSON((Object) params),user.getGroupName());
	}

	@Override
	public String doAudit(AuditItem auditItem, AuditItemConst.AuditOperation operate, String mark, RequestContext requestContext)
			throws IdMException {
		// A null item is answered with a message instead of an exception.
		if(auditItem==null){
			logger.error(" auditItem is null , so return directly！");
			return "审核项不存在";
		}
		StringBuffer message = new StringBuffer();
		String userName = auditItem.getUserName();
		User user = userService.findByName(userName, null);
		if (user == null) {
			message.append("userName [" + userName + "] 审核项不存在！");
			return "用户[" + userName + "]不存在";
		}
		boolean isNotify = requestContext.getParameterAsBool("needNotify", false);
		// A successful pass fires AddUserPassAudit and a reject fires AfterUserAuditReject. A reject only
		// notifies when needNotify is set.
		String eventName="AddUserPassAudit";
		if (operate.equals(AuditItemConst.AuditOperation.PASS)) {
			// 审核通过
            message = pass(auditItem,user,mark,requestContext,message);
			// A failed pass leaves text in message, so it cancels notification even if needNotify
			// was set.
			isNotify = message.length() == 0;
		} else {
			// 审核拒绝
			message = reject(auditItem,mark,requestContext,message);
			eventName="AfterUserAuditReject";
		}
		
		// 如果通知，作相关的处理
		if (isNotify) {
			sendEvent(eventName, user, auditItem);
			sysEventLog((byte) 10, "通知用户" + auditItem.getUserName() + "的审核结果", requestContext.getUserName(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), true, "");
		}
		// An empty string means success. Otherwise it is the failure text from pass or reject.
		return message.toString();
	}
	/**
	 * 拒绝实名审核
	 */
	private StringBuffer reject(AuditItem auditItem, String mark, RequestContext requestContext, StringBuffer message) {
		try {
			auditItem.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_REJECTED.getValue());
			auditItem.setAuditor(requestContext.getUserName());
			// 具体拒绝原因
			auditItem.setMark(mark);
			auditItem.setAuditTime(System.currentTimeMillis());
			// This single call persists the status, auditor, mark and time set just above.
			this.idsCtx.getAuditItemManager().updateAuditItem(auditItem);
			
			// 记录系统事件
			this.sysEventLog((byte) 5, "拒绝用户[" + auditItem.getUserName() + "]实名申请", auditItem.getAuditor(),
					requestContext.getClientIP(), requestContext.getServerSessionId(), true, "管理员[" + auditItem.getAuditor() + "]拒绝用户[" + auditItem.getUserName()
							+ "]实名申请 ! 审核项信息：" + auditItem.getContent() + "! ");
		} catch (IdMException e) {
			logger.error("to reject realName auditItem [" + auditItem.getUserName() + "] failed !", e);
			// The failure is only recorded in the caller's buffer and the event log. Nothing is
			// rethrown to doAudit.
			message.append("拒绝实名审核项[" + auditItem.getUserName() + "]失败，原因:" + e.getMessageKey());
			// 记录系统事件
			this.sysEventLog((byte) 5, "拒绝用户[" + auditItem.getUserName() + "]实名申请", auditItem.getAuditor(),
					requestContext.getClientIP(), requestContext.getServerSessionId(), false, "管理员[" + auditItem.getAuditor() + "]拒绝用户[" + auditItem.getUserName()
							+ "]实名申请 ! 审核项信息：" + auditItem.getContent() + "! 失败原因:" + message.toString());
		}
		return message;
	}
	/**
	 * 审核通过此审核项
	 */
	private StringBuffer pass(AuditItem auditItem, User user, String mark, RequestContext requestContext, StringBuffer message) {
		try {
		    // The stored certificate record supplies the type and number used below.
		    UserRealNameInfo uRealNameInfo =idsCtx.getServiceContext().getRealNameAuthenticationService().find(user.getUserName(), true);
			// The status change is made in memory only, and takes effect with updateUser below.
			user.setRealNameStatus("PASSED_WITHREALNAME");
			// Only an "idcard" certificate copies its number into creditID. Other types leave
			// creditID unchanged.
			if("idcard".equals(uRealNameInfo.getCertificateType())){
				user.setCreditID(uRealNameInfo.getCertificateNum());
			}
			// contains is a plain substring test on the JSON text. If the key name appears
			// anywhere, JSONUtil.getValue extracts the value.
			if(!StringHelper.isEmpty(auditItem.getContent()) && auditItem.getContent().contains("userSSN"))
				user.setUserSSN(JSONUtil.getValue(auditItem.getContent(), "userSSN"));
			idsCtx.getServiceContext().getUserService().updateUser(user, requestContext);
			// Unlike EditUserAuditAction.pass, the item's status and auditor are set only after
			// updateUser succeeds. If the user update fails, the item is left untouched, and the
			// failure log below shows whatever auditor the item held before.
			auditItem.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_PASSED.getValue());
			auditItem.setMark(mark);
			auditItem.setAuditor(requestContext.getUserName());
			auditItem.setAuditTime(System.currentTimeMillis());
			this.idsCtx.getAuditItemManager().updateAuditItem(auditItem);

			// 记录系统事件
			this.sysEventLog((byte) 5, "通过用户[" + auditItem.getUserName() + "]实名申请", auditItem.getAuditor(),
					requestContext.getClientIP(), requestContext.getServerSessionId(), true, "管理员[" + auditItem.getAuditor() + "]通过用户[" + auditItem.getUserName()
							+ "]实名申请 ! 审核项信息：" + auditItem.getContent() + "! ");
		} catch (IdMException e) {
			logger.error("to audit item [" + auditItem + "] failed !", e);
			// The returned text carries the exception's message key, while the full exception goes
			// only to the log.
			message.append("审核通过实名审核项[" + auditItem.getUserName() + "]失败，失败原因：" + e.getMessageKey());
			// 记录系统事件
			this.sysEventLog((byte) 5, "通过用户[" + auditItem.getUserName() + "]实名申请", auditItem.getAuditor(),
					requestContext.getClientIP(), requestContext.getServerSessionId(), false, "管理员[" + auditItem.getAuditor() + "]通过用户[" + auditItem.getUserName()
							+ "]实名申请 ! 审核项信息：" + auditItem.getContent() + "! 失败原因:" + message.toString());
		}
		return message;
	}
}
