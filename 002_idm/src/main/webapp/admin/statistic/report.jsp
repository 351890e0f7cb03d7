<%@ page contentType="text/html; charset=UTF-8" import="java.util.HashMap,com.calbedor.idm.data.bo.StatisticReport,com.calbedor.idm.data.service.SearchFilter,com.calbedor.idm.model.statistic.IStatisticReportManager,com.calbedor.idm.model.statistic.report.impl.JasperReportRender,com.calbedor.idm.util.RequestContext,com.calbedor.idm.util.RequestUtil" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><%
IStatisticReportManager reportManager = ids.getModelService().getStatisticReportManager();
StatisticReport report = reportManager.get(RequestUtil.getParameterAsInt(request, "id"));
if (report != null) {
	// 报表定义为WEB-INF/statistic/下同名的.jrxml, 首次显示时编译为同名的.jasper
	JasperReportRender render = new JasperReportRender();
	render.build(ids.getModelService().getDbAccessor().getConnection(),
			application.getRealPath("/WEB-INF/statistic/" + report.getName() + ".jrxml"), new HashMap<String, Object>());
	out.clear();
	render.show(RequestContext.getWebRequestContext(request, response), response, "pdf".equals(request.getParameter("showType")) ? "pdf" : "html");
	return;
}
%><html><head><title>统计报表</title></head><body>
<table border="1"><tr><th>报表</th><th>显示</th></tr>
<% for (Object o : reportManager.pagedList(new SearchFilter()).getItems()) { StatisticReport r = (StatisticReport) o; %>
<tr><td><%= h(r.getName()) %></td><td><a href="report.jsp?id=<%= r.getId() %>&amp;showType=html">HTML</a> <a href="report.jsp?id=<%= r.getId() %>&amp;showType=pdf">PDF</a></td></tr>
<% } %></table>
</body></html>
