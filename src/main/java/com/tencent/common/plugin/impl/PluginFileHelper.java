package com.tencent.common.plugin.impl;

import android.content.Context;

import com.tencent.common.utils.FileUtilsF;
import com.tencent.common.utils.LinuxToolsJni;
import com.tencent.common.utils.TbsMode;

import java.io.File;

public class PluginFileHelper {
    /** The plugin data folder, apart from the plugin root. */
    public static File getPluginDataDir(Context context) {
        return context.getDir("plugin_data", Context.MODE_PRIVATE);
    }

    /** FileUtilsF.createDir, then mode set as unzipPlugin sets it; null when it can't be made. */
    public static File createDir(File parent, String name, int mode) {
        File dir = FileUtilsF.createDir(parent, name);
        if (dir != null && !TbsMode.TBSISQB() && LinuxToolsJni.gJniloaded) {
            new LinuxToolsJni().Chmod(dir.getAbsolutePath(), mode);
        }
        return dir;
    }
}
