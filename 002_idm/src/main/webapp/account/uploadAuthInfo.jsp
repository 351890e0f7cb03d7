<%@ include file="/admin/userhome/uploadAuthInfo.jsp" %>
