/**
 * 相似Crash归并后的概要
 */
public class CrashGeneralLine {
    public String ID;
    public String Process;
    public String Message;
    /**
     * Timestamp prefix of the newest grouped crash title, such as 20261211100000.
     */
    public String LastThrowTime;
    public String Type;
    public int Count;
}
