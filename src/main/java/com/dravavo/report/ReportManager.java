package com.dravavo.report;

import com.dravavo.core.Logger;

/**
 * Records SDK events. No place to send them is configured, so they go to the log.
 */
public class ReportManager {

    public static void report(ReportEvent event) {
        Logger.info("ReportManager", "event: " + event);
    }
}
