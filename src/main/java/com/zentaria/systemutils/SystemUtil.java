package com.zentaria.systemutils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The process settings of the webbridge, read from the cs.* system properties.
 */
public class SystemUtil {

    public static boolean isApplicationServer() {
        // Only presence counts: the property set to any value, even an empty one, turns this on.
        return System.getProperty("cs.applicationserver") != null;
    }

    /**
     * True when the widgets go through RWT, which WebClient sets for the web client.
     */
    public static boolean isRWT() {
        // Exact, case-sensitive match on rwt.
        return "rwt".equals(System.getProperty("cs.widgetproxy"));
    }

    public static boolean isService() {
        return System.getProperty("cs.service") != null;
    }

    public static boolean isCluster() {
        return System.getProperty("cs.cluster") != null;
    }

    @SuppressWarnings("removal")
    public static boolean hasSecurityManager() {
        return System.getSecurityManager() != null;
    }

    /**
     * The folder of this user's settings, configuration and workspace areas.
     */
    public static String getSettingsDirName() {
        // cs.settingsdir overrides the default, which is .zentaria under the user's home.
        return System.getProperty("cs.settingsdir", System.getProperty("user.home") + File.separator + ".zentaria");
    }

    public static String getClientSettingsDir() {
        return getSettingsDirName();
    }

    public static String getCsRoot() {
        return System.getProperty("cs.root");
    }

    /**
     * The log folder, made when missing.
     */
    public static String getLogFileDirectory() {
        File dir = new File(System.getProperty("cs.logdir", getSettingsDirName() + File.separator + "logs"));
        // The result of mkdirs is ignored, so the path is returned even when the folder could not
        // be made.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getLogFilePath() {
        String logFile = System.getProperty("cs.logfile");
        // When cs.logfile is set, the log folder is neither looked up nor created.
        return logFile != null ? logFile : getLogFileDirectory() + File.separator + "webbridge.log";
    }

    public static void consolePrintln(String line) {
        System.out.println(line);
    }

    public static String getHostAdressExternal() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // Falls back to the loopback address when the local host name does not resolve.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * The documentation folder of the installation, served at /webbridge/{@link #getAppDocsURLPath()}.
     */
    public static String getAppDocsPath() {
        // With cs.root unset, string concatenation makes this start with the text null.
        return getCsRoot() + File.separator + "doc";
    }

    public static String getAppDocsURLPath() {
        return "doc";
    }

    public static long getCurrentPid() {
        return ProcessHandle.current().pid();
    }
}
