/**
 * 一行ADBlog
 */
public class ADBLogLine {
    /**
     * Name of the log the line came from, such as main-system, which the tests also use as its
     * ADBLogList key.
     */
    public String LogType;
    public String DateTime;
    public String Content;
}
