<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:if test="${empty dcl}"><p>No connected peers.</p></c:if>
<ul><c:forEach items="${dcl}" var="p"><li><c:out value="${p}"/></li></c:forEach></ul>
