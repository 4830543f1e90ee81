/*
 * Hashes a file's bytes with MD5, reading 8 KB at a time, and returns the hex string.
 */
package com.tencent.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Utils {
    /** Lower-case hex MD5 of the file's bytes; null when it can't be read. */
    public static String getMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md5.update(buffer, 0, len);
            }
            // The format %032x pads with zeros, because BigInteger drops leading zero bytes and a
            // digest starting with them would otherwise print short.
            return String.format("%032x", new BigInteger(1, md5.digest()));
        } catch (Exception e) {
            // Any failure, including a missing file, gives null rather than an exception.
            return null;
        }
    }
}
