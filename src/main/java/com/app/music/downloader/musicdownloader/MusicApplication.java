/*
 * Application entry point that keeps a static reference to itself and, on startup, prepares the
 * greenDAO manager, the file downloader, the thread handler and analytics in a fixed order. The
 * downloader saves into the shared public Music folder, created if absent, and opens plain URL
 * connections with 15-second connect and read timeouts and no proxy.
 */
package com.app.music.downloader.musicdownloader;

import android.app.Application;
import android.content.res.Resources;
import android.os.Environment;
import android.support.v4.util.LongSparseArray;

import com.app.music.downloader.musicdownloader.analytics.AnalyticsManager;
import com.app.music.downloader.musicdownloader.greendao.GreenDaoManager;
import com.app.music.downloader.musicdownloader.util.LogUtil;
import com.app.music.downloader.musicdownloader.util.ThreadManager;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.services.DownloadMgrInitialParams;
import com.liulishuo.filedownloader.util.FileDownloadLog;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.net.Proxy;

public class MusicApplication extends Application {
    private static MusicApplication instance;
    private static Resources resources;

    private LongSparseArray<String> tasks = new LongSparseArray<>();

    public static MusicApplication getInstance() {
        return instance;
    }


    /**
     * True when the path already exists or mkdir creates it; mkdir makes only the last segment, so
     * this returns false if a parent folder is missing.
     */
    boolean ensureDirectory(String path) {
        File file = new File(path);
        return file.exists() || file.mkdir();
    }

    public void initDownloader() {
        FileDownloadLog.NEED_LOG = true;

        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The result is only logged; the save path is set and the downloader initialised whether
        // or not the folder could be made.
        boolean ready = ensureDirectory(folder.getAbsolutePath());
        LogUtil.e("Environment.DIRECTORY_MUSIC " + ready);
        FileDownloadUtils.setDefaultSaveRootPath(folder + File.separator);
        FileDownloader.init(getApplicationContext(),
                new DownloadMgrInitialParams.InitCustomMaker()
                        .connectionCreator(new FileDownloadUrlConnection
                                .Creator(new FileDownloadUrlConnection.Configuration()
                                .connectTimeout(15_000) // set connection timeout.
                                .readTimeout(15_000) // set read timeout.
                                .proxy(Proxy.NO_PROXY) // set proxy
                                )));

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is stored first so any of the setup calls below that use getInstance get
        // this object rather than null.
        instance = this;
        resources = getResources();
        GreenDaoManager.getInstance();
        initDownloader();
        ThreadManager.initHandler();
        AnalyticsManager.getInstance().init(this);
    }
}
