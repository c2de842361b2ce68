/*
 * Maps MediaFile objects to and from media_file rows, matching rows by the _id column. Every call
 * fetches the database afresh through GreenDaoManager.getInstance, so it follows whichever helper
 * is current instead of holding a connection. COLUMNS fixes the select order and read depends on
 * it by index, so the two must change together. The seq column is used only to order queryAll.
 */
package com.app.music.downloader.musicdownloader.greendao.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.music.downloader.musicdownloader.greendao.GreenDaoManager;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes MediaFile rows. A row is keyed by its download id.
 */
public class MediaFileDao {
    /**
     * read uses these positions: index 0 is the id and index 6 the create time.
     */
    private static final String[] COLUMNS = {
            GreenDaoManager.COLUMN_ID,
            GreenDaoManager.COLUMN_TITLE,
            GreenDaoManager.COLUMN_AUTHOR,
            GreenDaoManager.COLUMN_DURATION,
            GreenDaoManager.COLUMN_URL,
            GreenDaoManager.COLUMN_PATH,
            GreenDaoManager.COLUMN_CREATE_TIME
    };

    private static MediaFileDao instance;

    private MediaFileDao() {
    }

    public static synchronized MediaFileDao getInstance() {
        if (instance == null) {
            instance = new MediaFileDao();
        }
        return instance;
    }

    /**
     * Not cached, so a helper that GreenDaoManager has replaced is picked up on the next call.
     */
    private SQLiteDatabase db() {
        return GreenDaoManager.getInstance().getDatabase();
    }

    /**
     * Every stored row, in the order stored.
     */
    public List<MediaFile> queryAll() {
        List<MediaFile> files = new ArrayList<>();
        // seq autoincrements and is never reused, so ascending seq returns rows in insertion order
        // even after deletes.
        Cursor cursor = db().query(GreenDaoManager.TABLE_MEDIA_FILE, COLUMNS,
                null, null, null, null, GreenDaoManager.COLUMN_SEQ + " ASC");
        try {
            while (cursor.moveToNext()) {
                files.add(read(cursor));
            }
        } finally {
            // Closing in finally means a failure inside read does not leave the cursor open.
            cursor.close();
        }
        return files;
    }

    /**
     * The row with this download id, or null.
     */
    public MediaFile queryById(int id) {
        // The id is bound as text, but the INTEGER affinity of _id makes SQLite compare it as a
        // number, so 5 matches a stored 5.
        Cursor cursor = db().query(GreenDaoManager.TABLE_MEDIA_FILE, COLUMNS,
                GreenDaoManager.COLUMN_ID + " = ?", new String[]{String.valueOf(id)},
                null, null, null);
        try {
            // The UNIQUE constraint allows at most one match, so reading only the first row loses
            // nothing.
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the stored row's id, which is the MediaFile id, or -1 if nothing was stored.
     */
    public long insert(MediaFile file) {
        ContentValues values = new ContentValues();
        values.put(GreenDaoManager.COLUMN_ID, file.getId());
        values.put(GreenDaoManager.COLUMN_TITLE, file.getTitle());
        values.put(GreenDaoManager.COLUMN_AUTHOR, file.getAuthor());
        values.put(GreenDaoManager.COLUMN_DURATION, file.getDuration());
        values.put(GreenDaoManager.COLUMN_URL, file.getUrl());
        values.put(GreenDaoManager.COLUMN_PATH, file.getPath());
        values.put(GreenDaoManager.COLUMN_CREATE_TIME, file.getCreateTime());
        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate _id, instead of
        // throwing. The generated seq in rowId is never passed to callers.
        long rowId = db().insert(GreenDaoManager.TABLE_MEDIA_FILE, null, values);
        // For a file with id 42, success returns 42 whatever seq the row received, and failure
        // returns -1.
        return rowId == -1 ? -1 : file.getId();
    }

    public void delete(MediaFile file) {
        // Matches by id alone; if no row has that id, nothing changes and nothing is reported.
        db().delete(GreenDaoManager.TABLE_MEDIA_FILE, GreenDaoManager.COLUMN_ID + " = ?",
                new String[]{String.valueOf(file.getId())});
    }

    /**
     * Expects the cursor to sit on a row selected with COLUMNS, in that order.
     */
    private MediaFile read(Cursor cursor) {
        MediaFile file = new MediaFile();
        file.setId(cursor.getLong(0));
        file.setTitle(cursor.getString(1));
        file.setAuthor(cursor.getString(2));
        file.setDuration(cursor.getString(3));
        file.setUrl(cursor.getString(4));
        file.setPath(cursor.getString(5));
        file.setCreateTime(cursor.getString(6));
        return file;
    }
}
