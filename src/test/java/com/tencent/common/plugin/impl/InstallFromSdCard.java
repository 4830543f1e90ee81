/*
 * Runs the installer once under Robolectric on an archive named by system properties, then prints
 * everything the install touched. The printout shows the return code, the item info, each path
 * under the install dir with its POSIX permissions, the database row, the service state and the
 * stat record, so one run shows every place the install writes to.
 */
package com.tencent.common.plugin.impl;

import android.app.Application;
import android.database.Cursor;

import com.tencent.common.plugin.exports.QBPluginItemInfo;
import com.tencent.common.utils.TbsMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Stream;

/**
 * The start: installs the archive that the user names, with Robolectric as the Android host.
 * mvn -q test -Dtest=InstallFromSdCard -Dzip=ARCHIVE -Dpackage=NAME -Dversion=N [-Dqb=true]
 */
@RunWith(RobolectricTestRunner.class)
public class InstallFromSdCard {
    @Test
    public void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The zip property must be set, because new File(null) throws a NullPointerException.
        String zip = System.getProperty("zip");
        String packageName = System.getProperty("package");
        // Falls back to 1 when the property is missing or not a number.
        int version = Integer.getInteger("version", 1);
        // True only when the property equals true, ignoring case.
        TbsMode.setTBSISQB(Boolean.getBoolean("qb"));
        // Uploaded files are copied into target/uploaded and reported on stdout.
        QBPluginServiceImpl.logUploader = new LogUploadServer();
        // Sends Robolectric's captured Android log, including FLogger.d output, to stdout.
        ShadowLog.stream = System.out;

        QBPluginItemInfo item = new QBPluginItemInfo();
        int ret = PluginSdInstaller.installPluginFromSdCard(app, app, new File(zip), zip, packageName, version,
                "sd", item, 0);
        System.out.println("returned " + ret);
        System.out.println("item: installed " + item.mIsInstall + ", install dir " + item.mInstallDir
                + ", unzip dir " + item.mUnzipDir + ", version " + item.mInstallVersion);
        // create is false, so the printout never makes a dir the install did not make.
        File dir = QBPluginServiceImpl.getPluginInstallDir(app, packageName, false);
        if (dir != null && dir.isDirectory()) {
            // The walk includes the dir itself, which prints with an empty relative path.
            try (Stream<Path> paths = Files.walk(dir.toPath())) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    System.out.println(PosixFilePermissions.toString(Files.getPosixFilePermissions(path)) + " "
                            + dir.toPath().relativize(path));
                }
            }
        }
        try (Cursor row = QBPluginDBHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT install_dir, unzip_dir FROM plugins WHERE package_name = ? AND for_sys = 0",
                new String[]{packageName})) {
            System.out.println(row.moveToFirst() ? "database: install dir " + row.getString(0) + ", unzip dir "
                    + row.getString(1) : "database: no row");
        }
        // getPluginState creates an empty state when none exists, so a failed install prints
        // defaults.
        QBPluginServiceImpl.PluginState state = QBPluginServiceImpl.getInstance().getPluginState(packageName, 0);
        System.out.println("service: installed " + state.mInstalled + ", unzip dir " + state.mUnzipDir
                + ", version " + state.mVersion);
        PluginStatBehavior.StatRecord stat = PluginStatBehavior.getStatRecord(packageName, 3);
        System.out.println("stats: codes " + stat.mStatCodes + ", infos " + stat.mStatInfos + ", result "
                + stat.mResultCode + ", install dir " + stat.mInstallDir + ", file info " + stat.mFileInfo
                + ", error " + stat.mErrorInfo);
    }
}
