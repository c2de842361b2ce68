/*
 * Sets up three downloads in different states at once. One is held mid-transfer by
 * Screens.HeldSong, one points at a URL that ends in error, and one completes. The test then
 * checks what a tap does on each row: pause then resume for the active one, one counted retry for
 * the failed one, and play, stop, play through PlayService for the finished one.
 */
package com.app.music.downloader.musicdownloader;

import static com.app.music.downloader.musicdownloader.Screens.download;
import static com.app.music.downloader.musicdownloader.Screens.hits;
import static com.app.music.downloader.musicdownloader.Screens.icon;
import static com.app.music.downloader.musicdownloader.Screens.openDownloads;
import static com.app.music.downloader.musicdownloader.Screens.row;
import static com.app.music.downloader.musicdownloader.Screens.status;
import static com.app.music.downloader.musicdownloader.Screens.tap;
import static com.app.music.downloader.musicdownloader.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.app.music.downloader.musicdownloader.activity.MainActivity;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.app.music.downloader.musicdownloader.service.PlayService;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.mmp.music.dl.fr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on a download row pauses, restarts or plays it, by its state. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRowTapsTest {

    @Test
    public void rowTapsPauseRestartAndPlayDownloads() throws Exception {
        MainActivity activity = AppStart.launch(1).get();
        Screens.HeldSong held = new Screens.HeldSong();
        MediaFile active = download(activity, "morning", held.url);
        MediaFile failed = download(activity, "neon", "http://127.0.0.1:" + AppStart.backend.port() + "/songs/99.wav");
        MediaFile done = download(activity, "paper", null);
        // Waits for all three states together so every row is drawn with its final state.
        assertTrue(AppStart.idleUntil(() -> status(active) == FileDownloadStatus.progress
                && status(failed) == FileDownloadStatus.error && status(done) == FileDownloadStatus.completed));
        RecyclerView rows = openDownloads(activity);
        // Rows follow download order, which matches the seq order used by queryAll.
        View activeRow = row(rows, 0);
        View doneRow = row(rows, 2);
        assertTrue(text(activeRow, R.id.task_percent).endsWith("%"));

        // An x of 100 is near the row's left edge, away from the delete control, so the tap is a
        // row click.
        tap(rows, activeRow, 100);
        assertTrue(AppStart.idleUntil(() -> status(active) == FileDownloadStatus.paused));
        assertEquals(R.mipmap.play_not_download, icon(activeRow.findViewById(R.id.download_action_mage)));
        tap(rows, activeRow, 100);
        // Only checks that the task left the paused state, not that it finished.
        assertTrue(AppStart.idleUntil(() -> status(active) != FileDownloadStatus.paused));
        // Releases the held song only after pause and restart have both been checked.
        held.release();

        tap(rows, row(rows, 1), 100);
        // One tap on the failed row must count exactly one retry.
        assertEquals(1, hits("LJ_SONGDOWNLOAD_RETRY"));

        PlayService player = activity.getPlayService();
        tap(rows, doneRow, 100);
        assertTrue(AppStart.idleUntil(player::isPlaying));
        assertEquals(done.getPath(), player.getCurrentFile().getPath());
        assertEquals(R.mipmap.stop, icon(doneRow.findViewById(R.id.task_action_btn)));
        // A second tap stops playback at once, so no idle is needed before checking isPlaying.
        tap(rows, doneRow, 100);
        assertFalse(player.isPlaying());
        assertEquals(R.mipmap.play, icon(doneRow.findViewById(R.id.task_action_btn)));
        tap(rows, doneRow, 100);
        assertTrue(AppStart.idleUntil(player::isPlaying));
    }
}
