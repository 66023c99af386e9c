<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<p style="color:red">Unable to load this section. <c:out value="${erst}"/></p>
