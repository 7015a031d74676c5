<#ftl output_format="HTML">
<#-- The completeness report mail: per section (configuration and subject type) its intro and a table of the
     invoices KSeF lists but the archive lacks, then the configuration failures. All text comes translated. -->
<html>
<body style="font-family: Arial, sans-serif; font-size: 13px;">
<#list sections as section>
<p>${section.sectionIntro}</p>
<table border="1" cellpadding="4" cellspacing="0" style="border-collapse: collapse;">
<tr><th>${labels.colKsefNumber}</th><th>${labels.colDate}</th><th>${labels.colNips}</th><th>${labels.colNetAmount}</th><th>${labels.colLink}</th></tr>
<#list section.rows as row>
<tr><td>${row.ksefNumber}</td><td>${row.displayDate}</td><td>${row.nipsLine}</td><td>${row.netAmountDisplay}</td><td><a href="${row.documentLinkHref}">${row.documentLinkText}</a></td></tr>
</#list>
</table>
</#list>
<#list failures>
<ul>
<#items as failure>
<li>${failure.formattedMessage}</li>
</#items>
</ul>
</#list>
</body>
</html>
