<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><html><head><title>实名认证</title></head><body>
<p><%= "ok".equals(request.getParameter("code")) ? "实名认证资料上传成功, 请等待审核." : "实名认证资料上传失败." %></p>
<a href="<%= request.getContextPath() %><%= "true".equals(request.getParameter("isUserMain")) ? "/account" : "/admin/userhome" %>/uploadAuthInfo.jsp">返回</a>
</body></html>
