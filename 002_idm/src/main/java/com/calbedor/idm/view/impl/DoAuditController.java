/*
 * Handles an approve/reject request for audit items and answers with a small inline script that
 * alerts the outcome and redirects or closes the window. A single item is audited only when its
 * user has one pending item or this item is the user's first. Otherwise the request is forwarded
 * to an ordering page. A batch request widens the selection to every pending item of each selected
 * item's user. The audit service, the item manager and the server are stored in instance fields at
 * the start of handleRequest, and the private helpers read them from there.
 */
package com.calbedor.idm.view.impl;

import com.calbedor.dev4.jdk16.utils.ArrayUtil;
import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.audit.AuditItemConst;
import com.calbedor.idm.model.audit.IAuditItemManager;
import com.calbedor.idm.model.audit.IAuditService;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.view.IViewController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DoAuditController implements IViewController {
	
	/**
	 * Assigned at the start of every handleRequest call; batchAuditItems and
	 * findUserNoAuditedItems depend on these being set first.
	 */
	private IAuditService auditService;
	private IAuditItemManager auditManager;
    private IdentityServer idmServer;
    private static final Logger LOG = Logger.getLogger(DoAuditController.class);
    
	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response, IdentityServer idmServer) throws Exception{
        auditService = idmServer.getServiceContext().getAuditService();
        auditManager = idmServer.getModelService().getAuditItemManager();
        
		this.idmServer = idmServer;

		// A rejection needs a reason, so only the reject operation registers a not-null rule on
		// the reason parameter; any other operation validates an empty item set.
		IValidateService validateService = idmServer.getServiceContext().getValidateService();
		int auditItemId = RequestUtil.getParameterAsInt(request, "auditItemId");
		String operation = RequestUtil.getParameterAndTrim(request, "operate");
		String mark = RequestUtil.getParameterAndTrim(request, "reason");
		String groupName = RequestUtil.getParameterAndTrim(request, "groupName");
		String[] auditItemTypes = RequestUtil.getParamterValuesAndTrim(request, "auditItemTypes");
		
		ValidateItems items = new ValidateItems();
		ActionMessages messages = new ActionMessages();
		if("reject".equals(operation)){
			items.addItem(new ValidateItem("validator_notNull", "reason",
					idmServer.getMessage("trsids.audit.operate_reject_reason"), mark));
		}
		boolean isNotify = RequestUtil.getParameterAsBool(request, "needNotify");
		boolean flag = RequestUtil.getParameterAsBool(request, "flag");
		
	    // Return page for validation failures: the list page, or the detail page of the item when
	    // flag is set, e.g. auditItemId 42 gives "detail.jsp?auditItemId=42&" so further
	    // parameters can be appended directly.
	    String originalUrl = "list.jsp?";
	    if(flag){
	    	originalUrl = new StringBuilder("detail.jsp?").append("auditItemId=").append(auditItemId).append("&").toString();
	    }
	    
	    boolean isBatchOp = RequestUtil.getParameterAsBool(request, "isBatchOp");
	    // Batch selections come from the repeated childId parameter, with 0 passed as the default
	    // value.
	    int[] auditItemIDs = RequestUtil.getParameterValuesAsInt(request, "childId", 0);
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder().append("auditItemId , operation , mark , groupName , auditItemTypes , isNotify , flag , ")
			 .append("originalUrl , isBatchOp , auditItemIDs = (").append(auditItemId).append(" , ").append(operation).append(" , ")
			 .append(mark).append(" , ").append(groupName).append(" , ").append(auditItemTypes).append(" , ")
			 .append(isNotify).append(" , ").append(flag).append(" , ").append(originalUrl).append(" , ")
			 .append(isBatchOp).append(" , ").append(auditItemIDs).append(")").toString());
		}
		
		RequestContext requestContext = RequestContext.getWebRequestContext(request);
		
		messages = validateService.validate(items);
		// On failure, forwards with the messages as a request attribute, e.g. flag true, id 42,
		// group g gives detail.jsp?auditItemId=42&groupName=g&tag=true&isNotify=false.
		if(!messages.isEmpty()){
			request.setAttribute("com.calbedor.idm.action_messages", messages);
			request.getRequestDispatcher( new StringBuilder(originalUrl).append("groupName=").append(groupName).append("&tag=true&isNotify=").append(isNotify).toString()).forward(request, response);
			return;
		}
		
		// The batch path writes its own response, so this method must return right after it.
		if(isBatchOp){
			batchAuditItems(auditItemIDs, operation, mark, auditItemTypes, groupName,
					requestContext,response);

			return;
		}
		
		AuditItem auditItem = auditManager.getAuditItemById(auditItemId);
		
		// Counts the pending items of the same user; this count includes the current item when it
		// is pending.
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("status",AuditItemConst.AuditStatus.AUDIT_STATUS_AWAIT.getValue() );
		sf.addEqCondition("userName", auditItem.getUserName());
		int count = auditManager.totalByFilter(sf);

		boolean isFirst = auditService.firstAuditItemOfUser(auditItem);
		String message="";
		// Items must be audited in order: with more than one pending item, only the user's first
		// may be audited here, and any other goes to orderAudit.jsp instead.
		if(count>1&&!isFirst){
			request.getRequestDispatcher(new StringBuilder("orderAudit.jsp?items=").append(auditItemId)
					.append("&isNeedOrder=true&groupName=").append(groupName).append("&auditItemTypes=")
					.append(getAuditTypesAsStr(auditItemTypes)).toString()).forward(request, response);
			return;
		}else{
			// An empty message from doAudit means success; any other text is shown as the failure
			// reason.
			message = auditService.doAudit(new int[]{auditItemId}, operation, mark,requestContext);
			
		}
		// The redirect target is escaped because it is placed inside a single-quoted JavaScript
		// string.
		String referUrl = escapeForScript(new StringBuilder("list.jsp?groupName=").append(groupName).append("&auditItemTypes=").append(getAuditTypesAsStr(auditItemTypes)).toString());
		if( StringHelper.isEmpty(message)){
			String tips = idmServer.getMessage("trsids.common.succeed");
			// Without flag the page came from the list and is redirected back to it; with flag it
			// is a popup detail window, so the opener's mainFrame is reloaded and the popup closes
			// itself.
			if(!flag){
				response.getWriter().write(
					new StringBuilder().append("<script type=\"text/javascript\"> alert('").append(tips)
					.append("'); location.href='").append(referUrl)
					.append("'; </script>").toString());
			}else{
				response.getWriter().write(
						new StringBuilder().append("<script type=\"text/javascript\"> alert('").append(tips)
						.append("'); window.opener.parent.frames['mainFrame'].location.reload(true); self.close(); </script>").toString());
			}
		}else{
			// The failure alert joins the localized "failed" text, the failure-reason label and
			// the service message.
			String errorMsg = new StringBuilder(String.valueOf(idmServer.getMessage("trsids.common.failed")))
					.append(idmServer.getMessage("trsids.audit.operation_failed_reason")).append(message).toString();
			response.getWriter().write(
					new StringBuilder().append("<script type=\"text/javascript\"> alert('").append(errorMsg)
					.append("'); location.href='").append(referUrl)
					.append("'; </script>").toString());
		}
	}
	
    /**
     * Audits, in one doAudit call, all pending items in the group of every user who owns a
     * selected item, not just the selected ids. For example, if childIds 5 and 7 both belong to
     * user u and u has pending items 3, 5 and 7, then ids 3, 5 and 7 are audited.
     */
    private void batchAuditItems(int[] auditItemIDs, String operation,
			String mark, String[] auditItemTypes, String groupName, RequestContext requestContext,HttpServletResponse response)
			throws IdMException, IOException {

		// Collects distinct user names in first-seen order; ids with no stored item are skipped.
		List<String> userNameList = new ArrayList<String>();
		for(int auditItemId : auditItemIDs){

			AuditItem auditItem = auditManager.getAuditItemById(auditItemId);

			if(null != auditItem){
				String userName = auditItem.getUserName();

				if(!userNameList.contains(userName)){

					userNameList.add(userName);
				}
			}
		}

		List<Integer> needAuditItemsId = new ArrayList<Integer>();
		for(String userName : userNameList){
			
			// Items arrive ordered by creation time, so each user's ids are added oldest first and
			// users follow one after another.
			List<AuditItem> userNoAuditedItems = findUserNoAuditedItems(groupName, userName);
			
			buildNeedAuditItemsId(needAuditItemsId,userNoAuditedItems);
		}

		final int[] awaitAuditIDs = ArrayUtil.toIntArray(needAuditItemsId);
		
		final String referUrl = escapeForScript(new StringBuilder("list.jsp?groupName=").append(groupName).append("&auditItemTypes=").append(getAuditTypesAsStr(auditItemTypes)).toString());
        if(LOG.isDebugEnabled()){
        	LOG.debug( new StringBuilder("batch audit operate auditItemIDs=[").append(auditItemIDs)
        			.append("] , userNameList = [").append(userNameList).append("] , needAuditItemsId=[").append(needAuditItemsId).append("] , ")
        			.append("final awaitAuditIDs = [").append(awaitAuditIDs).append("]").toString());
        }
        // With no pending ids, doAudit is not called and a fixed alert is shown before the
        // redirect.
        if(null != awaitAuditIDs && awaitAuditIDs.length != 0){
    		String message = auditService.doAudit(awaitAuditIDs, operation, mark,requestContext);
    		String tips = idmServer.getMessage("trsids.common.succeed");
    		if(StringHelper.isNotEmpty(message)){
    			tips = new StringBuilder(String.valueOf(idmServer.getMessage("trsids.common.failed")))
    					.append(idmServer.getMessage("trsids.audit.operation_failed_reason")).append(message).toString();
    		}
    		response.getWriter().write(
    				new StringBuilder().append("<script type=\"text/javascript\"> alert('").append(tips)
    						.append("'); location.href='").append(referUrl)
    						.append("'; </script>").toString());
        }else{
			response.getWriter().write(
					new StringBuilder().append("<script type=\"text/javascript\"> alert(").append("' 无待审核项 ！")
							.append("'); location.href='").append(referUrl)
							.append("'; </script>").toString());
        }

	}
    
    private void buildNeedAuditItemsId(List<Integer> needAuditItemsId,List<AuditItem> userNoAuditedItems){
    	for(AuditItem auditItem : userNoAuditedItems){
			// Null entries in the result are skipped so only real ids reach the audit call.
			if(null == auditItem){
				continue;
			}
			needAuditItemsId.add(auditItem.getId());
    	}
    }

	/**
	 * Looks up the user's pending items in the group, oldest first, passing 0 and 500 as the
	 * paging arguments to the manager.
	 */
	private List<AuditItem> findUserNoAuditedItems(String groupName, String userName) throws IdMException {
		List<AuditItem> noAuditedItems = new ArrayList<AuditItem>();
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("userName", userName);
		sf.addEqCondition("status",AuditItemConst.AuditStatus.AUDIT_STATUS_AWAIT.getValue() );
		sf.addAscOrder("createdTimeAsLong");
		noAuditedItems = auditManager.findAuditItemByFilter(groupName, sf, 0, 500); 
		// A null result becomes an empty list so callers can iterate without a check.
		return noAuditedItems == null ? new ArrayList<AuditItem>() : noAuditedItems;
	}
    
    /**
     * Joins the types with commas for a URL parameter, e.g. ["A","B"] gives "A,B"; null or an
     * empty array gives "".
     */
    private String getAuditTypesAsStr(String[] auditItemTypes){

    	StringBuffer auditItemsTypesStr = new StringBuffer();

    	if(auditItemTypes == null){
    		return auditItemsTypesStr.toString();
    	}

		for(int i= 0;i<auditItemTypes.length;i++){
			auditItemsTypesStr.append(auditItemTypes[i]);
			if(i+1 != auditItemTypes.length){
				auditItemsTypesStr.append(",");
			}
		}

		return auditItemsTypesStr.toString();
    }

    // Escapes a value for use inside a single-quoted JavaScript string within an inline script
    private String escapeForScript(String value){
    	if(value == null){
    		return null;
    	}
    	StringBuilder escaped = new StringBuilder();
    	for(int i = 0; i < value.length(); i++){
    		char c = value.charAt(i);
    		switch(c){
    		case '\\': escaped.append("\\\\"); break;
    		case '\'': escaped.append("\\'"); break;
    		case '"': escaped.append("\\\""); break;
    		// Angle brackets are hex-escaped so the value can never form a closing script tag;
    		// e.g. "a'b<" becomes "a\'b\x3c".
    		case '<': escaped.append("\\x3c"); break;
    		case '>': escaped.append("\\x3e"); break;
    		case '\r': escaped.append("\\r"); break;
    		case '\n': escaped.append("\\n"); break;
    		default: escaped.append(c);
    		}
    	}
    	return escaped.toString();
    }
    
}
