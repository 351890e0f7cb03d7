/*
 * Returns one page of user access log records that match a semicolon-separated filter string.
 * doService reads searchFilters, startPos and pageSize, and replaces invalid paging values. It
 * turns the filter into SearchItems through buildSearchItems and fetches a PagedList from the UI
 * service. createUsersAccessLogResponseXML then writes one LogRecord element per item on the page,
 * followed by StartPos, MaxResult and Total elements.
 */
package com.calbedor.idm.api.remote.sys;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.LogRecord;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.user.SearchItem;
import com.calbedor.idm.model.service.user.SearchItems;
import com.calbedor.idm.util.DateUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.util.StringHelper;

/**
 * 通过搜索条件Filter，分页获取用户访问日志的Action
 */

public class QPagedUsersAccessLogByFilterAction extends GenericAction {
	private static final Logger logger = Logger.getLogger(QPagedUsersAccessLogByFilterAction.class);
	//服务类型名
	private static final String SERVICE_NAME = "qPagedUsersAccessLogByFilter";
	//服务版本号
	private static final String SERVICE_VERSION = "1.0";
	//服务数据Schema
	private static final String SERVICE_SCHEMA = "";
	
	public String doService(HttpServletRequest request) throws IdMException{
		String searchFilters = super.getParameter(request, "searchFilters");	
		int startPos = super.getParameterAsInt(request, "startPos", 0);		
		// The request's pageSize parameter becomes maxResult, defaulting to 15 when absent.
		int maxResult = super.getParameterAsInt(request, "pageSize", 15);
		if(logger.isDebugEnabled())
			logger.debug("searchFilter:" + searchFilters + ",startPos:" + startPos + ",maxResult:" + maxResult);
		//修复参数的缺省值
		if(maxResult <= 0) maxResult = 15;
		if(startPos < 0) startPos = 0;

		// A null or empty filter yields an empty SearchItems.
		SearchItems sts = buildSearchItems(searchFilters);
		//查找用户访问日志
		PagedList  userAccessLogs = idmServer.getModelService().getUIService().pagedUsersAccessDynamil(sts, startPos, maxResult);
		//产生XML返回信息>>>
		return this.getResponseXML(createUsersAccessLogResponseXML(userAccessLogs, startPos, maxResult).getRootElement());
	}
	/*
	 * Description:
	 * 将Filter属性数据转换成SearchItems对象
	 * Param:
	 * 如果 Filter = userName:like:abc;trueName:like:abc;
	 * */
	private SearchItems buildSearchItems(String searchFilter){
		SearchItems sts = new SearchItems();
		if(!StringHelper.isEmpty(searchFilter)){
			// Each condition reads key:op:value. For example, "userName:like:abc;trueName:=:x"
			// produces a like item for userName and an equality item for trueName.
			String[] conditions = searchFilter.split(";");
			String[] condition = null;
			String op = null;
			String key = null;
			String value = null;
			for(int i = 0; i < conditions.length; i++){
				condition = conditions[i].split(":");
				// Pieces with fewer than three fields are skipped, such as the empty piece between
				// ";;". Fields past the third are ignored, so a value that contains a colon is cut
				// at that colon.
				if(condition.length < 3)
					continue;
				SearchItem st = null;
				op = condition[1];
				key = condition[0];
				value = condition[2];
				//兼容Flex,若搜索条件value='N/A',则用空格传递
				if(value.equals("N/A"))
					value = " ";
				// The like, = and in operators map to three different SearchItem constructors.
				if("like".equals(op))
					st = new SearchItem(key, value, true);
				if("=".equals(op))
					st = new SearchItem(key, value, false);
				if("in".equals(op))
					st = new SearchItem(key, value, "in");
				// Any other operator leaves st null, so that condition is dropped silently.
				if (st != null)
					sts.addSearchItem(st);
			}
			return sts;
		}
		return sts;
	}	
	/**
	 * 获取“用户访问日志组”XML对象
	 * @param userAccessLogs 分页的“用户访问日志”
	 * @param startPos
	 * @param maxResult
	 * @return XML对象
	 * @throws IdMException
	 */
	private Document createUsersAccessLogResponseXML(PagedList userAccessLogs, int startPos, int maxResult) throws IdMException {		
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "entry");		
		// The loop runs over the item count of this page only. Total, by contrast, reports
		// getItemTotal, the count across all pages.
		int total = userAccessLogs.getThisPageTotal();
		for (int i = 0; i < total; ++i) {			
			LogRecord userAccessLog = (LogRecord) userAccessLogs.getItems().get(i);
			createUserAccessLogResponse(rootElement, userAccessLog);
		}
		// StartPos and MaxResult echo the values after the defaults were applied, not the raw
		// request values.
		ActionResponseHelper.buildXMLData("StartPos", String.valueOf(startPos), rootElement);
		ActionResponseHelper.buildXMLData("MaxResult", String.valueOf(maxResult), rootElement);
		ActionResponseHelper.buildXMLData("Total", String.valueOf(userAccessLogs.getItemTotal()), rootElement);
		return document;
	}
	/**
	 * 获取“用户访问记录对象”XML对象
	 * @param rootElement
	 * @param userAccessLog
	 * @throws IdMException 
	 * */
	private void createUserAccessLogResponse(Element rootElement, LogRecord userAccessLog) throws IdMException{
		// Each log entry becomes a LogRecord child holding ten fields.
		Element userElement = rootElement.addElement("LogRecord");
		ActionResponseHelper.buildXMLData("logId", String.valueOf(userAccessLog.getLogId()), userElement);
		// The log time is formatted as yyyy-MM-dd HH:mm:ss.
		ActionResponseHelper.buildXMLData("logTime", DateUtil.DateToString(userAccessLog.getLogTime(), "yyyy-MM-dd HH:mm:ss") , userElement);
		ActionResponseHelper.buildXMLData("logType", userAccessLog.getLogTypeAsStr(), userElement);
		ActionResponseHelper.buildXMLData("userName", userAccessLog.getUserName(), userElement);
		ActionResponseHelper.buildXMLData("msg", userAccessLog.getMsg(), userElement);
		ActionResponseHelper.buildXMLData("hostIP", userAccessLog.getHostIP(), userElement);
		ActionResponseHelper.buildXMLData("idsSess", userAccessLog.getIdsSess(), userElement);
		ActionResponseHelper.buildXMLData("coApp", userAccessLog.getCoApp(), userElement);
		ActionResponseHelper.buildXMLData("coSess", userAccessLog.getCoSess(), userElement);		
		ActionResponseHelper.buildXMLData("result", String.valueOf(userAccessLog.getResult()), userElement);	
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
