<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="st"><input type="hidden" name="statestringin" value="${statestringout}"></c:set>
<h2>Zones</h2>
<form method="post" action="console.jsp">${st}<input type="hidden" name="cmd" value="dz">
<select name="zonelistselect" size="5"><c:forEach items="${dzl}" var="z"><option><c:out value="${z}"/></option></c:forEach></select>
<button>Delete zone</button></form>
<form method="post" action="console.jsp">${st}<input type="hidden" name="cmd" value="az">
<input name="azn"> <button>Add zone</button></form>
<h2>Name and email</h2>
<form method="post" action="console.jsp">${st}<input type="hidden" name="cmd" value="une">
<input name="name" value="<c:out value='${dn}'/>"> <input name="email" value="<c:out value='${de}'/>"> <button>Update</button></form>
<h2>Listen port</h2>
<form method="post" action="console.jsp">${st}<input type="hidden" name="cmd" value="up">
<input name="port" value="${dp}"> <button>Update</button></form>
<h2>Connections</h2>
<form method="post" action="console.jsp">${st}<input type="hidden" name="cmd" value="uc">
min per zone <input name="minconn" value="${mnc}"> max <input name="maxconn" value="${mxc}"> <button>Update</button></form>
<h2>Debugging</h2>
<form method="post" action="console.jsp">${st}<input type="hidden" name="cmd" value="ud">
<select name="dbg"><option value="true" ${db == 'true' ? 'selected' : ''}>on</option><option value="false" ${db == 'true' ? '' : 'selected'}>off</option></select> <button>Update</button></form>
<h2>Registered applications</h2>
<c:forEach items="${ra}" var="a"><form method="post" action="console.jsp">${st}<input type="hidden" name="cmd" value="dra">
<c:out value="${a}"/> <input type="hidden" name="dat1" value="<c:out value='${a}'/>"> <button>Delete</button></form></c:forEach>
<h2>Connected peers</h2>
<div id="zs"></div>
<script>
function zs() { fetch('console.jsp?cmd=zstat').then(r => r.text()).then(t => document.getElementById('zs').innerHTML = t); }
zs();
setInterval(zs, 5000);
</script>
