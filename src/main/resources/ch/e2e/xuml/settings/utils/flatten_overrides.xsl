<?xml version="1.0" encoding="UTF-8"?>
<!-- Flattens a legacy overrides.xml, any tree of Override elements with variable and value, into
     the stored changes that SettingChangesFactory reads. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:template match="/">
		<overrides version="2.0">
			<xsl:for-each select="//Override">
				<default id="{@variable}" value="{@value}"/>
			</xsl:for-each>
		</overrides>
	</xsl:template>

</xsl:stylesheet>
