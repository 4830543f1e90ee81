package com.tencent.common.utils;

/** Linux calls through the native library libLinuxToolsJni (src/main/c). */
public class LinuxToolsJni {
    public static boolean gJniloaded = false;

    static {
        try {
            System.loadLibrary("LinuxToolsJni");
            gJniloaded = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** chmod(2): 0 on success, -1 on failure. */
    public native int Chmod(String path, int mode);
}
