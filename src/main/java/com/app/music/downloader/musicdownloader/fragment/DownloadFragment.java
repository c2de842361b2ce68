/*
 * Lists every stored MediaFile row and routes the adapter's playback actions to the host's
 * PlayService. `onCreateView` inflates the layout and finds the views.
 * `BaseFragment.onViewCreated` then calls `setupViews`, which configures the toolbar, builds the
 * adapter and loads the rows synchronously from MediaFileDao; `loadData` does nothing. Play clicks
 * are also reported to analytics.
 */
package com.app.music.downloader.musicdownloader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.music.downloader.musicdownloader.adapter.DownloadTaskAdapter;
import com.app.music.downloader.musicdownloader.adapter.PlaybackListener;
import com.app.music.downloader.musicdownloader.analytics.AnalyticsManager;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.app.music.downloader.musicdownloader.greendao.manager.MediaFileDao;
import com.app.music.downloader.musicdownloader.util.LogUtil;
import com.app.music.downloader.musicdownloader.widgit.slideRecyclerview.ItemRemoveRecyclerView;
import com.mmp.music.dl.fr.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends BaseFragment implements PlaybackListener {
    Toolbar toolbar;

    ItemRemoveRecyclerView recyclerView;

    ProgressBar loadingBar;

    TextView retryText;

    private DownloadTaskAdapter adapter;

    private List<MediaFile> downloadList = new ArrayList<>();

    /**
     * Needs `adapter`, which exists only after `setupRecyclerView` has run.
     */
    public void showDownloads(List<MediaFile> downloadList) {
        adapter.addTasks(downloadList);
    }

    @Override
    protected void setupViews() {
        toolbar.setTitle(R.string.title_download);
        toolbar.setNavigationIcon(R.mipmap.arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        loadingBar.setVisibility(View.GONE);
        retryText.setVisibility(View.GONE);
        // The recycler and adapter must be set up before loading, because showing rows goes
        // through the adapter.
        setupRecyclerView();
        loadDownloadList();
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onPlay(MediaFile mediaFile, int position) {
        LogUtil.e("onPlayClick " + position + " " + mediaFile.toString());
        // Depends on the PlayService captured at attach, which is non-null only when the host
        // MainActivity supplied one.
        getPlayService().play(mediaFile);
        AnalyticsManager.getInstance().trackSongPlayClick();
    }

    /**
     * Only logs the click; it starts no download.
     */
    @Override
    public void onDownload(MediaFile mediaFile, int position) {
        LogUtil.e("onDownloadClick " + position + " " + mediaFile.toString());
    }

    @Override
    public void togglePlayback() {
        getPlayService().togglePlayPause();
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


    public void loadDownloadList() {
        loadingBar.setVisibility(View.VISIBLE);
        retryText.setVisibility(View.GONE);
        // The query runs synchronously on the calling thread, so the loading bar is hidden again
        // before this method returns.
        List<MediaFile> downloadList = MediaFileDao.getInstance().queryAll();
        // A null or empty result shows the retry text with the no-data message instead of the
        // list.
        if (downloadList != null && downloadList.size() > 0) {
            LogUtil.e(downloadList.toString());
            loadingBar.setVisibility(View.GONE);
            retryText.setVisibility(View.GONE);
            showDownloads(downloadList);
        } else {
            LogUtil.e("no data");
            loadingBar.setVisibility(View.GONE);
            retryText.setText(R.string.text_load_retry_no_data);
            retryText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The adapter serves both as the row action target, which calls back into this fragment, and
     * as the recycler's item click listener.
     */
    public void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new DownloadTaskAdapter();
        adapter.setActionListener(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(adapter);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        toolbar = rootView.findViewById(R.id.download_toolbar);
        recyclerView = rootView.findViewById(R.id.playlist_recyclerview);
        loadingBar = rootView.findViewById(R.id.loading);
        retryText = rootView.findViewById(R.id.retry);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
