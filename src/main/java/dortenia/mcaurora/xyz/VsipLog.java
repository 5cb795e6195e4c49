/*
 * Writes timestamped lines to a log file that is opened lazily on the first log call, and mirrors
 * them to stdout unless turned off. writer() opens the file at most once under the class lock; if
 * opening fails, initFailed stops retries and later lines reach only the console. log(msg, t)
 * writes the message with the throwable's string form, then sends the stack trace to the file
 * only.
 */
package dortenia.mcaurora.xyz;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Append-only diagnostic log written to {@code ./logs/vsip.log}
 * (or {@code ./vsip.log} if the logs directory cannot be created).
 * {@code -Dvsip.log.console=false} or {@code VSIP_LOG_CONSOLE=false} turns off
 * the console mirror while the trace still lands in the file.
 */
public final class VsipLog {

    private static final SimpleDateFormat TS = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Read once when the class loads, and the system property wins over the environment variable.
     * Mirroring stays on unless the value, trimmed and ignoring case, is "false": " FALSE " turns
     * it off, "no" leaves it on.
     */
    private static final boolean MIRROR_CONSOLE = resolveConsoleMirror();

    private static PrintWriter writer;
    private static boolean initFailed;

    private VsipLog() {}

    private static boolean resolveConsoleMirror() {
        String fromProp = System.getProperty("vsip.log.console");
        if (fromProp == null) {
            fromProp = System.getenv("VSIP_LOG_CONSOLE");
        }
        return fromProp == null || !"false".equalsIgnoreCase(fromProp.trim());
    }

    /**
     * Synchronized on the class, the same lock that log() uses around its writes.
     */
    private static synchronized PrintWriter writer() {
        if (writer == null && !initFailed) {
            try {
                File dir = new File("logs");
                // Prefers logs/vsip.log; if that directory neither exists nor can be created,
                // vsip.log in the working directory is used instead.
                File f = dir.exists() || dir.mkdirs()
                    ? new File(dir, "vsip.log")
                    : new File("vsip.log");
                // Append mode keeps earlier sessions in the file, and autoflush makes each println
                // reach the file right away.
                FileWriter fw = new FileWriter(f, true);
                writer = new PrintWriter(fw, true);
                writer.println("======== VSxIP log opened @ " + new Date() + " ========");
                writer.flush();
            } catch (Throwable t) {
                initFailed = true;
                writer = null;
                System.out.println("[VSIP] failed to open logs/vsip.log: " + t);
            }
        }
        return writer;
    }

    public static void log(String msg) {
        // The timestamp holds only the time of day; the date appears only in the header line
        // written when the file opens.
        String line = "[" + TS.format(new Date()) + "] " + msg;
        PrintWriter pw = writer();
        if (pw != null) {
            synchronized (VsipLog.class) {
                pw.println(line);
            }
        }
        if (MIRROR_CONSOLE) {
            System.out.println(line);
        }
    }

    public static void log(String msg, Throwable t) {
        log(msg + " | " + t);
        PrintWriter pw = writer();
        if (pw != null) {
            synchronized (VsipLog.class) {
                // The stack trace goes only to the file, not to the console mirror.
                t.printStackTrace(pw);
                pw.flush();
            }
        }
    }
}
