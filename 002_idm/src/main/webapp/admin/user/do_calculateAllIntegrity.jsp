<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><%
String result = "已开始计算所有用户的信息完整度";
try {
	new com.calbedor.idm.view.impl.DoCalculateAllIntegrityController().handleRequest(request, response, ids);
} catch (com.calbedor.idm.exception.IdMException e) {
	result = e.getMessage();
}
%><html><head><title>计算用户信息完整度</title></head><body>
<p><%= h(result) %></p>
</body></html>
