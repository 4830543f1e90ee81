/*
 * Stand-in for the server that logs are uploaded to: copies each file it is handed into
 * target/uploaded/ and prints what it received.
 */
package com.tencent.common.plugin.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class LogUploadServer implements ILogUploader {
    @Override
    public void uploadLogManully(ArrayList<File> files) {
        File dir = new File("target/uploaded");
        dir.mkdirs();
        for (File file : files) {
            try {
                Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("uploaded " + file + " (" + file.length() + " bytes)");
            } catch (IOException e) {
                System.out.println("upload of " + file + " failed: " + e);
            }
        }
    }
}
