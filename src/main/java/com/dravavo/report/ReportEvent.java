package com.dravavo.report;

/**
 * Events that ReportManager records.
 */
public enum ReportEvent {
    AD_CLICK
}
