/*
 * Callbacks the adapter's rows use to start, pause or resume playback, query the loaded file, and
 * request downloads.
 */
package com.app.music.downloader.musicdownloader.adapter;

import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;

public interface PlaybackListener {
    void onPlay(MediaFile file, int position);
    void togglePlayback();
    void pausePlayback();
    boolean isPlaying();
    MediaFile getCurrent();
    void onDownload(MediaFile file, int position);
}
