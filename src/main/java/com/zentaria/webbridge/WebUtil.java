/*
 * Appends timestamped text lines to the file given by SystemUtil.getLogFilePath(), opening the
 * file anew for each entry. The write runs inside doPrivileged. The Throwable overload adds the
 * stack trace to the message first. When there is no log file path nothing is written, and I/O
 * errors are ignored.
 */
package com.zentaria.webbridge;

import com.zentaria.systemutils.SystemUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebUtil {
    public static void simpleLog(String msg) {
        // doPrivileged runs the write with this code's own permissions, so a caller under a
        // security manager does not need file permission.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void writeLogEntry() {
                appendLogLine(SystemUtil.getLogFilePath(), msg);
                return null;
            }

            @Override
            public Void run() {
                return writeLogEntry();
            }
        });
    }

    public static void simpleLog(String msg, Throwable t) {
        if (t != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            String stackTrace = sw.toString();
            simpleLog(msg + System.lineSeparator() + stackTrace);
        } else {
            // A null Throwable is logged with the trace of a new NullPointerException in its
            // place.
            simpleLog(msg, new NullPointerException("Internal error, throwable was null"));
        }
    }

    private static void appendLogLine(String logFileName, String logLine) {
        if (logFileName != null) {
            try (BufferedWriter logFile = new BufferedWriter(new FileWriter(logFileName, true))) {
                logFile.append(currentTimestamp());
                logFile.append(" ");
                logFile.append(logLine);
                logFile.newLine();
            } catch (IOException e) {
                // Nothing can or needs to be done
            }

        }
    }

    private static String currentTimestamp() {
        // A new formatter is made on each call, because SimpleDateFormat instances must not be
        // shared between threads. The output is local time with millis and a numeric zone offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return format.format(new Date());
    }
}
