/*
 * Base for fragments that need the host activity and, when the host is MainActivity, its
 * PlayService. Both are captured once in `onAttach`. `onViewCreated` calls `setupViews` and then
 * `loadData`, so subclasses build their views before fetching data. A Handler is created in
 * `onCreate` for subclasses to post work with.
 */
package com.app.music.downloader.musicdownloader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.app.music.downloader.musicdownloader.activity.MainActivity;
import com.app.music.downloader.musicdownloader.service.PlayService;

public abstract class BaseFragment extends Fragment {
    public Activity activity;
    protected Handler handler;

    private PlayService playService;

    protected PlayService getPlayService() {
        return playService;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            this.playService = mainActivity.getPlayService();
        }
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler binds to the looper of the thread running `onCreate`, which is the main
        // thread.
        handler = new Handler();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDetached = true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: `loadData` may rely on views configured in `setupViews`.
        setupViews();
        loadData();
        viewDetached = true;
    }

    protected abstract void setupViews();

    protected abstract void loadData();

    private boolean viewDetached;
}
