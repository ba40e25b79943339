/*
 * Runs CrashLogProcess end to end against files under the NST_HOME directory. Each test builds
 * crash folders and ADB logs on disk, then reads them back, groups similar crashes, writes the XML
 * report and ADB pages, or transforms them with the XSLT views. The helpers write input files and
 * build in-memory crash records and ADB line lists, while parse, text and transform read results
 * back. Each test uses its own plan or folder name, so outputs in the shared HOME tree don't
 * collide.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;

public class CrashLogProcessTest {
    /**
     * When NST_HOME is unset, getenv returns null and the prefix becomes the relative path null/.
     */
    private static final String HOME = System.getenv("NST_HOME") + "/";
    /**
     * Header lines come before the blank line and the stack text after it; reading must split them
     * into fields and Content.
     */
    private static final String APP_CRASH = "Process: com.a\nFlags: 0x1\nPackage: com.a v1\nBuild: b1\n\njava.lang.NullPointerException\n";

    private static void write(String path, String text) throws IOException {
        File file = new File(HOME + path);
        // Parent folders are created first so deep paths such as
        // testresult/plan/device/device.log/folder can be written; an existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /* 在 device.log/<folder>/ 下写一个Crash日志，返回该目录 */
    private static String crash(String plan, String device, String folder, String text) throws IOException {
        String dir = "testresult/" + plan + "/" + device + "/device.log/" + folder + "/";
        write(dir + folder + ".txt", text);
        return dir;
    }

    /**
     * Builds a crash in memory without touching disk; the title's 14-digit prefix is what grouping
     * and reporting read as the crash time.
     */
    private static CrashLogLine line(String title, String process, String content) {
        CrashLogLine line = new CrashLogLine();
        line.Type = "APP_CRASH";
        line.Title = title;
        line.Process = process;
        line.Content = content;
        return line;
    }

    private static ArrayList<ADBLogLine> adb(String logType, int count) {
        ArrayList<ADBLogLine> list = new ArrayList<ADBLogLine>();
        for (int i = 0; i < count; i++) {
            ADBLogLine line = new ADBLogLine();
            line.LogType = logType;
            line.DateTime = "2026-12-11 09:23:36.12";
            line.Content = "I/Tag( 1): line " + i;
            list.add(line);
        }
        return list;
    }

    private static Document parse(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(HOME + path));
    }

    private static String text(Document doc, String tag, int index) {
        // item returns null when there are fewer matching elements, so a missing tag fails with
        // NullPointerException rather than an assertion.
        return doc.getElementsByTagName(tag).item(index).getTextContent();
    }

    private static String transform(String xslt, String xml) throws Exception {
        StringWriter html = new StringWriter();
        // Both stylesheet and input are resolved under HOME, and the HTML output is collected in
        // memory for string checks.
        TransformerFactory.newInstance().newTransformer(new StreamSource(new File(HOME + xslt)))
                .transform(new StreamSource(new File(HOME + xml)), new StreamResult(html));
        return html.toString();
    }

    @Test
    public void readCrashLogTakesTheThreeKindsAndTheirHeaders() throws Exception {
        String dir = crash("read", "d1", "system_app_crash@20261211092336_c1", APP_CRASH);
        // An adb/<name>.log file in the crash folder becomes the ADBLogList entry keyed by that
        // name without .log.
        write(dir + "adb/main-system.log", "12-11 09:23:36.123 I/Tag( 1): hello\n");
        // A Process header in a file not named after the folder must not be read as a fourth
        // crash.
        write(dir + "event_log.txt", "Process: not.a.crash\n");
        crash("read", "d1", "system_app_anr@20261211092400_c2", "Process: com.b\nPackage: com.b v2\n\nANR in com.b\n");
        crash("read", "d1", "system_server_crash@20261211092500_c3", "Process: system_server\nBuild: b1\n\nserver died\n");

        ArrayList<CrashLogLine> lines = new CrashLogProcess("read").ReadCrashLog("d1");
        assertEquals(3, lines.size());
        // The expected order is the ANR, then the app crash, then the server crash, not the order
        // the folders were written.
        CrashLogLine anr = lines.get(0);
        CrashLogLine app = lines.get(1);
        assertEquals("APP_CRASH", app.Type);
        assertEquals("20261211092336_c1", app.Title);
        assertEquals(Arrays.asList("com.a", "0x1", "com.a v1", "b1"), Arrays.asList(app.Process, app.Flags, app.Package, app.Build));
        assertTrue(app.Content.contains("NullPointerException"));
        assertFalse(app.Content.contains("Process:") || app.Content.contains("Build:"));
        assertEquals(1, app.ADBLogList.get("main-system").size());
        assertEquals("APP_ANR", anr.Type);
        assertEquals("20261211092400_c2", anr.Title);
        assertEquals("com.b", anr.Process);
        // A header absent from the log leaves the field at its empty-string default.
        assertEquals("", anr.Flags);
        assertEquals("SERVER_CRASH", lines.get(2).Type);
        assertEquals("20261211092500_c3", lines.get(2).Title);
        // A device with no folder yields an empty list rather than an exception.
        assertTrue(new CrashLogProcess("read").ReadCrashLog("no-such-device").isEmpty());
    }

    @Test
    public void readADBLogKeysByTypeAndDropsRepeatedLines() throws Exception {
        // The x. prefix and .log suffix are dropped from the key; the two "same" lines differ only
        // in time, so duplicates are matched on text alone.
        write("adb-only/adb/x.main-system.log", "12-11 09:23:36.123 I/Tag( 1): same\n12-11 09:23:37.000 I/Tag( 1): same\n12-11 09:23:38.000 I/Tag( 1): other\n");
        write("adb-only/adb/x.adb-radio.log", "12-11 09:23:36.500 D/RIL( 2): radio\n");
        CrashLogLine crash = new CrashLogLine();
        crash.ADBLogFilePath = HOME + "adb-only/adb/";

        Hashtable<String, ArrayList<ADBLogLine>> log = new CrashLogProcess("adb").ReadADBLog(crash);
        assertEquals(2, log.size());
        ArrayList<ADBLogLine> main = log.get("main-system");
        assertEquals(2, main.size());
        assertEquals("I/Tag( 1): same", main.get(0).Content);
        assertEquals("I/Tag( 1): other", main.get(1).Content);
        // The log date has no year, so the current calendar year is put in front: 12-11
        // 09:23:36.123 becomes, for example, 2026-12-11 09:23:36.
        assertTrue(main.get(0).DateTime.startsWith(Calendar.getInstance().get(Calendar.YEAR) + "-12-11 09:23:36"));
        assertEquals("D/RIL( 2): radio", log.get("adb-radio").get(0).Content);
    }

    @Test
    public void analyseGroupsSimilarCrashesOfOneProcess() {
        String text = "java.lang.NullPointerException\r\n\tat com.a.Main.run(Main.java:10)\r\n";
        CrashLogLine first = line("20261211090000_c1", "com.a", text);
        // Only the line number changes, Main.java:10 becoming Main.java:12, and the two crashes
        // must still fall into one group.
        CrashLogLine second = line("20261211100000_c2", "com.a", text.replace("10", "12"));
        // The same text under a different process must form a separate group, as must different
        // text under the same process.
        CrashLogLine otherProcess = line("20261211110000_c3", "com.b", text);
        CrashLogLine otherText = line("20261211120000_c4", "com.a", "ANR in com.a: input dispatching timed out\r\n");

        ArrayList<CrashGeneralLine> general = new CrashLogProcess("analyse").AnalyseAndBuildGeneral(
                new ArrayList<CrashLogLine>(Arrays.asList(first, second, otherProcess, otherText)));
        assertEquals(3, general.size());
        assertEquals(2, general.get(0).Count);
        // The group keeps the later of the two title timestamps: 20261211100000 beats
        // 20261211090000.
        assertEquals("20261211100000", general.get(0).LastThrowTime);
        assertEquals(general.get(0).ID, first.GeneraID);
        assertEquals(general.get(0).ID, second.GeneraID);
        assertNotEquals(first.GeneraID, otherProcess.GeneraID);
        assertNotEquals(first.GeneraID, otherText.GeneraID);
        // The third group is the single crash with different text.
        assertEquals(1, general.get(2).Count);
    }

    @Test
    public void writeCrashLogToXMLWritesReportCaseLocationsAndAdbPages() throws Exception {
        // The plan file named after the plan maps case number c1 to its location.
        write("write.testplan", "<testplan>\n  <case no=\"c1\" location=\"suite/a/Case1\"/>\n</testplan>\n");
        CrashLogLine known = line("20261211092336_c1", "com.a", "boom");
        known.ADBLogList.put("main-system", adb("main-system", 1));
        known.ADBLogList.put("adb-radio", adb("adb-radio", 1));
        CrashLogLine unknown = line("20261211092400_c9", "com.b", "bang");
        ArrayList<CrashLogLine> crashLog = new ArrayList<CrashLogLine>(Arrays.asList(known, unknown));
        CrashLogProcess process = new CrashLogProcess("write");

        process.WriteCrashLogToXML(process.AnalyseAndBuildGeneral(crashLog), crashLog, "d1");
        String view = "testresult/write/d1/device.log.view/";
        Document doc = parse(view + "d1.crash.xml");
        // The report time is derived from the title prefix: 20261211092336 becomes 2026-12-11
        // 09:23:36.
        assertEquals("2026-12-11 09:23:36", text(doc, "DateTime", 0));
        assertEquals("suite/a/Case1", text(doc, "Case", 0));
        // Case c9 is not in the plan, so the bare case number is written instead of a location.
        assertEquals("c9", text(doc, "Case", 1));
        assertEquals(2, doc.getElementsByTagName("CrashGeneral").getLength());
        // Pages go into a folder named after the crash title, one first page per ADB key, named
        // key.1.adb.xml.
        String[] pages = new File(HOME + view + "20261211092336_c1").list();
        Arrays.sort(pages);
        assertEquals(Arrays.asList("adb-radio.1.adb.xml", "main-system.1.adb.xml"), Arrays.asList(pages));

        process.WriteCrashLogToXML(new ArrayList<CrashGeneralLine>(), new ArrayList<CrashLogLine>(), "d2");
        // With no crashes, no report file is created.
        assertFalse(new File(HOME + "testresult/write/d2/device.log.view/d2.crash.xml").exists());
    }

    @Test
    public void witreADBLogToXMLPagesEveryThousandLines() throws Exception {
        // 1001 lines split into a full first page of 1000 and a second page holding the last line.
        new CrashLogProcess("page").WitreADBLogToXML(HOME + "page/", "main-system", "t1", adb("main-system", 1001));
        assertEquals(1000, parse("page/t1/main-system.1.adb.xml").getElementsByTagName("ADBLog").getLength());
        Document second = parse("page/t1/main-system.2.adb.xml");
        assertEquals(1, second.getElementsByTagName("ADBLog").getLength());
        // Each page records its own number in a Page element.
        assertEquals("2", text(second, "Page", 0));
        assertFalse(new File(HOME + "page/t1/main-system.3.adb.xml").exists());
    }

    @Test
    public void mainWritesAReportForEachDevice() throws Exception {
        crash("main", "m1", "system_app_crash@20261211092336_c1", APP_CRASH);
        crash("main", "m2", "system_app_anr@20261211092400_c2", "Process: com.b\n\nANR in com.b\n");

        // The first argument is the plan and each later one a device, which gets its own report
        // under its device.log.view folder.
        CrashLogProcess.main(new String[] {"main", "m1", "m2"});
        assertEquals("com.a", text(parse("testresult/main/m1/device.log.view/m1.crash.xml"), "Process", 0));
        assertEquals("APP_ANR", text(parse("testresult/main/m2/device.log.view/m2.crash.xml"), "Type", 0));
    }

    @Test
    public void viewsShowTheReportAndPageThroughTheAdbLog() throws Exception {
        for (String name : new String[] {"crash.xml.xslt", "adb.xml.xslt"}) {
            File template = new File(HOME + "uiserver/Tools/ui_template/" + name);
            template.getParentFile().mkdirs();
            // The templates are copied from the working folder into HOME; the test then reads them
            // from the view folder, relying on WriteCrashLogToXML to put them there.
            Files.copy(new File("uiserver/Tools/ui_template/" + name).toPath(), template.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        CrashLogLine crash = line("20261211092336_c1", "com.a", "boom");
        crash.ADBLogList.put("main-system", adb("main-system", 1001));
        ArrayList<CrashLogLine> crashLog = new ArrayList<CrashLogLine>(Arrays.asList(crash));
        CrashLogProcess process = new CrashLogProcess("view");
        process.WriteCrashLogToXML(process.AnalyseAndBuildGeneral(crashLog), crashLog, "v1");

        String view = "testresult/view/v1/device.log.view/";
        String report = transform(view + "crash.xml.xslt", view + "v1.crash.xml");
        assertTrue(report.contains("<td>com.a</td>"));
        // Report links are relative to the view folder and point at the first page of each ADB
        // key.
        assertTrue(report.contains("href=\"20261211092336_c1/main-system.1.adb.xml\""));
        String first = transform(view + "adb.xml.xslt", view + "20261211092336_c1/main-system.1.adb.xml");
        assertTrue(first.contains("I/Tag( 1): line 999") && first.contains("href=\"main-system.2.adb.xml\""));
        // The first page must not link back to a page 0.
        assertFalse(first.contains("main-system.0.adb.xml"));
        String second = transform(view + "adb.xml.xslt", view + "20261211092336_c1/main-system.2.adb.xml");
        assertTrue(second.contains("I/Tag( 1): line 1000") && second.contains("href=\"main-system.1.adb.xml\""));
        assertFalse(second.contains("main-system.3.adb.xml"));
    }
}
