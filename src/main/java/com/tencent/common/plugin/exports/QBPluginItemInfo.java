package com.tencent.common.plugin.exports;

/** What the installer records of one plugin. */
public class QBPluginItemInfo {
    public int mIsInstall;
    public String mInstallDir;
    public String mUnzipDir;
    public String mInstallVersion;
}
