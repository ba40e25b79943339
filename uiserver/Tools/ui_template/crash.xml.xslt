<?xml version="1.0" encoding="UTF-8"?>
<!-- <device>.crash.xml 的视图：Crash概要与明细，明细链接到各自的ADBlog -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/root">
        <html>
            <head>
                <meta charset="UTF-8"/>
                <title>Crash <xsl:value-of select="DeviceInfo/DeviceID"/></title>
            </head>
            <body>
                <h1>Crash report</h1>
                <p>DeviceID: <xsl:value-of select="DeviceInfo/DeviceID"/><br/>TestPlan: <xsl:value-of select="DeviceInfo/TestPlan"/></p>
                <h2>General</h2>
                <table border="1">
                    <tr><th>Process</th><th>Type</th><th>Count</th><th>LastThrowTime</th><th>Message</th></tr>
                    <xsl:for-each select="CrashGeneralList/CrashGeneral">
                        <tr>
                            <td><xsl:value-of select="Process"/></td>
                            <td><xsl:value-of select="Type"/></td>
                            <td><xsl:value-of select="Count"/></td>
                            <td><xsl:value-of select="LastThrowTime"/></td>
                            <td><pre><xsl:value-of select="Message"/></pre></td>
                        </tr>
                    </xsl:for-each>
                </table>
                <h2>Detail</h2>
                <table border="1">
                    <tr><th>DateTime</th><th>Case</th><th>Process</th><th>Package</th><th>Build</th><th>Flags</th><th>Content</th><th>ADB log</th></tr>
                    <xsl:for-each select="CrashDetailList/CrashDetail">
                        <tr>
                            <td><xsl:value-of select="DateTime"/></td>
                            <td><xsl:value-of select="Case"/></td>
                            <td><xsl:value-of select="Process"/></td>
                            <td><xsl:value-of select="Package"/></td>
                            <td><xsl:value-of select="Build"/></td>
                            <td><xsl:value-of select="Flags"/></td>
                            <td><pre><xsl:value-of select="Content"/></pre></td>
                            <td>
                                <xsl:for-each select="LogType">
                                    <a href="{../Title}/{Value}.1.adb.xml"><xsl:value-of select="Value"/></a><br/>
                                </xsl:for-each>
                            </td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
