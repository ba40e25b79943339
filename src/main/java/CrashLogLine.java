/*
 * Holds one crash record: its kind, title, header fields, body text, group ID, and ADB log lines
 * keyed by log name.
 */
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 一条Crash日志及其ADBlog
 */
public class CrashLogLine {
    public String Type = "";
    public String Title = "";
    public String ADBLogFilePath = "";
    public String Process = "";
    public String Flags = "";
    public String Package = "";
    public String Build = "";
    public String Content = "";
    /**
     * Set to the ID of the CrashGeneralLine this crash was grouped into.
     */
    public String GeneraID = "";
    public Hashtable<String, ArrayList<ADBLogLine>> ADBLogList = new Hashtable<String, ArrayList<ADBLogLine>>();
}
