/*
 * Search screen that plays and downloads songs through PlayService. onCreate finds the views and
 * binds the service; views, the adapter and the download listeners are set up only after the
 * service connects. A submitted query goes to a background handler that calls MusicSearcher, and
 * every result, empty or error is posted back to the UI thread to fill the list or show the retry
 * text. Taps in the list come back through the PlaybackListener methods and either play through
 * the service or queue a download. As the global download monitor, the activity counts begun and
 * finished tasks to switch the download icon between an animated and a static image.
 */
package com.app.music.downloader.musicdownloader.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.music.downloader.musicdownloader.MusicSearcher;
import com.app.music.downloader.musicdownloader.adapter.MusicAdapter;
import com.app.music.downloader.musicdownloader.adapter.PlaybackListener;
import com.app.music.downloader.musicdownloader.analytics.AnalyticsManager;
import com.app.music.downloader.musicdownloader.download.DownloadManager;
import com.app.music.downloader.musicdownloader.fragment.DownloadFragment;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.app.music.downloader.musicdownloader.service.PlayService;
import com.app.music.downloader.musicdownloader.service.PlayServiceCallback;
import com.app.music.downloader.musicdownloader.util.LogUtil;
import com.app.music.downloader.musicdownloader.util.ThreadManager;
import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadMonitor;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.mmp.music.dl.fr.R;
import com.ui.statusbar.StatusBarHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
        PlaybackListener, PlayServiceCallback, FileDownloadMonitor.IMonitor {

    /**
     * These four views and the two buttons below are looked up in onCreate from activity_main.
     */
    SearchView searchView;
    RecyclerView playlistView;
    ProgressBar loadingBar;
    TextView retryText;

    ImageView downloadButton, aboutButton;

    private PlayService playService;
    private MusicAdapter adapter;
    /**
     * Replaced only by a non-empty search result; errors and empty results clear the adapter but
     * leave this list as it was.
     */
    private List<MediaFile> mediaFiles = new ArrayList<>();
    // used for tracking tasks
    private volatile int taskCount;
    /**
     * Raised in onTaskOver and compared with taskCount; both are reset in onRequestStart and only
     * changed inside synchronized methods.
     */
    private volatile int finishedTaskCount;

    /**
     * Connection callbacks arrive on the main thread, so setting up views here needs no extra
     * posting.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlayService.LocalBinder binder = (PlayService.LocalBinder) service;
            playService = binder.getService();
            playService.setCallback(MainActivity.this);

            // The adapter is created only at this point, so setMediaFiles and the playback
            // callbacks need the service to be connected first.
            initViews();
            // The weak reference does not keep this activity alive once it is destroyed.
            DownloadManager.getInstance().ensureServiceBound(new WeakReference<>(MainActivity.this));
            // After this call every FileDownloader task reports to the onRequestStart, onTaskBegin
            // and onTaskOver methods below.
            FileDownloadMonitor.setGlobalMonitor(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private void bindPlayService() {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, PlayService.class);
        // BIND_AUTO_CREATE creates PlayService if it is not running; the matching unbind is in
        // onDestroy.
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void initViews() {
        configureSearchView();

        searchView.setFocusable(true);
        searchView.setFocusableInTouchMode(true);
        // The search field starts expanded and focusable, so typing can begin at once.
        searchView.onActionViewExpanded();

        loadingBar.setVisibility(View.GONE);
        retryText.setVisibility(View.GONE);

        setupRecyclerView();
    }

    @Override
    public void onProgress(int progress, MediaPlayer player) {
    }

    @Override
    public void onPlayerPrepared(MediaPlayer mp) {

    }

    @Override
    public void onBuffering(MediaPlayer mp, int percent) {

    }

    @Override
    public void onFileChanged(MediaFile mediaFile) {
    }

    @Override
    public void onPlay(MediaFile mediaFile, int pos) {
        LogUtil.e("onPlayClick " + pos + " " + mediaFile.toString());

        // Playback is delegated to the bound service; this returns null before the service
        // connects.
        getPlayService().play(mediaFile);
        AnalyticsManager.getInstance().trackSongPlayClick();
    }

    /**
     * Search runs on the background handler; all view changes are posted to the UI handler because
     * views may only be touched on the main thread.
     */
    public void performSearch(final String query) {
        ThreadManager.getBackHandler().post(new Runnable() {
            @Override
            public void run() {
                ThreadManager.getUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner appears and the old retry message is hidden before the
                        // search starts.
                        loadingBar.setVisibility(View.VISIBLE);
                        retryText.setVisibility(View.GONE);
                    }
                });

                MusicSearcher.Callback callback = new MusicSearcher.Callback() {
                    @Override
                    public void onError(String reason) {
                        LogUtil.e("no data");

                        AnalyticsManager.getInstance().trackSearchFailed(reason);

                        ThreadManager.getUIHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                loadingBar.setVisibility(View.GONE);
                                retryText.setText(R.string.text_load_retry_no_data);
                                retryText.setVisibility(View.VISIBLE);
                                // An error shows the retry text and empties the adapter, so no
                                // results from the previous query stay on screen.
                                setMediaFiles(new ArrayList<MediaFile>());
                            }
                        });
                    }

                    @Override
                    public void onResult(final List<MediaFile> resultSet) {
                        // A null list and an empty list both take the no-data branch below.
                        if (resultSet != null && resultSet.size() > 0) {

                            AnalyticsManager.getInstance().trackSearchSuccess("yes");

                            LogUtil.e(resultSet.toString());
                            ThreadManager.getUIHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingBar.setVisibility(View.GONE);
                                    retryText.setVisibility(View.GONE);
                                    mediaFiles = resultSet;
                                    setMediaFiles(mediaFiles);
                                }
                            });
                        } else {

                            AnalyticsManager.getInstance().trackSearchSuccess("no");

                            ThreadManager.getUIHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingBar.setVisibility(View.GONE);
                                    retryText.setText(R.string.text_load_retry_no_data);
                                    retryText.setVisibility(View.VISIBLE);
                                    setMediaFiles(new ArrayList<MediaFile>());
                                }
                            });

                        }
                    }
                };

                // The search is started from the background thread, and its result arrives through
                // one of the callback methods above.
                MusicSearcher.search(MainActivity.this, query, callback);
            }
        });
    }

    public void setMediaFiles(List<MediaFile> mediaFiles) {
        // adapter is null until setupRecyclerView has run after the service connects.
        adapter.setItems(mediaFiles);
    }

    /*
     * Reflection code for modifying the SearchView
     */
    public void configureSearchView() {
        searchView.onActionViewExpanded();
        searchView.setQueryHint(getString(R.string.search_tips));
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(true);

        // Reads private SearchView fields by name; a missing field or a null view throws, the
        // remaining steps in the try are skipped, and the exception is only printed, so the view
        // keeps its default look.
        try {
            Field mGoButton = searchView.getClass().getDeclaredField("mGoButton");
            mGoButton.setAccessible(true);
            ImageView mGoButtonView = (ImageView) mGoButton.get(searchView);
            mGoButtonView.setImageResource(R.mipmap.ic_menu_search);
            // The submit arrow is hidden even though submitting is enabled, so a query is
            // submitted from the keyboard's search action.
            mGoButtonView.setVisibility(View.GONE);

            Field mSearchButton = searchView.getClass().getDeclaredField("mSearchButton");
            mSearchButton.setAccessible(true);
            ImageView mSearchButtonView = (ImageView) mSearchButton.get(searchView);
            mSearchButtonView.setVisibility(View.GONE);

            Field mCloseButton = searchView.getClass().getDeclaredField("mCloseButton");
            mCloseButton.setAccessible(true);
            ImageView mCloseButtonView = (ImageView) mCloseButton.get(searchView);
            mCloseButtonView.setImageResource(R.mipmap.ic_menu_clear);

            // getIdentifier looks up the framework's text field id by name; if it returns 0,
            // findViewById returns null and the next line throws into the catch.
            int id = searchView.getContext().getResources().getIdentifier(
                    "android:id/search_src_text", null, null);
            TextView textView = searchView.findViewById(id);
            textView.setTextColor(Color.WHITE);
            textView.setHintTextColor(Color.parseColor("#ffffff"));

            Field mSearchPlate = searchView.getClass().getDeclaredField("mSearchPlate");
            mSearchPlate.setAccessible(true);
            View mSearchPlateView = (View) mSearchPlate.get(searchView);
            mSearchPlateView.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDownload(MediaFile mediaFile, int pos) {
        LogUtil.e("onDownloadClick " + pos + " " + mediaFile.toString());

        AnalyticsManager.getInstance().trackSongDownloadClick();

        // A duration containing "∞" is refused with a toast; anything else goes to the download
        // queue.
        if (mediaFile.getDuration().contains("∞")) {
            Toast.makeText(this, "Real time radio music is not support download", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "downloading ...", Toast.LENGTH_SHORT).show();

            // The download begins later and reaches onTaskBegin through the global monitor set
            // when the service connected.
            DownloadManager.getInstance().enqueue(mediaFile);
        }
    }

    public void setupRecyclerView() {
        LinearLayoutManager playlistLayoutManager = new LinearLayoutManager(this);
        playlistLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // The activity is the adapter's listener, so play and download taps call onPlay and
        // onDownload.
        adapter = new MusicAdapter(this);
        adapter.setListener(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        playlistView.setAdapter(adapter);
        // Tells RecyclerView that changes to the items never change the list's own size.
        playlistView.setHasFixedSize(true);
    }

    @Override
    public void togglePlayback() {
        getPlayService().togglePlayPause();
    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void pausePlayback() {
        getPlayService().pause();
    }

    @Override
    public MediaFile getCurrent() {
        return getPlayService().getCurrentFile();
    }

    @Override
    public boolean isPlaying() {
        return getPlayService().isPlaying();
    }

    public PlayService getPlayService() {
        return playService;
    }

    /**
     * Hides whatever fragment is in activity_content and adds a new DownloadFragment on the back
     * stack, so Back removes it and shows the hidden one again; each tap adds a new instance.
     */
    public void showFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        DownloadFragment downloadFragment = new DownloadFragment();
        Fragment fragment = fragmentManager.findFragmentById(R.id.activity_content);
        if (fragment != null) {
            transaction.hide(fragment);
        }
        transaction.add(R.id.activity_content, downloadFragment);
        transaction.addToBackStack(null).commit();
    }

    protected void hideKeyboard() {
        InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (in != null && focus != null) {
            // Skipped when nothing has focus, since there is then no window token to pass.
            in.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Toggles instead of showing, so an open keyboard is closed and a closed one is opened.
     */
    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void onBackPressed() {
        // With the downloads fragment open, Back pops it and toggles the keyboard; on the base
        // screen the task moves to the background, so the activity and its service binding stay
        // alive.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            toggleKeyboard();
            super.onBackPressed();
        } else {
            this.moveTaskToBack(false);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar gets the primary dark color before the layout is set.
        StatusBarHelper.setColor(this, getResources().getColor(R.color.colorPrimaryDark));
        setContentView(R.layout.activity_main);

        searchView = findViewById(R.id.search_view);
        playlistView = findViewById(R.id.playlist_recyclerview);
        loadingBar = findViewById(R.id.loading);
        retryText = findViewById(R.id.retry);

        downloadButton = findViewById(R.id.iv_download);
        aboutButton = findViewById(R.id.iv_about);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                AnalyticsManager.getInstance().trackDownloadsButtonClick();
                showFragment();
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, AboutActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        // Allows any operation on this thread, including disk and network access on the main
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // From Android M the storage permissions are asked for at runtime when write access is not
        // yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            requestPermissions(PERMISSIONS_STORAGE, 2909);
        }

        // Everything else, views included, is set up in onServiceConnected once the service
        // answers.
        bindPlayService();

        // The static folder icon is loaded by Glide after onCreate has returned.
        ThreadManager.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                Glide.with(MainActivity.this)
                        .load(R.mipmap.ic_menu_folder)
                        .into(downloadButton);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This unbind matches the bindService call in bindPlayService. All downloads are paused
        // when this activity is destroyed, and it stops being the global download monitor.
        unbindService(serviceConnection);
        FileDownloadMonitor.releaseGlobalMonitor();
        DownloadManager.getInstance().release();
        FileDownloader.getImpl().pauseAll();

        super.onDestroy();
    }

    // Perform the actual search
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Empty or null queries start no search.
        if (!TextUtils.isEmpty(query)) {
            performSearch(query);
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public synchronized void onRequestStart(int count, boolean serial, FileDownloadListener labelTaskBinder) {
        taskCount = 0;
        finishedTaskCount = 0;
        LogUtil.e("count " + count);
    }

    @Override
    public void onRequestStart(BaseDownloadTask task) {
    }

    @Override
    protected void onResume() {
        // Only when the downloads fragment is not shown is the keyboard toggled on resume.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            toggleKeyboard();
        }

        super.onResume();
    }

    @Override
    public synchronized void onTaskBegin(BaseDownloadTask task) {
        // Each new task raises taskCount and switches the download icon to the animated GIF on the
        // UI thread.
        taskCount++;
        LogUtil.e("new task coming");

        ThreadManager.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                Glide.with(MainActivity.this)
                        .load(R.mipmap.ic_menu_folder_anim)
                        .asGif()
                        .into(downloadButton);
            }
        });
    }

    @Override
    public void onTaskStarted(BaseDownloadTask task) {

    }

    @Override
    public synchronized void onTaskOver(BaseDownloadTask task) {
        // Example: two tasks begin, so taskCount is 2; the first to end makes this 1, which leaves
        // the GIF; the second makes it 2, which equals taskCount and restores the static icon.
        finishedTaskCount++;

        // only a completed download is tracked as a success
        if (task != null) {
            if (task.getStatus() == FileDownloadStatus.completed) {
                AnalyticsManager.getInstance().trackSongDownloadSuccess();
            }
        }

        LogUtil.e("" + task.getId());

        // These methods are synchronized on the activity, so the increment and this comparison
        // cannot interleave with onTaskBegin.
        if (finishedTaskCount == taskCount) {
            LogUtil.e("tasks over");
            ThreadManager.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(MainActivity.this)
                            .load(R.mipmap.ic_menu_folder)
                            .into(downloadButton);
                }
            });
        }
    }
}
