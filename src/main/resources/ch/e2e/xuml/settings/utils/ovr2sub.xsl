<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a legacy override.xml, where each Override describes its own variable, into the
     substitutions document that Model and View read. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:template match="/">
		<Substitutions>
			<xsl:for-each select="//Override[@template != '']">
				<File template="{@template}" target="{@target}"/>
			</xsl:for-each>
			<xsl:for-each select="//Override">
				<Depending on="{@variable}" as="{@as}">
					<xsl:if test="@template != ''">
						<Dependent template="{@template}"/>
					</xsl:if>
				</Depending>
				<Variable name="{@variable}" type="{@type}" default="{@default}">
					<xsl:copy-of select="EnumValue"/>
				</Variable>
			</xsl:for-each>
			<xsl:apply-templates select="/*/Category"/>
		</Substitutions>
	</xsl:template>

	<xsl:template match="Category|Section|Group">
		<xsl:copy>
			<xsl:copy-of select="@label"/>
			<xsl:apply-templates select="Section|Group|Override"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="Override">
		<Override variable="{@variable}" label="{@label}"/>
	</xsl:template>

</xsl:stylesheet>
