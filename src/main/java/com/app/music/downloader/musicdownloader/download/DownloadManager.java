/*
 * Singleton that turns MediaFile rows into FileDownloader tasks. It persists each row through
 * MediaFileDao and keeps the created tasks in a SparseArray keyed by task id. Construction loads
 * every stored row and passes each to `enqueue`. `createAndStartTask` returns existing ids
 * untouched, so a restored row whose saved path is unchanged starts nothing. The UI side calls
 * `ensureServiceBound` to connect to the download service and `attachHolder` to tag a task with
 * its list row. `release` unregisters the listener and drops the cached tasks.
 */
package com.app.music.downloader.musicdownloader.download;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;

import com.app.music.downloader.musicdownloader.activity.MainActivity;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.app.music.downloader.musicdownloader.greendao.manager.MediaFileDao;
import com.app.music.downloader.musicdownloader.util.LogUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class DownloadManager {
    private FileDownloadConnectListener connectListener;
    /**
     * Keyed by `task.getId()`; holds both started tasks and the unstarted ones created by
     * `attachHolder`.
     */
    private SparseArray<BaseDownloadTask> tasks;
    /**
     * Rows loaded at construction, plus each row newly inserted by `createAndStartTask`.
     */
    private List<MediaFile> mediaFiles;

    /**
     * Holder idiom: the instance is built on the first `getInstance` call, and the JVM's
     * class-initialization locking makes that creation happen once.
     */
    private static final class InstanceHolder {
        private static final DownloadManager INSTANCE = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Runs database queries and may start downloads, all on whatever thread first calls
     * `getInstance`.
     */
    private DownloadManager() {
        tasks = new SparseArray<>();
        mediaFiles = MediaFileDao.getInstance().queryAll();
        restoreTasks();
    }

    /**
     * Removes any earlier listener first, so at most one listener from this class stays registered
     * with FileDownloader.
     */
    private void registerConnectListener(final WeakReference<MainActivity> reference) {
        if (connectListener != null) {
            FileDownloader.getImpl().removeServiceConnectListener(connectListener);
        }

        connectListener = new FileDownloadConnectListener() {

            @Override
            public void connected() {
                if (reference != null && reference.get() == null) {
                }
            }

            @Override
            public void disconnected() {
                if (reference != null && reference.get() == null) {
                }
            }
        };

        FileDownloader.getImpl().addServiceConnectListener(connectListener);
    }

    /**
     * Re-queries the table and enqueues each row. Rows already stored by id return early in
     * `createAndStartTask`, so only rows whose rebuilt path gives a new id are inserted and
     * started.
     */
    private void restoreTasks() {
        if (mediaFiles.size() > 0) {
            List<MediaFile> mediaFiles = MediaFileDao.getInstance().queryAll();
            for (MediaFile mediaFile : mediaFiles) {
                enqueue(mediaFile);
            }
        }
    }

    private void unregisterConnectListener() {
        FileDownloader.getImpl().removeServiceConnectListener(connectListener);
        connectListener = null;
    }

    public int getStatus(final int id, final String path) {
        return FileDownloader.getImpl().getStatus(id, path);
    }

    /**
     * The save path is rebuilt from url and name. An empty url gives a null path, so this returns
     * null.
     */
    public MediaFile enqueue(MediaFile mediaFile) {
        return createAndStartTask(mediaFile, mediaFile.getUrl(), buildSavePath(mediaFile.getUrl(), mediaFile.getName()));
    }

    /**
     * Returns null for an empty url or savePath. If the id is already stored, it returns the stored
     * row without starting anything. Otherwise it inserts the row, starts the download and
     * records it.
     */
    public MediaFile createAndStartTask(MediaFile mediaFile, String url, String savePath) {

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
            return null;
        }


        // The id depends on both url and path, so the same url saved under another name gets a
        // different id and a separate row.
        final int downloadId = FileDownloadUtils.generateId(url, savePath);

        MediaFile storedFile = MediaFileDao.getInstance().queryById(downloadId);

        if (storedFile == null) {
            mediaFile.setId(downloadId);
            mediaFile.setPath(savePath);
            // Creation time is stored as the decimal string of epoch milliseconds.
            mediaFile.setCreateTime("" + System.currentTimeMillis());
            // The row id returned by insert is narrowed to int and used to read the row back, so
            // `storedFile` reflects what the database actually holds.
            long insertId = MediaFileDao.getInstance().insert(mediaFile);
            storedFile = MediaFileDao.getInstance().queryById((int) insertId);
            if (storedFile != null) {
                LogUtil.e("add task :" + mediaFile.toString());

                try {
                    // Progress callbacks are capped at 100 per task, and requests carry a
                    // desktop-browser User-Agent header.
                    BaseDownloadTask task = FileDownloader.getImpl().create(storedFile.getUrl()).setPath(storedFile.getPath())
                            .setCallbackProgressTimes(100)
                            .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");

                    if (task != null) {
                        task.start();
                    }
                    putTask(task);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached even when task creation or start threw, so the row is still recorded and
                // returned without a running task.
                mediaFiles.add(storedFile);
            }
        }

        return storedFile;
    }

    /**
     * Concatenates the default root, the song name and the url's extension, adding no separator.
     * Example: url ".../a/b.mp3?x=1" with name "Song" gives root + "Song.mp3".
     */
    public String buildSavePath(String url, String songName) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return FileDownloadUtils.getDefaultSaveRootPath() + songName + getUrlSuffix(url);
    }

    /**
     * The extension of the URL's path, such as ".mp3", or "" when its last segment has none.
     */
    public static String getUrlSuffix(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return "";
        }
        // Only the last path segment is searched. Example: "/a/b.tar.gz" gives ".gz", while
        // "/dir.v2/file" gives "" because the dot in the directory is ignored. `getPath` excludes
        // the query, so "?x=1" never counts.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public BaseDownloadTask getTask(int taskId) {
        return tasks.get(taskId);
    }

    /**
     * When no task is cached, this builds one with the same settings as `createAndStartTask` but
     * does not start it. It is cached so the holder tag sticks to the same task later.
     */
    public void attachHolder(int downloadId, RecyclerView.ViewHolder holder, MediaFile mediaFile) {
        BaseDownloadTask task = tasks.get(downloadId);
        if (task == null) {
            task = FileDownloader.getImpl().create(mediaFile.getUrl()).setPath(mediaFile.getPath())
                    .setCallbackProgressTimes(100)
                    .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
            putTask(task);
        }
        task.setTag(holder);
    }

    public void putTask(BaseDownloadTask task) {
        tasks.put(task.getId(), task);
    }

    /**
     * Returns at once if the service is already connected. Otherwise it starts binding and
     * registers the connect listener.
     */
    public void ensureServiceBound(final WeakReference<MainActivity> reference) {
        if (FileDownloader.getImpl().isServiceConnected()) {
            return;
        }

        FileDownloader.getImpl().bindService();
        registerConnectListener(reference);
    }

    public void clearTasks() {
        tasks.clear();
    }

    /**
     * True only for FileDownloader's completed status.
     */
    public boolean isCompleted(int status) {
        return status == FileDownloadStatus.completed;
    }


    /**
     * Total and so-far byte counts are read from FileDownloader by id, not from the cached tasks.
     */
    public long getTotalBytes(int downloadId) {
        return FileDownloader.getImpl().getTotal(downloadId);
    }

    /**
     * Unregisters the listener and empties the task cache. Database rows and `mediaFiles` are left
     * as they are.
     */
    public void release() {
        unregisterConnectListener();
        clearTasks();
    }


    public long getSoFarBytes(int downloadId) {
        return FileDownloader.getImpl().getSoFar(downloadId);
    }

    public boolean isServiceConnected() {
        return FileDownloader.getImpl().isServiceConnected();
    }
}
