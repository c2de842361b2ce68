/*
 * Gives the app one writable SQLite database holding the media_file table. getInstance builds a
 * DatabaseHelper on the current application object and keeps it in a static field. When the
 * application object changes, it closes the old helper and makes a new one. getDatabase then opens
 * or reuses the connection through that helper. DatabaseHelper creates the table on first open
 * and, when the version rises, drops and recreates it, so stored rows do not survive an upgrade.
 * MediaFileDao uses the column constants, so they must match the names created here.
 */
package com.app.music.downloader.musicdownloader.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.music.downloader.musicdownloader.MusicApplication;

/**
 * Opens the app's SQLite database, which holds one table of MediaFile rows.
 */
public class GreenDaoManager {
    private static final String DB_NAME = "music.db";
    /**
     * Raising this makes existing databases run onUpgrade, which deletes every stored row.
     */
    private static final int DB_VERSION = 1;

    public static final String TABLE_MEDIA_FILE = "media_file";
    // Insertion order; the download id can be any int, so it is not the primary key.
    public static final String COLUMN_SEQ = "seq";
    /**
     * Holds the MediaFile id and is UNIQUE in the schema, so a second insert with the same id
     * fails instead of adding a row.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_CREATE_TIME = "create_time";

    private static GreenDaoManager instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    private GreenDaoManager(Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(context);
    }

    /**
     * Opened on the application context. A new application instance gets a new helper.
     */
    public static synchronized GreenDaoManager getInstance() {
        Context app = MusicApplication.getInstance();
        // This compares identity, so any different application object counts as a change and the
        // old helper is closed before a new one replaces it.
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.helper.close();
            }
            instance = new GreenDaoManager(app);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        // getWritableDatabase opens the file on first use, running onCreate or onUpgrade as
        // needed, and returns the already open connection after that.
        return helper.getWritableDatabase();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_MEDIA_FILE + " ("
                    + COLUMN_SEQ + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_ID + " INTEGER NOT NULL UNIQUE, "
                    + COLUMN_TITLE + " TEXT, "
                    + COLUMN_AUTHOR + " TEXT, "
                    + COLUMN_DURATION + " TEXT, "
                    + COLUMN_URL + " TEXT, "
                    + COLUMN_PATH + " TEXT, "
                    + COLUMN_CREATE_TIME + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Nothing is migrated; onCreate then builds the current schema on the empty database.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA_FILE);
            onCreate(db);
        }
    }
}
