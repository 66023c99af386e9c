<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><!DOCTYPE html>
<html>
<head><title>galnevan console</title></head>
<body>
<h1>galnevan</h1>
<c:if test="${not empty erst}"><p style="color:red"><c:out value="${erst}"/></p></c:if>
<c:if test="${not empty msst}"><p><c:out value="${msst}"/></p></c:if>
<jsp:include page="${osp}"/>
</body>
</html>
