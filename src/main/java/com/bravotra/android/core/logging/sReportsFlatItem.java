package com.bravotra.android.core.logging;

/**
 * One row of the reports queue, as ReportsQueueDB writes it.
 */
public class sReportsFlatItem {

    public String sessionGUID;
    public String sessionStartTime;
    public Long sessionUTC;

    public String sessionAppID;
    public String sessionAppName;
    public String sessionAppVer;
    public String sessionSdkVer;
    public String sessionUserAgent;
    public String sessionPlatform;

    public String jsonArrayLogs;
    public String jsonArrayCrashes;

    /** Gives every null field that goes into a not-null column a value that column takes. */
    public void validate() {
        if (sessionGUID == null) sessionGUID = "";
        if (sessionStartTime == null) sessionStartTime = "";
        if (sessionAppID == null) sessionAppID = "";
        if (sessionAppName == null) sessionAppName = "";
        if (sessionAppVer == null) sessionAppVer = "";
        if (sessionSdkVer == null) sessionSdkVer = "";
        if (sessionUserAgent == null) sessionUserAgent = "";
        if (sessionPlatform == null) sessionPlatform = "";
        if (jsonArrayLogs == null) jsonArrayLogs = "[]";
        if (jsonArrayCrashes == null) jsonArrayCrashes = "[]";
    }
}
