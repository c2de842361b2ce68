/*
 * Opens the downloads screen twice. With nothing stored, it shows the no-data message under a
 * titled toolbar, and its up arrow removes it. With one completed download, the row shows the
 * song's title, author and duration, and Back then removes the screen without finishing the
 * activity.
 */
package com.app.music.downloader.musicdownloader;

import static com.app.music.downloader.musicdownloader.Screens.download;
import static com.app.music.downloader.musicdownloader.Screens.downloadScreen;
import static com.app.music.downloader.musicdownloader.Screens.openDownloads;
import static com.app.music.downloader.musicdownloader.Screens.row;
import static com.app.music.downloader.musicdownloader.Screens.status;
import static com.app.music.downloader.musicdownloader.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.app.music.downloader.musicdownloader.activity.MainActivity;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.mmp.music.dl.fr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The downloads screen lists what is stored, and its arrow and Back return to search. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {

    @Test
    public void downloadsScreenListsStoredSongsAndReturns() throws Exception {
        MainActivity activity = AppStart.launch(1).get();
        openDownloads(activity);
        View screen = downloadScreen(activity).getView();
        TextView retry = screen.findViewById(R.id.retry);
        assertTrue(retry.isShown());
        assertEquals(activity.getString(R.string.text_load_retry_no_data), retry.getText().toString());
        Toolbar toolbar = screen.findViewById(R.id.download_toolbar);
        assertEquals(activity.getString(R.string.title_download), toolbar.getTitle().toString());
        // The up arrow must close the screen, so downloadScreen then finds none.
        Screens.navigateUp(toolbar);
        assertNull(downloadScreen(activity));

        MediaFile stored = download(activity, "copper", null);
        assertTrue(AppStart.idleUntil(() -> status(stored) == FileDownloadStatus.completed));
        View row = row(openDownloads(activity), 0);
        assertEquals("Copper Skyline", text(row, R.id.task_name_tv));
        assertEquals("The Tin Lanterns", text(row, R.id.task_status_tv));
        assertEquals("04:05", text(row, R.id.task_duration));
        assertTrue(row.findViewById(R.id.task_duration).isShown());

        activity.onBackPressed();
        // The condition is true at once, so this runs a single 20 ms Looper step that lets the
        // back press take effect.
        AppStart.idleUntil(() -> true);
        assertNull(downloadScreen(activity));
        // Back on the downloads screen removes only that screen; the activity stays open.
        assertFalse(activity.isFinishing());
    }
}
