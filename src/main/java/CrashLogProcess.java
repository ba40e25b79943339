/*
 * Turns the app crash, app ANR and server crash reports that a test run collected for each device
 * into XML pages for viewing in a browser. ReadCrashLog walks the device's log folders, splits
 * each report into header fields and body text, and attaches the adb log lines stored beside it
 * through ReadADBLog. AnalyseAndBuildGeneral then groups reports from the same process whose
 * bodies are close by edit distance, and stamps each report with its group's ID.
 * WriteCrashLogToXML writes a summary file and paged adb log files, then copies the two
 * stylesheets they refer to. main runs the three steps in that order for each device, so grouping
 * has filled in every group ID before writing reads it.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.UUID;

public class CrashLogProcess {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Threshold for getSimilarityRatio; two bodies count as the same crash only when the ratio is
     * strictly above it.
     */
    private float CONTENT_SIMILAR = 0.7f;
    /**
     * The three base paths come from the NST_HOME environment variable, read once when the object
     * is built, and all file locations below are built from them.
     */
    private String HOME_PATH = System.getenv("NST_HOME") + "/";
    private String TEMPLATE_PATH = System.getenv("NST_HOME") + "/uiserver/Tools/ui_template/";
    private String TEST_RESULT_PATH = System.getenv("NST_HOME") + "/testresult/";

    private String TestplanName;
    /**
     * Cached testplan text for getCaseLocation. It starts null and is loaded on first use, so a
     * single instance reads the testplan file at most once while it handles several devices.
     */
    private String TestplanContent;

    /**
     * 构造方法
     *
     * @param testplanName
     */
    public CrashLogProcess(String testplanName) {
        // Content stays null until getCaseLocation needs it.
        this.TestplanName = testplanName;
        this.TestplanContent = null;
    }

    /**
     * 读取Crash日志列表
     *
     * @param deviceID
     * @return
     */
    public ArrayList<CrashLogLine> ReadCrashLog(String deviceID) {

        // Reports are expected under <testresult>/<plan>/<device>/device.log/, with one subfolder
        // per report whose name carries a type prefix, a timestamp and a case ID separated by '_'.
        ArrayList<CrashLogLine> crashLog = new ArrayList<CrashLogLine>();
        String deviceLogDirPath = TEST_RESULT_PATH + TestplanName + "/" + deviceID + "/device.log/";
        LogHelper.WriteLog("Reading crash log ...", 1);
        File deviceLogDir = new File(deviceLogDirPath);
        if (deviceLogDir.exists()) {
            File[] files = deviceLogDir.listFiles();
            // Sorting by name orders the report folders, and so the returned list, by folder name;
            // grouping later keeps the LastThrowTime of the last matching report, so this order
            // decides which time wins.
            Arrays.sort(files);
            for (File dir : files) {
                if (dir.isDirectory()) {
                    for (File file : dir.listFiles()) {
                        // Only .txt files whose lowercased name starts with one of the three
                        // report prefixes are read; any other file in a report folder is ignored.
                        if (file.isFile() && file.getName().toLowerCase().endsWith("txt") && (file.getName().toLowerCase().startsWith("system_app_crash") || file.getName().toLowerCase().startsWith("system_app_anr") || file.getName().toLowerCase().startsWith("system_server_crash"))) {
                            LogHelper.WriteLog("Reading crash log '" + file.getAbsolutePath() + "' ...", 1);
                            CrashLogLine line = new CrashLogLine();
                            if (file.getName().toLowerCase().startsWith("system_app_crash")) {
                                line.Type = "APP_CRASH";
                                // Title is the folder name with its prefix removed, leaving
                                // '<timestamp>_<caseID>...'. Later code splits it on '_' and uses
                                // element 0 as the time and element 1 as the case ID.
                                line.Title = dir.getName().replace("system_app_crash@", "");
                            } else if (file.getName().toLowerCase().startsWith("system_app_anr")) {
                                line.Type = "APP_ANR";
                                line.Title = dir.getName().replace("system_app_anr@", "");
                            } else if (file.getName().toLowerCase().startsWith("system_server_crash")) {
                                line.Type = "SERVER_CRASH";
                                line.Title = dir.getName().replace("system_server_crash@", "");
                            }
                            // The adb logs for this report are expected in an 'adb' subfolder of
                            // the same report folder; ReadADBLog reads from this path.
                            line.ADBLogFilePath = dir.getPath() + "/adb/";
                            FileInputStream in = null;
                            Scanner sc = null;
                            try {
                                StringBuilder contentSB = new StringBuilder();
                                in = new FileInputStream(file);
                                sc = new Scanner(in);
                                while (sc.hasNextLine()) {
                                    String tmp = sc.nextLine();
                                    // Header lines go to their own fields and are left out of
                                    // Content; each other line is appended with CRLF, so Content
                                    // holds the stack trace and body that grouping compares.
                                    if (tmp.startsWith("Process:")) {
                                        line.Process = tmp.substring("Process:".length()).trim();
                                    } else if (tmp.startsWith("Flags:")) {
                                        line.Flags = tmp.substring("Flags:".length()).trim();
                                    } else if (tmp.startsWith("Package:")) {
                                        line.Package = tmp.substring("Package:".length()).trim();
                                    } else if (tmp.startsWith("Build:")) {
                                        line.Build = tmp.substring("Build:".length()).trim();
                                    } else {
                                        contentSB.append(tmp);
                                        contentSB.append("\r\n");
                                    }
                                }
                                line.Content = contentSB.toString();
                                // The report joins the list only after the whole file has been
                                // read; if reading throws, the error is logged and this report is
                                // dropped while the loop goes on to the next file.
                                crashLog.add(line);
                            } catch (Exception ex) {
                                LogHelper.WriteLog("CrashLogProcess.ReadCrashLog():" + ex.getMessage(), 2);
                            } finally {
                                if (sc != null) {
                                    sc.close();
                                    sc = null;
                                }
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                    }
                                    in = null;
                                }
                            }
                            LogHelper.WriteLog("Read crash log '" + file.getAbsolutePath() + "' completed", 1);
                        }
                    }
                }
            }
        }
        LogHelper.WriteLog("Read crash log completed", 1);
        LogHelper.WriteLog("Reading adb log ...", 1);
        // ADB logs are attached in a second pass after every report has been found, so each report
        // gets a map from log type to its lines.
        if (crashLog != null && crashLog.size() > 0) {
            for (CrashLogLine line : crashLog) {
                line.ADBLogList = ReadADBLog(line);
            }
        }
        LogHelper.WriteLog("Read adb log completed", 1);
        return crashLog;
    }

    /**
     * 读取ADBlog列表
     *
     * @param crashLogline
     * @return
     */
    public Hashtable<String, ArrayList<ADBLogLine>> ReadADBLog(CrashLogLine crashLogline) {
        // Lines are grouped by log type, and each key is made only when its first line arrives. A
        // report with no adb folder gets an empty map, which later writes no LogType entries and
        // no adb pages.
        Hashtable<String, ArrayList<ADBLogLine>> adbLog = new Hashtable<String, ArrayList<ADBLogLine>>();
        Calendar now = Calendar.getInstance();
        // The current year is prefixed to each line's time, since the date and time before the
        // second space carry no year.
        int year = now.get(Calendar.YEAR);
        if (crashLogline != null) {
            File adbDir = new File(crashLogline.ADBLogFilePath);
            if (adbDir.exists()) {
                for (File file : adbDir.listFiles()) {
                    LogHelper.WriteLog("Reading adb log '" + file.getAbsolutePath() + "' ...", 1);
                    FileInputStream in = null;
                    Scanner sc = null;
                    try {
                        in = new FileInputStream(file);
                        sc = new Scanner(in);
                        String lastContent = "";
                        // The last content is reset for each file, so a line is dropped only when
                        // its content equals the line just before it in the same file. Identical
                        // content at different times is also dropped when the two lines are
                        // adjacent.
                        while (sc.hasNextLine()) {
                            String tmp = sc.nextLine();
                            // Lines with three or fewer space-separated parts are skipped as not
                            // being log entries.
                            if (tmp.split(" ").length > 3) {
                                // startIndex is the position of the second space. For '01-02
                                // 10:11:12.345 I/Tag: msg' it is 18, so content is 'I/Tag: msg'
                                // and dateTime is the year, '-', then the first 17 characters,
                                // '01-02 10:11:12.34', which drops the character just before the
                                // space.
                                int startIndex = tmp.indexOf(" ", tmp.indexOf(" ") + 1);
                                String content = tmp.substring(startIndex + 1);
                                String dateTime = year + "-" + tmp.substring(0, startIndex - 1);
                                if (!lastContent.equals(content)) {
                                    ADBLogLine line = new ADBLogLine();
                                    // The log type comes from the file name. A file matching
                                    // neither marker leaves LogType null; Hashtable rejects null
                                    // keys, so the exception is logged and the rest of that file
                                    // is not read.
                                    if (file.getName().contains("main-system")) {
                                        line.LogType = "main-system";
                                    } else if (file.getName().contains("adb-radio")) {
                                        line.LogType = "adb-radio";
                                    }
                                    line.DateTime = dateTime;
                                    line.Content = content;
                                    lastContent = content;
                                    if (!adbLog.containsKey(line.LogType)) {
                                        adbLog.put(line.LogType, new ArrayList<ADBLogLine>());
                                    }
                                    adbLog.get(line.LogType).add(line);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LogHelper.WriteLog("CrashLogProcess.ReadADBLog():" + ex.getMessage(), 2);
                    } finally {
                        if (sc != null) {
                            sc.close();
                            sc = null;
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                            in = null;
                        }
                    }
                    LogHelper.WriteLog("Read adb log '" + file.getAbsolutePath() + "' completed", 1);
                }
            }
        }
        return adbLog;
    }

    /**
     * 对CrashLog日志进行分析并且构造成标准的格式
     *
     * @param crashLog
     * @return
     */
    public ArrayList<CrashGeneralLine> AnalyseAndBuildGeneral(ArrayList<CrashLogLine> crashLog) {
        // Groups are built greedily in list order: each report is checked against every group made
        // so far, and it starts a new group only when none matches.
        ArrayList<CrashGeneralLine> result = new ArrayList<CrashGeneralLine>();
        if (crashLog != null) {
            for (CrashLogLine line : crashLog) {
                boolean isSimilarity = false;
                // The loop does not stop at the first match. A report that matches several groups
                // raises the count of each, and its GeneraID ends up as the last matching group's
                // ID.
                for (CrashGeneralLine gline : result) {
                    // A match needs the same Process and a body similarity above CONTENT_SIMILAR.
                    // The report is compared with the group's Message, which is the body of the
                    // report that first opened the group, not the latest one.
                    if (line.Process.equals(gline.Process) && getSimilarityRatio(line.Content, gline.Message) > CONTENT_SIMILAR) {
                        isSimilarity = true;
                        gline.LastThrowTime = line.Title.split("_")[0];
                        gline.Count++;
                        line.GeneraID = gline.ID;
                    }
                }
                if (!isSimilarity) {
                    CrashGeneralLine gline = new CrashGeneralLine();
                    // A random UUID is the link between the summary and the detail entries in the
                    // XML; a detail's GeneraID holds it.
                    gline.ID = UUID.randomUUID().toString();
                    gline.Process = line.Process;
                    gline.Message = line.Content;
                    // The first '_' part of the Title is the raw timestamp; convertDateString
                    // formats it only when the XML is written.
                    gline.LastThrowTime = line.Title.split("_")[0];
                    gline.Type = line.Type;
                    gline.Count = 1;
                    line.GeneraID = gline.ID;
                    result.add(gline);
                }
            }
            return result;
        }
        return result;
    }

    /**
     * 写入CrashLog到XML文件
     *
     * @param crashGeneral
     * @param crashLog
     * @param deviceID
     */
    public void WriteCrashLogToXML(ArrayList<CrashGeneralLine> crashGeneral, ArrayList<CrashLogLine> crashLog, String deviceID) {
        // Output goes to a device.log.view folder beside device.log, which is created if needed,
        // so the stylesheets and adb pages can be written even when no summary file is.
        String crashXMLDirPath = TEST_RESULT_PATH + TestplanName + "/" + deviceID + "/device.log.view/";
        String crashXMLFilePath = TEST_RESULT_PATH + TestplanName + "/" + deviceID + "/device.log.view/" + deviceID + ".crash.xml";
        LogHelper.WriteLog("Writing xml file ...", 1);
        File crashXMLDir = new File(crashXMLDirPath);
        if (!crashXMLDir.exists()) {
            crashXMLDir.mkdirs();
        }
        // The summary XML is written only when there is at least one report and one group; the adb
        // pages and the stylesheets below are handled either way.
        if (crashLog != null && crashLog.size() > 0 && crashGeneral != null && crashGeneral.size() > 0) {
            LogHelper.WriteLog("Writing xml file '" + crashXMLFilePath + "' ...", 1);
            File crashXMLFile = new File(crashXMLFilePath);
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(crashXMLFile), "UTF-8"));
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                // The crash page uses crash.xml.xslt in its own folder, which is one of the two
                // templates copied at the end of this method.
                writer.write("<?xml-stylesheet type=\"text/xsl\" href=\"crash.xml.xslt\"?>");
                writer.write("<root>");
                writer.write("<DeviceInfo>");
                writer.write("<DeviceID>" + deviceID + "</DeviceID>");
                writer.write("<TestPlan>" + TestplanName + "</TestPlan>");
                writer.write("</DeviceInfo>");
                writer.write("<CrashGeneralList>");
                for (CrashGeneralLine line : crashGeneral) {
                    // Each entry has its own try, so a failing entry is logged and the remaining
                    // entries are still written.
                    try {
                        writer.write("<CrashGeneral>");
                        // Values go in CDATA sections, so the angle brackets and ampersands of
                        // stack traces need no escaping.
                        writer.write("<ID><![CDATA[" + line.ID + "]]></ID>");
                        writer.write("<Process><![CDATA[" + line.Process + "]]></Process>");
                        writer.write("<LastThrowTime><![CDATA[" + convertDateString(line.LastThrowTime) + "]]></LastThrowTime>");
                        writer.write("<Type><![CDATA[" + line.Type + "]]></Type>");
                        writer.write("<Count><![CDATA[" + line.Count + "]]></Count>");
                        writer.write("<Message><![CDATA[" + line.Message + "]]></Message>");
                        writer.write("</CrashGeneral>");
                    } catch (Exception ex) {
                        LogHelper.WriteLog("CrashLogProcess.WriteCrashLogToXML(){write <CrashGeneral></CrashGeneral>}" + ex.getMessage(), 2);
                    }

                }
                writer.write("</CrashGeneralList>");
                writer.write("<CrashDetailList>");
                for (CrashLogLine line : crashLog) {
                    try {
                        writer.write("<CrashDetail>");
                        writer.write("<Title><![CDATA[" + line.Title + "]]></Title>");
                        writer.write("<GeneraID><![CDATA[" + line.GeneraID + "]]></GeneraID>");
                        writer.write("<Process><![CDATA[" + line.Process + "]]></Process>");
                        writer.write("<Flags><![CDATA[" + line.Flags + "]]></Flags>");
                        writer.write("<Package><![CDATA[" + line.Package + "]]></Package>");
                        writer.write("<Build><![CDATA[" + line.Build + "]]></Build>");
                        writer.write("<DateTime><![CDATA[" + convertDateString(line.Title.split("_")[0]) + "]]></DateTime>");
                        // Element 1 of the Title is taken as the case ID and turned into the
                        // case's location from the testplan; a Title with no '_' throws here, and
                        // that detail entry is logged and cut short.
                        writer.write("<Case><![CDATA[" + getCaseLocation(line.Title.split("_")[1]) + "]]></Case>");
                        writer.write("<Content><![CDATA[" + line.Content + "]]></Content>");
                        // Only the log type names are listed; each name matches the file prefix of
                        // the paged adb XML written below in a folder named after the Title.
                        Enumeration<String> logTypeList = line.ADBLogList.keys();
                        while (logTypeList.hasMoreElements()) {
                            writer.write("<LogType>");
                            writer.write("<Value><![CDATA[" + logTypeList.nextElement() + "]]></Value>");
                            writer.write("</LogType>");
                        }
                        writer.write("</CrashDetail>");
                    } catch (Exception ex) {
                        LogHelper.WriteLog("CrashLogProcess.WriteCrashLogToXML(){write <CrashDetail></CrashDetail>}" + ex.getMessage(), 2);
                    }
                }
                writer.write("</CrashDetailList>");
                writer.write("</root>");

                LogHelper.WriteLog("Write xml file  '" + crashXMLFilePath + "'  completed", 1);
            } catch (Exception ex) {
                LogHelper.WriteLog("CrashLogProcess.WriteCrashLogToXML():" + ex.getMessage(), 2);
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        // Every log type of every report becomes its own set of paged files, written after the
        // summary file has been closed.
        if (crashLog != null && crashLog.size() > 0) {
            String logType = "";
            for (CrashLogLine line : crashLog) {
                Enumeration<String> logTypeList = line.ADBLogList.keys();
                while (logTypeList.hasMoreElements()) {
                    logType = logTypeList.nextElement();
                    WitreADBLogToXML(crashXMLDirPath, logType, line.Title, line.ADBLogList.get(logType));
                }
            }
        }
        // The templates are copied again on every call, and the copies replace any earlier ones.
        copytemplate(TEMPLATE_PATH + "crash.xml.xslt", crashXMLDirPath + "crash.xml.xslt");
        copytemplate(TEMPLATE_PATH + "adb.xml.xslt", crashXMLDirPath + "adb.xml.xslt");
        LogHelper.WriteLog("Write xml file completed", 1);
    }

    /**
     * 写入ADBLog到XML文件
     *
     * @param crashXMLDirPath
     * @param logType
     * @param crashTitle
     * @param adbLog
     */
    public void WitreADBLogToXML(String crashXMLDirPath, String logType, String crashTitle, ArrayList<ADBLogLine> adbLog) {
        // Each report gets a subfolder named by its Title; the adb pages inside use
        // ../adb.xml.xslt to reach the stylesheet one level up.
        String adbDirPath = crashXMLDirPath + crashTitle + "/";
        String fileName = "";
        BufferedWriter writer = null;
        File adbDir = new File(adbDirPath);
        if (!adbDir.exists()) {
            adbDir.mkdirs();
        }
        try {
            int i = 0;
            int j = 0;
            int pageNum = 1;
            // Pages hold at most pageCount entries. With 2500 lines, page 1 holds indexes 0–999,
            // page 2 holds 1000–1999, and page 3 holds 2000–2499, giving files '<type>.1.adb.xml'
            // to '<type>.3.adb.xml'.
            int pageCount = 1000;
            while (j < adbLog.size()) {
                fileName = adbDirPath + logType + "." + pageNum + ".adb.xml";
                File crashXMLFile = new File(fileName);
                LogHelper.WriteLog("Writing xml file '" + fileName + "' ...", 1);
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(crashXMLFile), "UTF-8"));
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                writer.write("<?xml-stylesheet type=\"text/xsl\" href=\"../adb.xml.xslt\" ?>");
                writer.write("<root>");
                writer.write("<ADBLogList>");
                // The upper bound pageNum * pageCount is the first index of the next page; i stops
                // there or at the list's end, and j takes that index as the next page's start.
                for (i = j; i < pageNum * pageCount && i < adbLog.size(); i++) {
                    writer.write("<ADBLog>");
                    writer.write("<DateTime><![CDATA[" + adbLog.get(i).DateTime + "]]></DateTime>");
                    writer.write("<LogType><![CDATA[" + adbLog.get(i).LogType + "]]></LogType>");
                    writer.write("<Content><![CDATA[" + adbLog.get(i).Content + "]]></Content>");
                    // Each entry carries its page number and the page size, presumably for the
                    // stylesheet to show paging.
                    writer.write("<Page><![CDATA[" + pageNum + "]]></Page>");
                    writer.write("<pageCount><![CDATA[" + pageCount + "]]></pageCount>");
                    writer.write("</ADBLog>");
                }
                j = i;
                writer.write("</ADBLogList>");
                writer.write("</root>");
                // A new writer is opened for each page, and this flush pushes the finished page
                // out before the next page is started.
                writer.flush();
                LogHelper.WriteLog("Write xml file  '" + fileName + "'  completed", 1);
                pageNum++;
            }
        } catch (Exception ex) {
            LogHelper.WriteLog("CrashLogProcess.WitreADBLogToXML():" + ex.getMessage(), 2);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /* 求相似度 */
    public float getSimilarityRatio(String str, String target) {
        // The ratio is 1 minus the edit distance divided by the longer length. For 'abc' and 'abd'
        // the distance is 1, so the ratio is 1 - 1/3 ≈ 0.667, which does not pass the 0.7
        // threshold. When both strings are empty it is 0/0, which is NaN, and any comparison with
        // NaN is false.
        return 1 - (float) compare(str, target) / Math.max(str.length(), target.length());
    }

    /* 比较两个字符串 */
    private int compare(String str, String target) {
        // Computes the edit distance between the two strings, counting one step for each
        // insertion, deletion or substitution, over a full (n+1)×(m+1) table, so time and memory
        // grow with the product of the two lengths.
        int n = str.length();
        int m = target.length();
        int i;
        int j;
        char ch1;
        char ch2;
        int temp;
        // An empty string is as far from the other string as the other string is long: that many
        // insertions.
        if (n == 0) {
            return m;
        }
        if (m == 0) {
            return n;
        }
        int[][] d = new int[n + 1][m + 1];
        // The first column and row hold the cost of turning a prefix into the empty string, which
        // is its length.
        for (i = 0; i <= n; i++) {
            d[i][0] = i;
        }
        for (j = 0; j <= m; j++) {
            d[0][j] = j;
        }
        for (i = 1; i <= n; i++) {
            ch1 = str.charAt(i - 1);
            for (j = 1; j <= m; j++) {
                ch2 = target.charAt(j - 1);
                if (ch1 == ch2) {
                    temp = 0;
                } else {
                    temp = 1;
                }
                // Each cell takes the cheapest of deleting from str, inserting from target, or
                // substituting, where substituting costs nothing when the two characters are
                // equal.
                d[i][j] = min(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + temp);
            }
        }
        return d[n][m];
    }

    private int min(int one, int two, int three) {
        // Puts the smaller of one and two into one, then returns the smaller of that and three.
        return (one = one < two ? one : two) < three ? one : three;
    }


    private String getCaseLocation(String caseID) {
        // The case ID itself is returned when the testplan file is missing, cannot be read, or has
        // no entry for the case.
        String result = caseID;
        String testplanFilePath = HOME_PATH + this.TestplanName + ".testplan";
        // The testplan is loaded only while the cache is null or empty, so a missing or empty file
        // is looked for again on each call.
        if (this.TestplanContent == null || this.TestplanContent.length() == 0) {
            File testplanFile = new File(testplanFilePath);
            if (testplanFile.exists()) {
                FileInputStream in = null;
                Scanner sc = null;
                try {
                    StringBuilder contentSB = new StringBuilder();
                    in = new FileInputStream(testplanFile);
                    sc = new Scanner(in);
                    // Scanner.next() returns the text between runs of whitespace and the tokens
                    // are joined with nothing between them. All whitespace is therefore removed,
                    // which the search below depends on: it looks for no="ID" written without
                    // inner spaces.
                    while (sc.hasNext()) {
                        contentSB.append(sc.next());
                    }
                    this.TestplanContent = contentSB.toString();
                } catch (Exception ex) {
                    LogHelper.WriteLog("CrashLogProcess.GetCaseLocation():" + ex.getMessage(), 2);
                } finally {
                    if (sc != null) {
                        sc.close();
                        sc = null;
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                        in = null;
                    }
                }
            }
        }
        if (this.TestplanContent != null && this.TestplanContent.length() > 0) {
            // The location is the first location="..." found after the case's no="..." attribute
            // and runs up to the next quote. If that attribute belongs to a later element, that
            // element's location is returned.
            int beginIndex = this.TestplanContent.indexOf("no=\"" + caseID + "\"");
            if (beginIndex > -1) {
                beginIndex = this.TestplanContent.indexOf("location=\"", beginIndex);
                if (beginIndex > -1) {
                    beginIndex = beginIndex + "location=\"".length();
                    int endIndex = this.TestplanContent.indexOf("\"", beginIndex);
                    result = this.TestplanContent.substring(beginIndex, endIndex);
                }
            }
        }
        return result;
    }

    private String convertDateString(String str) {
        String result = str;
        try {
            // A string of at least 14 characters is read as yyyyMMddHHmmss and turned into
            // 'yyyy-MM-dd HH:mm:ss', and any characters after the 14th are dropped. A shorter
            // string or null is returned as it is.
            if (str != null && str.length() >= 14) {
                result = str.substring(0, 4) + "-" + str.substring(4, 6) + "-" + str.substring(6, 8) + " " + str.substring(8, 10) + ":" + str.substring(10, 12) + ":" + str.substring(12, 14);
            }
        } catch (Exception ex) {
            LogHelper.WriteLog("CrashLogProcess.convertDateString():" + ex.getMessage(), 2);
        }
        return result;
    }

    /**
     * Copies the file byte for byte through a 5 KB buffer and replaces any file already at the
     * target. Any failure, such as a missing template, is logged and the copy is skipped.
     */
    private void copytemplate(String sourcePath, String targetPath) {
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {
            // 新建文件输入流并对它进行缓冲
            inBuff = new BufferedInputStream(new FileInputStream(sourcePath));

            // 新建文件输出流并对它进行缓冲
            outBuff = new BufferedOutputStream(new FileOutputStream(targetPath));

            // 缓冲数组
            byte[] b = new byte[1024 * 5];
            int len;
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        } catch (Exception ex) {
            LogHelper.WriteLog("CrashLogProcess.copytemplate():" + ex.getMessage(), 2);
        } finally {
            // 关闭流
            if (inBuff != null)
                try {
                    inBuff.close();
                } catch (IOException e) {
                }
            // Both streams are closed on their own, so a failure on one does not stop the other
            // from being closed.
            if (outBuff != null)
                try {
                    outBuff.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * 程序入口：对测试计划的每个设备读取、归并并写出Crash日志
     *
     * @param args 测试计划名称，设备ID ...
     */
    public static void main(String[] args) {
        // At least a testplan name and one device ID are needed; with fewer arguments the program
        // prints usage and exits with status 1.
        if (args.length < 2) {
            System.err.println("Usage: java -jar crash-log-process.jar <plan> <device> [<device> ...]");
            System.exit(1);
        }
        // One instance serves all devices, so the testplan text cached by getCaseLocation is read
        // once for the whole run.
        CrashLogProcess process = new CrashLogProcess(args[0]);
        for (int i = 1; i < args.length; i++) {
            ArrayList<CrashLogLine> crashLog = process.ReadCrashLog(args[i]);
            // Grouping must run before writing, because it fills in each report's GeneraID, which
            // the detail entries use.
            ArrayList<CrashGeneralLine> crashGeneral = process.AnalyseAndBuildGeneral(crashLog);
            process.WriteCrashLogToXML(crashGeneral, crashLog, args[i]);
        }
    }
}
