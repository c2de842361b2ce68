package com.app.music.downloader.musicdownloader.service;

import static org.junit.Assert.*;

import android.content.Intent;
import android.media.AudioManager;

import com.app.music.downloader.musicdownloader.AppStart;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {

    @Test
    public void mediaActionsFocusLossAndCompletionDriveThePlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        ServiceController<PlayService> controller = Robolectric.buildService(PlayService.class).create();
        PlayService service = controller.get();
        AtomicInteger loads = new AtomicInteger();
        service.setCallback((PlayServiceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlayServiceCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onFileChanged")) {
                        loads.incrementAndGet();
                    }
                    return null;
                }));
        MediaFile file = new MediaFile();
        file.setUrl("http://h.test/song.mp3");
        service.play2(file);
        assertTrue(AppStart.idleUntil(service::isPlaying));

        controller.withIntent(new Intent("music.ACTION_MEDIA_PLAY_PAUSE")).startCommand(0, 1);
        assertFalse(service.isPlaying());
        controller.withIntent(new Intent("music.ACTION_MEDIA_PLAY_PAUSE")).startCommand(0, 2);
        assertTrue(service.isPlaying());
        controller.withIntent(new Intent("music.ACTION_MEDIA_NEXT")).startCommand(0, 3);
        assertTrue(AppStart.idleUntil(() -> loads.get() == 2 && service.isPlaying()));
        controller.withIntent(new Intent("music.ACTION_MEDIA_PREVIOUS")).startCommand(0, 4);
        assertTrue(AppStart.idleUntil(() -> loads.get() == 3 && service.isPlaying()));

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        service.resume();
        assertTrue(AppStart.idleUntil(() -> loads.get() == 4 && service.isPlaying()));
        assertSame(file, service.getCurrentFile());
    }

    @Test
    public void pauseResumeAndToggleFollowThePlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        PlayService service = Robolectric.buildService(PlayService.class).create().get();
        assertEquals(-1, service.pause());

        MediaFile file = new MediaFile();
        file.setUrl("http://h.test/song.mp3");
        service.play2(file);
        assertTrue(AppStart.idleUntil(service::isPlaying));
        assertEquals(-1, service.resume());

        service.togglePlayPause();
        assertFalse(service.isPlaying());
        assertTrue(service.isPaused());
        assertEquals(-1, service.pause());

        service.togglePlayPause();
        assertTrue(service.isPlaying());
        assertFalse(service.isPaused());
        assertEquals(0, service.pause());
        assertEquals(0, service.resume());
        assertTrue(service.isPlaying());
    }
}
