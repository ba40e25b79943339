<?xml version="1.0" encoding="UTF-8"?>
<!-- <logType>.<page>.adb.xml 的视图：一页ADBlog，带上一页和下一页的链接 -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/root">
        <xsl:variable name="first" select="ADBLogList/ADBLog[1]"/>
        <html>
            <head>
                <meta charset="UTF-8"/>
                <title><xsl:value-of select="$first/LogType"/> page <xsl:value-of select="$first/Page"/></title>
            </head>
            <body>
                <h1><xsl:value-of select="$first/LogType"/> page <xsl:value-of select="$first/Page"/></h1>
                <p>
                    <xsl:if test="$first/Page &gt; 1">
                        <a href="{$first/LogType}.{$first/Page - 1}.adb.xml">Previous page</a>
                        <xsl:text> </xsl:text>
                    </xsl:if>
                    <xsl:if test="count(ADBLogList/ADBLog) = $first/pageCount">
                        <a href="{$first/LogType}.{$first/Page + 1}.adb.xml">Next page</a>
                    </xsl:if>
                </p>
                <table border="1">
                    <tr><th>DateTime</th><th>LogType</th><th>Content</th></tr>
                    <xsl:for-each select="ADBLogList/ADBLog">
                        <tr>
                            <td><xsl:value-of select="DateTime"/></td>
                            <td><xsl:value-of select="LogType"/></td>
                            <td><xsl:value-of select="Content"/></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
