package com.app.music.downloader.musicdownloader.service;

import static org.junit.Assert.*;

import com.app.music.downloader.musicdownloader.AppStart;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {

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
