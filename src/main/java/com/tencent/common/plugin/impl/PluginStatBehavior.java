/*
 * Collects install statistics in a static map keyed by package name and stat type joined with a
 * slash. The first touch of a key creates an empty record, so every setter works without a prior
 * lookup. Records are never removed, so they last as long as the process.
 */
package com.tencent.common.plugin.impl;

import java.util.ArrayList;
import java.util.HashMap;

/** Install stats, one record per package and stat type, kept in memory. */
public class PluginStatBehavior {
    /**
     * Codes and infos append in call order, while the other fields keep only the last value set.
     */
    public static class StatRecord {
        public final ArrayList<Integer> mStatCodes = new ArrayList<Integer>();
        public final ArrayList<String> mStatInfos = new ArrayList<String>();
        public int mResultCode;
        public String mInstallDir;
        public String mFileInfo;
        public String mErrorInfo;
    }

    private static final HashMap<String, StatRecord> sRecords = new HashMap<String, StatRecord>();

    /** The record of packageName and type, made empty when there is none yet. */
    public static synchronized StatRecord getStatRecord(String packageName, int type) {
        // Returns the stored record itself, so callers see and change the same object; for
        // example, package com.job with type 3 maps to key com.job/3.
        return sRecords.computeIfAbsent(packageName + "/" + type, key -> new StatRecord());
    }

    public static synchronized void addStatCode(String packageName, int type, int code) {
        getStatRecord(packageName, type).mStatCodes.add(code);
    }

    public static synchronized void addStatInfo(String packageName, int type, String info) {
        getStatRecord(packageName, type).mStatInfos.add(info);
    }

    public static synchronized void setResultCode(String packageName, int type, int code) {
        getStatRecord(packageName, type).mResultCode = code;
    }

    public static synchronized void setInstallDir(String packageName, int type, String dir) {
        getStatRecord(packageName, type).mInstallDir = dir;
    }

    public static synchronized void setFileInfo(String packageName, int type, String info) {
        getStatRecord(packageName, type).mFileInfo = info;
    }

    public static synchronized void setErrorInfo(String packageName, int type, String info) {
        getStatRecord(packageName, type).mErrorInfo = info;
    }
}
