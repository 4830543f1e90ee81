package com.tencent.common.plugin.impl;

import android.content.Context;

import com.tencent.common.utils.FileUtilsF;

import java.io.File;
import java.util.HashMap;

/** Keeps the state of the installed plugins in memory. */
public class QBPluginServiceImpl {
    public static int pluginFileMode = 0755;
    // null until a caller registers one
    public static ILogUploader logUploader = null;

    private static final QBPluginServiceImpl sInstance = new QBPluginServiceImpl();

    /** One plugin's state, per package and forSys. */
    public static class PluginState {
        public String mUnzipDir;
        public int mVersion;
        public boolean mInstalled;
    }

    private final HashMap<String, PluginState> mStates = new HashMap<String, PluginState>();

    public static QBPluginServiceImpl getInstance() {
        return sInstance;
    }

    /** Returns <plugin root>/<packageName>, made when create is true; null when the root can't be made. */
    public static File getPluginInstallDir(Context context, String packageName, boolean create) {
        File root = FileUtilsF.createDir(context.getFilesDir(), "plugins");
        if (root == null) {
            return null;
        }
        return create ? FileUtilsF.createDir(root, packageName) : new File(root, packageName);
    }

    public synchronized void onPluginUnzipped(String dir, String packageName, int version, int forSys) {
        PluginState state = getPluginState(packageName, forSys);
        state.mUnzipDir = dir;
        state.mVersion = version;
    }

    public synchronized void setPluginInstalled(String packageName, boolean installed, int forSys) {
        getPluginState(packageName, forSys).mInstalled = installed;
    }

    /** The state of packageName, made empty when there is none yet. */
    public synchronized PluginState getPluginState(String packageName, int forSys) {
        return mStates.computeIfAbsent(packageName + "/" + forSys, key -> new PluginState());
    }
}
