package com.tencent.common.utils;

/** The mode the code runs in, set once by the program at its start. */
public class TbsMode {
    private static boolean sIsQB = false;

    public static void setTBSISQB(boolean isQB) {
        sIsQB = isQB;
    }

    public static boolean TBSISQB() {
        return sIsQB;
    }
}
