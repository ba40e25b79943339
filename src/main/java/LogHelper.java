/*
 * Prints timestamped progress and error messages to the console, choosing the stream by level.
 */
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志输出
 */
public class LogHelper {

    /**
     * 输出一行日志：时间、级别和消息，级别1(进度)输出到标准输出，级别2(错误)输出到标准错误
     *
     * @param message
     * @param level
     */
    public static void WriteLog(String message, int level) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + level + "] " + message;
        if (level == 2) {
            System.err.println(line);
        } else {
            System.out.println(line);
        }
    }
}
