package com.tencent.common.utils;

import java.io.File;
import java.nio.file.Files;

public class FileUtilsF {
    /** Deletes everything in dir and keeps dir itself. */
    public static void cleanDirectory(File dir) {
        // null for a plain file
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    /** Returns parent/name, made when missing; null when it can't be made. */
    public static File createDir(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir.isDirectory() ? dir : null;
    }

    /** Removes a file or a whole folder; a link is removed, not followed. */
    public static void delete(File file) {
        if (!Files.isSymbolicLink(file.toPath())) {
            cleanDirectory(file);
        }
        file.delete();
    }

    public static void deleteFileOnThread(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                delete(file);
            }
        }).start();
    }

    public static long getSdcardFreeSpace(String path) {
        return new File(path).getFreeSpace();
    }

    public static long getSdcardTotalSpace(String path) {
        return new File(path).getTotalSpace();
    }
}
