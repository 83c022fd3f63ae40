/*
 * The Logging tab: the log settings of the license server.
 */
package com.pelvavel;

public class JLogConfig extends JSettingsTab {

    public JLogConfig() {
        super("tab.logConfig.desc",
                new String[]{"LOG_FILE", "LOG_FORMAT", "LOG_EXCLUDE", "LOGFILE_ROTATE_INTERVAL"},
                new String[]{"tab.logConfig.label.logFile", "tab.logConfig.label.logFormat",
                        "tab.logConfig.label.logExclude", "tab.logConfig.label.rotateInterval"});
    }
}
