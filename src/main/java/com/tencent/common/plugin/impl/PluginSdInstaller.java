/*
 * Installs a plugin from a zip archive on storage: it unzips the archive into the plugin's install
 * directory, builds a check list of the extracted binaries, then records the install state in the
 * service, the database and the stats. installPluginFromSdCard drives the flow and retries the
 * unzip once on failure. prepareAndUnzip makes sure the target directory exists and hands off to
 * unzipPlugin, which streams the entries and maps each failure to an internal code (511, 520,
 * 570–575). Those codes go to PluginStatBehavior and are turned into the 600x results returned to
 * the caller, where 0 means success.
 */
package com.tencent.common.plugin.impl;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tencent.basesupport.FLogger;
import com.tencent.common.plugin.exports.QBPluginItemInfo;
import com.tencent.common.utils.FileUtilsF;
import com.tencent.common.utils.LinuxToolsJni;
import com.tencent.common.utils.Md5Utils;
import com.tencent.common.utils.TbsMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class PluginSdInstaller {
    /**
     * Returns 0 on success. It returns 6007 when no install dir is available, 6008 when the
     * retried unzip still runs out of space (574), and 6009 for other unzip failures or when the
     * archive at uri cannot be opened. It returns 6010 when the check list cannot be built. The
     * finally block runs on every one of these returns.
     */
    public static int installPluginFromSdCard(Context appContext, Context bundleContext,
                                       File originFile,
                                       String uri, String packageName,
                                       int version, String id,
                                       QBPluginItemInfo pluginItemInfo, int forSys) throws RemoteException {

        File dstDirFile;
        // Stays false until the install dir is known, so an early failure never deletes originFile
        // in the finally block.
        boolean originInDstDir = false;
        InputStream zipFileIS = null;
        // Holds the stream used for the retry; the finally block closes it together with the first
        // stream.
        InputStream zipFileIS_BAK = null;
        try {
            zipFileIS = new FileInputStream(uri);
            zipFileIS = new BufferedInputStream(zipFileIS);

            boolean succeeded;
            dstDirFile = QBPluginServiceImpl.getPluginInstallDir(appContext, packageName, false);

            if (dstDirFile == null) {
                FLogger.d("QBPluginServiceImpl_TBS", "installPluginFromSdCard " + packageName + " pluginInstallDir = null");
                PluginStatBehavior.addStatCode(packageName, 3, 518);
                PluginStatBehavior.setResultCode(packageName, 3, 518);
                return 6007;
            }

            // This is a case-insensitive substring test. For example, uri
            // "/DATA/d/plugins/p/a.zip" against dir "/data/d/plugins/p" gives true, which means
            // the archive sits inside the directory it is unzipped into.
            originInDstDir = uri.toLowerCase().contains(dstDirFile.getAbsolutePath().toLowerCase());
            int nRet = prepareAndUnzip(zipFileIS, dstDirFile, packageName, uri);
            if (nRet != 0) {
                PluginStatBehavior.addStatCode(packageName, 3, nRet);
                // 首次解压失败时重新打开文件再解压一次
                try {
                    // unzipPlugin has already closed this stream through the ZipInputStream
                    // wrapping it, so closing it again changes nothing. The retry must open a
                    // fresh stream because the first one was consumed.
                    zipFileIS.close();

                    // On 574 (no space left) the directory is emptied to free room before the
                    // retry. This is skipped when the archive itself lies inside the directory,
                    // because cleaning it would remove the source.
                    if (574 == nRet) {
                        if (dstDirFile.exists()
                            && !uri.toLowerCase().contains(dstDirFile.getAbsolutePath().toLowerCase())) {
                            PluginStatBehavior.addStatInfo(packageName, 3, "NeedCleanDir");
                            FileUtilsF.cleanDirectory(dstDirFile);
                        }
                    }

                    zipFileIS_BAK = new FileInputStream(uri);
                    zipFileIS_BAK = new BufferedInputStream(zipFileIS_BAK);
                    nRet = prepareAndUnzip(zipFileIS_BAK, dstDirFile, packageName, uri);
                    // The second code is recorded as well, so the stats hold the outcome of both
                    // attempts.
                    PluginStatBehavior.addStatCode(packageName, 3, nRet);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // This is logged whenever the first attempt failed, even when the retry then
                // succeeds.
                FLogger.d("QBPluginServiceImpl_TBS", "installPluginFromSdCard " + packageName + " unzipPlugin = false");

                succeeded = (nRet == 0);

                if (!succeeded) {
                    PluginStatBehavior.setResultCode(packageName, 3, nRet);

                    if (574 == nRet) {
                        return 6008;
                    }
                    // Code 572 is a general zip read error and 573 is a corrupt deflate block. In
                    // both cases the original archive is uploaded for inspection when an uploader
                    // is registered.
                    if (572 == nRet || 573 == nRet) {
                        if (QBPluginServiceImpl.logUploader != null) {
                            ArrayList<File> fileList = new ArrayList<File>();
                            fileList.add(originFile);
                            QBPluginServiceImpl.logUploader.uploadLogManully(fileList);
                        }
                    }
                    return 6009;
                }
            }

            // The service is told about the unzipped directory before the check list is built, and
            // before the plugin is marked installed.
            QBPluginServiceImpl.getInstance().onPluginUnzipped(dstDirFile.getAbsolutePath(), packageName, version, forSys);

            // 生成校验列表
            {
                // Only files directly in the install dir are listed. Binaries inside
                // subdirectories are not passed to the check list.
                File[] files = dstDirFile.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name) {
                        return (name.endsWith(".so") || name.endsWith(".jar") || name.endsWith(".zip")
                                || name.endsWith(".dex") || name.endsWith(".apk"));
                    }
                });
                succeeded = PluginCheckList.getInstance().genCheckList(dstDirFile.getAbsoluteFile(), version,
                        packageName, files);
                if (!succeeded) {
                    FLogger.d("QBPluginServiceImpl_TBS", "installPluginFromSdCard " + packageName + " genCheckList = false");

                    PluginStatBehavior.addStatCode(packageName, 3, 567);
                    PluginStatBehavior.setResultCode(packageName, 3, 567);
                    return 6010;
                }
            }

            // The plugin is marked installed only after both the unzip and the check list have
            // succeeded.
            QBPluginServiceImpl.getInstance().setPluginInstalled(packageName, true, forSys);
            pluginItemInfo.mIsInstall = 1;
            String pluginDataPath = PluginFileHelper.getPluginDataDir(appContext).getAbsolutePath();
            // When the install dir lies outside the plugin data dir, a leftover
            // "<package>_plugins.dat" in the data dir's package folder is removed. createDir makes
            // that folder if it is missing.
            if (!dstDirFile.getAbsolutePath().contains(pluginDataPath)) {
                File dataPackageDir = FileUtilsF.createDir(PluginFileHelper.getPluginDataDir(appContext), packageName);
                File pluginsDatFile = new File(dataPackageDir, packageName + "_plugins.dat");

                if (pluginsDatFile.exists()) {
                    FileUtilsF.deleteFileOnThread(pluginsDatFile);
                }
            }
            // The install dir and the unzip dir are always the same directory here.
            pluginItemInfo.mInstallDir = dstDirFile.getAbsolutePath();
            pluginItemInfo.mUnzipDir = dstDirFile.getAbsolutePath();

            pluginItemInfo.mInstallVersion = "" + version;
            QBPluginDBHelper.getInstance(bundleContext).setInstallDir(packageName,
                    pluginItemInfo.mInstallDir, forSys);
            QBPluginDBHelper.getInstance(bundleContext).setUnzipDir(packageName,
                    pluginItemInfo.mUnzipDir, forSys);
            PluginStatBehavior.setInstallDir(packageName, 3, pluginItemInfo.mInstallDir);
            PluginStatBehavior.setResultCode(packageName, 3, 0);
            return 0;
        } catch (FileNotFoundException e) {
            PluginStatBehavior.addStatInfo(packageName, 3, e.getMessage());
            PluginStatBehavior.setResultCode(packageName, 3, 513);
            return 6009;
        } finally {
            try {
                if (zipFileIS != null) {
                    zipFileIS.close();
                }
                if (zipFileIS_BAK != null) {
                    zipFileIS_BAK.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The archive is deleted whenever it lies inside the install dir, whether or not the
            // install succeeded.
            if (originInDstDir) {
                PluginStatBehavior.addStatCode(packageName, 3, 560);

                try {
                    FileUtilsF.delete(originFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // This runs on every exit path, including the error returns above.
            PluginStatBehavior.addStatCode(packageName, 3, 50);
        }
    }

    /**
     * Creates the directory from its parent and name with pluginFileMode. It returns 520 when that
     * gives null; otherwise it passes on unzipPlugin's result.
     */
    private static int prepareAndUnzip(InputStream zipFileIS, File dstDirFile, String packageName, String uri) {
        File pluginDir = PluginFileHelper.createDir(dstDirFile.getParentFile(), dstDirFile.getName(), QBPluginServiceImpl.pluginFileMode);

        if (null == pluginDir) {
            return 520;
        }

        return unzipPlugin(zipFileIS, dstDirFile, packageName, uri);
    }

    private static int unzipPlugin(InputStream zipFileIS, File dstDirFile, String packageName, String uri) {
        LinuxToolsJni jni = new LinuxToolsJni();

        // Outside QB mode every extracted file is chmod'ed through JNI, so without the native
        // library loaded the method returns 511 before reading anything.
        if (!TbsMode.TBSISQB() && !LinuxToolsJni.gJniloaded) {
            return 511;
        }

        // 解压缩
        ZipInputStream zipIS = null;

        try {
            zipIS = new ZipInputStream(zipFileIS);

            // A single 32 KiB buffer is reused for every entry.
            byte[] buffer = new byte[32 * 1024];
            int len;
            while (true) {
                ZipEntry ze = zipIS.getNextEntry();
                if (ze == null)
                    break;
                // 跳过包含../的条目
                if (ze.getName().contains("../")) {
                    continue;
                }
                if (!ze.isDirectory()) {
                    // Entry names are resolved against dstDirFile. Parent directories are created
                    // first, because a file entry can come before its directory entry or have none
                    // at all.
                    File entryFile = new File(dstDirFile, ze.getName());
                    entryFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(entryFile, false);
                    try {
                        // Within a ZipInputStream, read returns -1 at the end of the current
                        // entry, not at the end of the archive.
                        while ((len = zipIS.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        String errorStringInfo = e.getMessage();
                        File zipFile = new File(uri);
                        PluginStatBehavior.setFileInfo(packageName, 3, Md5Utils.getMD5(zipFile) + "_" + zipFile.length());
                        PluginStatBehavior.setErrorInfo(packageName, 3, errorStringInfo);

                        if (!TextUtils.isEmpty(errorStringInfo)) {
                            if (errorStringInfo.toLowerCase().contains("no space")) {
                                long nFreeSpace = FileUtilsF.getSdcardFreeSpace("/data");
                                long nTotalSpace = FileUtilsF.getSdcardTotalSpace("/data");
                                errorStringInfo = errorStringInfo + "F" + nFreeSpace + "T" + nTotalSpace;
                                PluginStatBehavior.setErrorInfo(packageName, 3, errorStringInfo);
                                return 574;
                            } else if (errorStringInfo.toLowerCase().contains("invalid block type")) {
                                return 573;
                            } else if (errorStringInfo.toLowerCase().contains("invalid literal")) {
                                return 575;
                            }

                        }
                        return 570;
                    } finally {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // 设置文件权限
                    if (!TbsMode.TBSISQB()) {
                        jni.Chmod(entryFile.getAbsolutePath(), QBPluginServiceImpl.pluginFileMode);
                    }
                } else {
                    // Directory entries are created explicitly so that empty directories also
                    // exist and get the same mode.
                    File dirF = new File(dstDirFile, ze.getName());
                    dirF.mkdirs();
                    if (!TbsMode.TBSISQB()) {
                        jni.Chmod(dirF.getAbsolutePath(), QBPluginServiceImpl.pluginFileMode);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            String errorStringInfo = e.getMessage();
            File zipFile = new File(uri);
            PluginStatBehavior.setFileInfo(packageName, 3, Md5Utils.getMD5(zipFile) + "_" + zipFile.length());
            PluginStatBehavior.setErrorInfo(packageName, 3, errorStringInfo);
            return 571;
        } catch (IOException e) {
            e.printStackTrace();
            String errorStringInfo = e.getMessage();
            File zipFile = new File(uri);
            PluginStatBehavior.setFileInfo(packageName, 3, Md5Utils.getMD5(zipFile) + "_" + zipFile.length());
            PluginStatBehavior.setErrorInfo(packageName, 3, errorStringInfo);
            return 572;
        } finally {
            if (zipIS != null) {
                try {
                    zipIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 0 is returned only after every entry has been read to the end of the archive.
        return 0;
    }

}
