package com.tencent.common.plugin.impl;

import com.tencent.common.utils.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/** Writes the check list of a plugin's binaries into its install dir. */
public class PluginCheckList {
    public static final String CHECK_LIST_NAME = "plugin_checklist.dat";

    private static final PluginCheckList sInstance = new PluginCheckList();

    public static PluginCheckList getInstance() {
        return sInstance;
    }

    /** The version on the first line, then "name length md5" for each file; false when not written. */
    public boolean genCheckList(File dir, int version, String packageName, File[] files) {
        if (files == null) {
            return false;
        }
        try (PrintWriter writer = new PrintWriter(new File(dir, CHECK_LIST_NAME), "UTF-8")) {
            writer.println(version);
            for (File file : files) {
                writer.println(file.getName() + " " + file.length() + " " + Md5Utils.getMD5(file));
            }
            return !writer.checkError();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
