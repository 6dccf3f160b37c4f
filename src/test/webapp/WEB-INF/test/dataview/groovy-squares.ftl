<#-- groovy_squares: "data" is what the Groovy script of the system object returned (rows of no and square) -->
<!DOCTYPE html>
<html lang="${language}">
<head><meta charset="UTF-8"><title>${(title!"")?html}</title></head>
<body>
<h1>${(title!"")?html}</h1>
<#if data??>
<table border="1">
	<tr><th>序号</th><th>平方</th></tr>
<#list data as row>
	<tr><td>${row.no}</td><td>${row.square}</td></tr>
</#list>
</table>
<#else>
<form method="post" action="${webroot}/dataview?objectCode=groovy_squares">
	<input name="n" value="3"><button type="submit">计算</button>
</form>
</#if>
</body>
</html>
