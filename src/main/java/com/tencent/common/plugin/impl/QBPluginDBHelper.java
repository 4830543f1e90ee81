/*
 * Keeps one SQLite table with a row per package and forSys pair, holding the install and unzip
 * dirs, and hands out a single shared helper. Writes go through setColumn, which first makes sure
 * the row exists, so either dir can be set first.
 */
package com.tencent.common.plugin.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The plugin database: one row per package and forSys. */
public class QBPluginDBHelper extends SQLiteOpenHelper {
    public static final String TABLE = "plugins";

    private static QBPluginDBHelper sInstance;

    private QBPluginDBHelper(Context context) {
        // Schema version 1 with an empty onUpgrade, so raising the version leaves the old table as
        // it is.
        super(context, "qb_plugins.db", null, 1);
    }

    public static synchronized QBPluginDBHelper getInstance(Context context) {
        if (sInstance == null) {
            // Only the application context is kept, so the singleton holds on to no shorter-lived
            // context it was handed.
            sInstance = new QBPluginDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key is what lets INSERT OR IGNORE in setColumn skip a row that
        // already exists.
        db.execSQL("CREATE TABLE " + TABLE + " (package_name TEXT NOT NULL, for_sys INTEGER NOT NULL,"
                + " install_dir TEXT, unzip_dir TEXT, PRIMARY KEY (package_name, for_sys))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setInstallDir(String packageName, String dir, int forSys) {
        setColumn("install_dir", packageName, dir, forSys);
    }

    public void setUnzipDir(String packageName, String dir, int forSys) {
        setColumn("unzip_dir", packageName, dir, forSys);
    }

    // Inserts the row when missing, then updates column.
    private void setColumn(String column, String packageName, String value, int forSys) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO " + TABLE + " (package_name, for_sys) VALUES (?, ?)",
                new Object[]{packageName, forSys});
        // The column name is joined into the SQL, not bound, and comes only from the two setters;
        // for example, setInstallDir(com.job, /a, 0) then setUnzipDir(com.job, /b, 0) leaves one
        // row holding both values.
        db.execSQL("UPDATE " + TABLE + " SET " + column + " = ? WHERE package_name = ? AND for_sys = ?",
                new Object[]{value, packageName, forSys});
    }
}
