/*
 * Plays one MediaFile at a time and reports its state through a PlayServiceCallback. play() hands
 * each request to a one-thread executor, which resets the shared MediaPlayer, picks a local path
 * or a URL and calls prepareAsync; the prepared listener then calls onMediaPrepared, which starts
 * playback through startPlayback. startPlayback and pause keep three things in step: the paused
 * flag, the 100 ms progress loop on handler, and audio focus. togglePlayPause chooses among pause,
 * resume and a fresh play based on that state. onCreate must run before any playback call, since
 * it sets audioManager and creates the first player.
 */
package com.app.music.downloader.musicdownloader.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.app.music.downloader.musicdownloader.util.LogUtil;
import com.zalrara.pluto.ad.AdAgent;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PlayService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * A single worker runs play requests one after another in the order they were queued; the
     * queue is unbounded, so execute does not reject a task while the executor is running.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.MINUTES,
            new LinkedBlockingDeque<Runnable>());
    /**
     * Created in onCreate, or by play if still null, and reused for every track through reset();
     * release happens only in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set by play on the calling thread before the task is queued; the task reads this field when
     * it runs rather than its argument, and togglePlayPause, playNext and playPrevious replay
     * whatever it holds.
     */
    private MediaFile currentFile;
    /**
     * Cleared by onUnbind; every use checks it for null, so events are dropped while no client is
     * set.
     */
    private PlayServiceCallback callback;
    private IntentFilter becomingNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private AudioManager audioManager;
    private NotificationManager notificationManager;

    /**
     * Made with the no-argument constructor on the thread that builds the service, so
     * progressRunnable runs on that thread's looper.
     */
    private Handler handler = new Handler();

    private boolean paused = false;
    private float volume = 1.0f;
    private boolean enabled = true;
    /**
     * Reposts itself every 100 ms until pause() or onDestroy removes it; progress goes out only
     * while the player is actually playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying() && callback != null) {
                callback.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer);
            }
            handler.postDelayed(this, 100);
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // When a track ends, playback goes through playNext, which loads currentFile again via
            // play.
            onTrackCompleted();
        }
    };

    /**
     * Handling the error keeps MediaPlayer from calling completion, which would load the failing
     * source again.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LogUtil.e("play error " + what + " " + extra);
            return true;
        }
    };


    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Reached once prepareAsync, started in the play task, finishes for the source set
            // there.
            onMediaPrepared();

        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            notifyBuffering(percent);
        }
    };

    /**
     * Used both for a fresh start and for a resume, so both paths clear paused and restart the
     * progress loop; a loop still running from the last track is removed first.
     */
    private void startPlayback() {
        mediaPlayer.start();
        paused = false;
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
        // Request audio focus for playback
        audioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

    }

    /**
     * Listeners are set here and set again after each reset() in play.
     */
    public void initPlayer() {
        // Its callers are onCreate and play, the latter only while the field is still null.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        mediaPlayer.setOnErrorListener(errorListener);

    }

    /**
     * Receives the percentage from the buffering listener, 0 to 100, and forwards it with the
     * player to the callback.
     */
    public void notifyBuffering(int percent) {
        if (callback != null) {
            callback.onBuffering(mediaPlayer, percent);
        }
    }

    /**
     * Does nothing for a null file; otherwise it records the file and queues the load, so it
     * returns before the player is prepared and playback with onResumed follows later through
     * onMediaPrepared.
     */
    public void play(final MediaFile file) {
        if (file != null) {
            if (mediaPlayer == null) {
                initPlayer();
            }
            BlockingQueue<Runnable> queue = executor.getQueue();

            // Drop any pending play requests so only the latest one runs
            if (queue.size() > 0) {
                while (queue.peek() != null) {
                    if (executor != null && (!executor.isShutdown() || executor.isTerminating())) {
                        executor.getQueue().remove(queue.poll());
                    }
                }
            }
            currentFile = file;
            executor.execute(new Runnable() {

                @Override
                public void run() {

                    // The whole load runs on the executor thread, so onFileChanged, and pause()
                    // with its onPaused callback, arrive on that thread rather than the main one;
                    // an exception from setDataSource or prepareAsync is logged and leaves the
                    // player reset with no source.
                    try {
                        if (callback != null)
                            callback.onFileChanged(currentFile);
                        // Pausing first also stops the progress loop and gives up audio focus
                        // before the player is reset.
                        if (mediaPlayer.isPlaying()) {
                            pause();
                        }
                        // reset returns the player to the idle state, the only state in which a
                        // new data source can be set.
                        mediaPlayer.reset();
                        // The reset player is not paused, so a toggle while it prepares or after
                        // its load failed loads the file again instead of resuming.
                        paused = false;
                        if (currentFile != null) {
                            mediaPlayer.setOnCompletionListener(completionListener);

                            mediaPlayer.setOnPreparedListener(preparedListener);

                            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);

                            mediaPlayer.setOnErrorListener(errorListener);
                        }
                        // A downloaded file plays from its local path; the others stream from
                        // the URL.
                        if (currentFile.getPath() != null && new File(currentFile.getPath()).exists()) {
                            LogUtil.e("use local path " + currentFile.getPath());
                            mediaPlayer.setDataSource(currentFile.getPath());
                        } else {
                            mediaPlayer.setDataSource(currentFile.getUrl());
                            LogUtil.e("setDataSource  url:" + currentFile.getUrl());
                        }
                        // Preparation finishes asynchronously and the prepared listener starts
                        // playback, so nothing plays yet when this returns.
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e("play(mediaFile) " + e.getMessage(), e);
                    }
                }
            });
        }

    }

    public void setCallback(PlayServiceCallback callback) {
        this.callback = callback;
    }

    /**
     * Example: while a track plays, one call pauses it and sets paused and the next resumes it; if
     * nothing was started, it calls play(currentFile), which does nothing while currentFile is
     * null.
     */
    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else if (isPaused()) {
            resume();
        } else {
            play(currentFile);
        }

    }

    /**
     * Returns -1 with no changes when nothing is playing, which includes a player still preparing;
     * otherwise it pauses, stops the progress loop, gives up focus, reports onPaused and returns
     * 0.
     */
    public int pause() {
        if (!isPlaying()) {
            return -1;
        } else {
            mediaPlayer.pause();
            paused = true;
            handler.removeCallbacks(progressRunnable);
            // Abandon audio focus while paused
            audioManager.abandonAudioFocus(this);
            if (callback != null) {
                callback.onPaused();
            }
        }
        return 0;
    }

    /**
     * Returns -1 when already playing, otherwise restarts through startPlayback and returns 0; it
     * does not look at paused itself, togglePlayPause does that before calling it.
     */
    public int resume() {
        if (isPlaying()) {
            return -1;
        } else {
            startPlayback();
            if (callback != null) {
                callback.onResumed();
            }
        }
        return 0;
    }

    /**
     * Both navigation methods replay currentFile; this class keeps no list of tracks.
     */
    public void playNext() {
        play(currentFile);
    }

    public void playPrevious() {
        play(currentFile);
    }

    /**
     * False before a player exists, and while a track is paused, stopped or still preparing.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * paused is set only in pause() and cleared in startPlayback() and after each reset() in
     * play, so a player that was never started is not reported as paused.
     */
    public boolean isPaused() {
        return mediaPlayer != null && paused;
    }

    public MediaFile getCurrentFile() {
        return currentFile;
    }

    /**
     * onResumed is reported before onPlayerPrepared, so a client sees a fresh start the same way
     * as a resume; playback starts only after both callbacks return.
     */
    public void onMediaPrepared() {
        if (callback != null) {
            callback.onResumed();
            callback.onPlayerPrepared(mediaPlayer);
        }
        LogUtil.e("duration =" + mediaPlayer.getDuration());
        startPlayback();
    }

    public void onTrackCompleted() {
        playNext();
    }


    /**
     * Regaining focus falls to default and does nothing, so playback paused here stays paused
     * until resumed by a caller.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // Any loss of focus pauses playback
                if (isPlaying()) pause();
                break;

            default:
                break;
        }
    }

    /**
     * Hands same-process clients the service instance itself, so they call its methods directly.
     */
    public class LocalBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each bind; every one returns this same service.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before startPlayback or pause run, since both use it without a null check.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        initPlayer();
        LogUtil.e("init xinmei");
        AdAgent.init(this);
    }

    @Override
    public void onDestroy() {
        // Order matters: the progress loop stops reading the player, shutdownNow discards queued
        // loads and interrupts a running one, and only then is the player released.
        handler.removeCallbacks(progressRunnable);
        executor.shutdownNow();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or one without an action does nothing; START_NOT_STICKY means a killed
        // service is not recreated unless new intents arrive.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "music.ACTION_MEDIA_PLAY_PAUSE":
                    togglePlayPause();


                    break;
                case "music.ACTION_MEDIA_NEXT":
                    playNext();
                    break;
                case "music.ACTION_MEDIA_PREVIOUS":
                    playPrevious();
                    break;
                default:
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the callback stops events to the departing client; returning true makes the
        // system call onRebind rather than onBind when a client binds again.
        callback = null;
        return true;
    }
}
