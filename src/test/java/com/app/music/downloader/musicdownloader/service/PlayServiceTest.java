/*
 * Tests PlayService on Robolectric's shadow MediaPlayer. Its media info provider gives each source
 * a length of 2000 ms and a preparation delay of 100 ms, or 1000 ms for the slow URL, so play only
 * reaches playing after the looper has been idled. listen installs a dynamic proxy as the service
 * callback: it records each callback's name in a thread-safe list and captures the MediaPlayer
 * passed to onPlayerPrepared. Tests drive the service through play, togglePlayPause, pause,
 * resume, media-button intents and audio focus changes, then check isPlaying and the recorded
 * calls.
 */
package com.app.music.downloader.musicdownloader.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.app.music.downloader.musicdownloader.AppStart;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {

    @Test
    public void mediaActionsFocusLossAndCompletionDriveThePlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        // create() runs only onCreate; the media actions arrive later through startCommand.
        ServiceController<PlayService> controller = Robolectric.buildService(PlayService.class).create();
        PlayService service = controller.get();
        List<String> calls = listen(service, new AtomicReference<>());
        MediaFile file = song("http://h.test/song.mp3");
        service.play(file);
        assertTrue(AppStart.idleUntil(service::isPlaying));

        // Play/pause toggles without preparing again, so the state flips with no wait.
        controller.withIntent(new Intent("music.ACTION_MEDIA_PLAY_PAUSE")).startCommand(0, 1);
        assertFalse(service.isPlaying());
        controller.withIntent(new Intent("music.ACTION_MEDIA_PLAY_PAUSE")).startCommand(0, 2);
        assertTrue(service.isPlaying());
        controller.withIntent(new Intent("music.ACTION_MEDIA_NEXT")).startCommand(0, 3);
        // The wait also counts onFileChanged calls, so it passes only after next has really loaded
        // a track again.
        assertTrue(AppStart.idleUntil(() -> Collections.frequency(calls, "onFileChanged") == 2 && service.isPlaying()));
        controller.withIntent(new Intent("music.ACTION_MEDIA_PREVIOUS")).startCommand(0, 4);
        assertTrue(AppStart.idleUntil(() -> Collections.frequency(calls, "onFileChanged") == 3 && service.isPlaying()));

        // A transient focus loss pauses. The resume after it loads the file again, and it is still
        // the same MediaFile instance.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        service.resume();
        assertTrue(AppStart.idleUntil(() -> Collections.frequency(calls, "onFileChanged") == 4 && service.isPlaying()));
        assertSame(file, service.getCurrentFile());
    }

    @Test
    public void pauseResumeAndToggleFollowThePlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        PlayService service = Robolectric.buildService(PlayService.class).create().get();
        // pause returns -1 when nothing is playing.
        assertEquals(-1, service.pause());

        service.play(song("http://h.test/song.mp3"));
        assertTrue(AppStart.idleUntil(service::isPlaying));
        // resume returns -1 while a track is already playing.
        assertEquals(-1, service.resume());

        service.togglePlayPause();
        assertFalse(service.isPlaying());
        assertTrue(service.isPaused());
        // pause also returns -1 once paused. After the toggle back, pause returns 0 when it
        // actually pauses, and resume returns 0 when it actually resumes.
        assertEquals(-1, service.pause());

        service.togglePlayPause();
        assertTrue(service.isPlaying());
        assertFalse(service.isPaused());
        assertEquals(0, service.pause());
        assertEquals(0, service.resume());
        assertTrue(service.isPlaying());
    }

    /** Records the name of each callback; the player comes with onPlayerPrepared. */
    private static List<String> listen(PlayService service, AtomicReference<MediaPlayer> player) {
        // Copy-on-write because callbacks may come from other threads while the test reads the
        // list.
        List<String> calls = new CopyOnWriteArrayList<>();
        // One handler answers every callback method: it records the method's name and returns
        // null.
        service.setCallback((PlayServiceCallback) Proxy.newProxyInstance(PlayServiceTest.class.getClassLoader(),
                new Class<?>[]{PlayServiceCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("onPlayerPrepared")) {
                        player.set((MediaPlayer) args[0]);
                    }
                    return null;
                }));
        return calls;
    }

    private static MediaFile song(String url) {
        MediaFile file = new MediaFile();
        file.setUrl(url);
        return file;
    }

    @Test
    public void aReplayedTrackKeepsOneProgressLoopAndDestroyReleasesThePlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        ServiceController<PlayService> controller = Robolectric.buildService(PlayService.class).create();
        PlayService service = controller.get();
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        List<String> calls = listen(service, player);
        service.play(song("http://h.test/song.mp3"));
        assertTrue(AppStart.idleUntil(() -> Collections.frequency(calls, "onFileChanged") == 2 && service.isPlaying()));

        calls.clear();
        // The test allows at most 11 onProgress calls in one second of looper time. A second
        // progress loop left running by the replay would push the count above that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calls.toString(), Collections.frequency(calls, "onProgress") <= 11);

        controller.destroy();
        calls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After destroy the player is released, in the END state, and a further second passes with
        // no callbacks, so the progress loop has stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.get()).getState());
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void aToggleWhileATrackPreparesLoadsItAndAFailedStreamIsNotReloaded() throws Exception {
        String slow = "http://h.test/slow.mp3";
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(2000, source.equals(DataSource.toDataSource(slow)) ? 1000 : 100));
        PlayService service = Robolectric.buildService(PlayService.class).create().get();
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        List<String> calls = listen(service, player);
        service.play(song("http://h.test/song.mp3"));
        assertTrue(AppStart.idleUntil(service::isPlaying));
        // As on a device: a call in the wrong state puts the player in its error state.
        shadowOf(player.get()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Pauses the first song before the slow one is played.
        service.togglePlayPause();

        service.play(song(slow));
        assertTrue(AppStart.idleUntil(() -> shadowOf(player.get()).getState() == ShadowMediaPlayer.State.PREPARING));
        // A toggle during preparation must leave the player out of ERROR under EMULATE, and the
        // slow track still starts once prepared.
        service.togglePlayPause();
        assertNotEquals(ShadowMediaPlayer.State.ERROR, shadowOf(player.get()).getState());
        assertTrue(AppStart.idleUntil(service::isPlaying));
        assertEquals(slow, service.getCurrentFile().getUrl());

        calls.clear();
        // After a server-died error the sleep and idle give any reload time to happen. The checks
        // then confirm playback stopped and no onFileChanged followed.
        shadowOf(player.get()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        Thread.sleep(300);
        AppStart.idleUntil(() -> true);
        assertFalse(service.isPlaying());
        assertFalse(calls.toString(), calls.contains("onFileChanged"));
    }
}
