<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.data.bo.CoApp,com.calbedor.idm.data.bo.module.analysis.*,com.calbedor.idm.model.status.CoAppStatusManager,com.calbedor.idm.model.status.IAnalysisProcessor,com.calbedor.idm.model.status.impl.*" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><%
String coAppName = request.getParameter("coAppName");
CoApp coApp = coAppName == null ? null : ids.getModelService().getCoAppManager().findCoAppByName(coAppName);
CoAppStatusManager statusManager = ids.getModelService().getCoAppStatusManager();
%><html><head><title>应用状态诊断</title></head><body>
<form method="get" action="diagnoseCoApp.jsp">应用名: <input name="coAppName" value="<%= h(coAppName) %>"> <input type="submit" value="诊断"></form>
<% if (coAppName != null && coApp == null) { %><p>应用 <%= h(coAppName) %> 不存在</p><% }
if (coApp != null) {
	IAnalysisProcessor[] processors = { new CoAppConnectionCheckingProcessor(statusManager), new CoAppRootURLProcessor(statusManager),
			new CoAppNotifyURLProcessor(statusManager) };
	for (int i = 0; i < processors.length; i++) {
		SubAnalysisResult subResult = processors[i].process(coApp);
		for (Object u : subResult.getAnalysisUnitList()) { AnalysisUnit unit = (AnalysisUnit) u; %>
<h3><%= h(unit.getUnitName()) %> <%= h(unit.getUnitDesc()) %>: <%= unit.getResponseCode() == 40000 ? "正常" : "异常(" + unit.getResponseCode() + ")" %></h3>
<p><%= h(unit.getResultDesc()) %></p>
<% if (unit.getAdvices() != null) { %><ul><% for (Object a : unit.getAdvices()) { %><li><%= h(((Advice) a).getAdviceDesc()) %></li><% } %></ul><% } %>
<% } } } %></body></html>
