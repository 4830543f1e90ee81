/*
 * Robolectric tests run installPluginFromSdCard on archives built on the fly. They then check the
 * files on disk, the check list, the item info, the database row, the service state and the stat
 * codes. Each test uses its own package name: stat records and service states are static maps
 * keyed by package, so one test's codes would otherwise append to another's. setUp resets the two
 * static settings the tests change.
 */
package com.tencent.common.plugin.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.tencent.common.plugin.exports.QBPluginItemInfo;
import com.tencent.common.utils.TbsMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PluginSdInstallerTest {
    private Application app;
    private QBPluginItemInfo item;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        item = new QBPluginItemInfo();
        TbsMode.setTBSISQB(false);
        QBPluginServiceImpl.logUploader = null;
    }

    /** Writes a zip of name, content pairs; a name ending in / is a folder. */
    private static File zip(File file, String... entries) throws Exception {
        // Entries come in name and content pairs, so an odd count throws on entries[i + 1]; a
        // folder entry gets empty content and writes no bytes.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private File archive(String name) {
        return new File(app.getCacheDir(), name);
    }

    /**
     * Every install uses version 7, which the check list's first line and item.mInstallVersion are
     * expected to echo. The final 0 matches the forSys 0 under which the tests read state back.
     */
    private int install(File archive, String packageName) throws Exception {
        return PluginSdInstaller.installPluginFromSdCard(app, app, archive, archive.getPath(), packageName,
                7, "id", item, 0);
    }

    /**
     * This is the live list, so it holds every code added for the package so far.
     */
    private static List<Integer> codes(String packageName) {
        return PluginStatBehavior.getStatRecord(packageName, 3).mStatCodes;
    }

    @Test
    public void installsArchive() throws Exception {
        // The archive mixes top-level binaries, a nested file, a non-binary file and an entry
        // whose name climbs out with ..; the asserts expect all but the last to be extracted.
        File archive = zip(archive("p.zip"), "lib.so", "abc", "classes.dex", "dex!", "sub/inner.so", "x",
                "readme.txt", "hi", "../escape.so", "x");
        assertEquals(0, install(archive, "com.job"));

        File dir = QBPluginServiceImpl.getPluginInstallDir(app, "com.job", false);
        assertEquals("abc", new String(Files.readAllBytes(new File(dir, "lib.so").toPath())));
        assertTrue(new File(dir, "sub/inner.so").isFile());
        assertTrue(new File(dir, "readme.txt").isFile());
        // escape.so would land beside the install dir, not inside it, if the .. path were
        // followed.
        assertFalse(new File(dir.getParentFile(), "escape.so").exists());
        // The nested file is expected at mode 755, the value of
        // QBPluginServiceImpl.pluginFileMode.
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(new File(dir, "sub/inner.so").toPath())));

        List<String> lines = Files.readAllLines(new File(dir, PluginCheckList.CHECK_LIST_NAME).toPath());
        assertEquals("7", lines.get(0));
        // Only lib.so and classes.dex are expected in the list: lib.so with length 3 and a fixed
        // hash of its bytes, and classes.dex with length 4 and a hash taken by Md5Utils. The lines
        // are compared as a set, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("lib.so 3 900150983cd24fb0d6963f7d28e17f72",
                "classes.dex 4 " + com.tencent.common.utils.Md5Utils.getMD5(new File(dir, "classes.dex")))),
                new HashSet<>(lines.subList(1, lines.size())));

        String path = dir.getAbsolutePath();
        assertEquals(1, item.mIsInstall);
        assertEquals(path, item.mInstallDir);
        assertEquals(path, item.mUnzipDir);
        assertEquals("7", item.mInstallVersion);
        try (Cursor row = QBPluginDBHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT install_dir, unzip_dir FROM plugins WHERE package_name = ? AND for_sys = 0",
                new String[]{"com.job"})) {
            assertTrue(row.moveToFirst());
            assertEquals(path, row.getString(0));
            assertEquals(path, row.getString(1));
        }
        QBPluginServiceImpl.PluginState state = QBPluginServiceImpl.getInstance().getPluginState("com.job", 0);
        assertTrue(state.mInstalled);
        assertEquals(path, state.mUnzipDir);
        assertEquals(7, state.mVersion);
        assertEquals(path, PluginStatBehavior.getStatRecord("com.job", 3).mInstallDir);
        // A clean install leaves the single code 50.
        assertEquals(Arrays.asList(50), codes("com.job"));
    }

    @Test
    public void missingArchiveFails() throws Exception {
        // No file exists at this path, and the test expects failure with nothing marked installed.
        assertEquals(6009, install(archive("none.zip"), "com.none"));
        assertEquals(513, PluginStatBehavior.getStatRecord("com.none", 3).mResultCode);
        assertFalse(QBPluginServiceImpl.getInstance().getPluginState("com.none", 0).mInstalled);
        assertEquals(0, item.mIsInstall);
    }

    @Test
    public void noSpaceCleansAndRetriesUnlessArchiveIsInside() throws Exception {
        File dir = QBPluginServiceImpl.getPluginInstallDir(app, "com.full", true);
        // A link to /dev/full makes the first write into lib.so fail with no space left.
        // Afterwards lib.so is expected to be a regular file, so the link was removed before a
        // later write succeeded.
        Files.createSymbolicLink(new File(dir, "lib.so").toPath(), Paths.get("/dev/full"));
        assertEquals(0, install(zip(archive("p.zip"), "lib.so", "abc"), "com.full"));
        assertEquals(Arrays.asList(574, 0, 50), codes("com.full"));
        assertTrue(Files.isRegularFile(new File(dir, "lib.so").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));

        dir = QBPluginServiceImpl.getPluginInstallDir(app, "com.inside", true);
        Files.createSymbolicLink(new File(dir, "lib.so").toPath(), Paths.get("/dev/full"));
        // Here the archive sits inside the install dir, so clearing that dir would take the
        // archive with it. The test expects 6008, the link still in place and the archive gone.
        File inside = zip(new File(dir, "p.zip"), "lib.so", "abc");
        assertEquals(6008, install(inside, "com.inside"));
        assertEquals(Arrays.asList(574, 574, 560, 50), codes("com.inside"));
        assertTrue(Files.isSymbolicLink(new File(dir, "lib.so").toPath()));
        assertFalse(inside.exists());
    }

    @Test
    public void corruptArchiveIsUploaded() throws Exception {
        File archive = zip(archive("bad.zip"), "lib.so", "abcabcabc");
        // The first entry's data starts after the 30-byte local file header plus its name and
        // extra field, whose lengths are read from the low bytes at offsets 26 and 28.
        byte[] bytes = Files.readAllBytes(archive.toPath());
        // BFINAL 1, BTYPE 11: the first deflate block has an invalid type
        bytes[30 + (bytes[26] & 0xff) + (bytes[28] & 0xff)] = 7;
        Files.write(archive.toPath(), bytes);
        final ArrayList<File> uploaded = new ArrayList<File>();
        // The uploader is a method reference that collects each file list handed to it.
        QBPluginServiceImpl.logUploader = uploaded::addAll;

        assertEquals(6009, install(archive, "com.bad"));
        assertEquals(Arrays.asList(573, 573, 50), codes("com.bad"));
        assertEquals(573, PluginStatBehavior.getStatRecord("com.bad", 3).mResultCode);
        // The corrupt archive itself, and nothing else, is expected to be uploaded.
        assertArrayEquals(new File[]{archive}, uploaded.toArray());
    }

    @Test
    public void unwritableCheckListFails() throws Exception {
        // A folder entry named like the check list makes that path a directory, so the check list
        // cannot be written there and the install is expected to return 6010.
        File archive = zip(archive("p.zip"), PluginCheckList.CHECK_LIST_NAME + "/", "", "lib.so", "abc");
        assertEquals(6010, install(archive, "com.list"));
        assertFalse(QBPluginServiceImpl.getInstance().getPluginState("com.list", 0).mInstalled);
        assertEquals(0, item.mIsInstall);
    }

    @Test
    public void noInstallDirFails() throws Exception {
        // A plain file named plugins takes the plugin root's place, so FileUtilsF.createDir finds
        // no directory and getPluginInstallDir returns null.
        assertTrue(new File(app.getFilesDir(), "plugins").createNewFile());
        assertEquals(6007, install(zip(archive("p.zip"), "lib.so", "abc"), "com.nodir"));
        assertEquals(Arrays.asList(518, 50), codes("com.nodir"));
    }
}
