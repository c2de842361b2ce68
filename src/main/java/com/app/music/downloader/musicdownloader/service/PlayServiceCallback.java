/*
 * Receives PlayService events: file change, playback position every 100 ms while playing,
 * buffering percent, pause, resume and the prepared player.
 */
package com.app.music.downloader.musicdownloader.service;

import android.media.MediaPlayer;

import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;

public interface PlayServiceCallback {
    void onFileChanged(MediaFile mediaFile);

    void onProgress(int position, MediaPlayer mediaPlayer);

    void onBuffering(MediaPlayer mp, int percent);

    void onPaused();

    void onResumed();

    void onPlayerPrepared(MediaPlayer player);

}
