<p><a href="console.jsp">Back to the console</a></p>
