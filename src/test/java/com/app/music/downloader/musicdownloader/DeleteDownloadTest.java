/*
 * Downloads one song and opens the downloads list. Raw touch events through ItemRemoveRecyclerView
 * then slide the row open and tap its delete control. The test checks that the file, the database
 * row and the adapter item are all gone.
 */
package com.app.music.downloader.musicdownloader;

import static com.app.music.downloader.musicdownloader.Screens.download;
import static com.app.music.downloader.musicdownloader.Screens.openDownloads;
import static com.app.music.downloader.musicdownloader.Screens.row;
import static com.app.music.downloader.musicdownloader.Screens.tap;
import static com.app.music.downloader.musicdownloader.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.app.music.downloader.musicdownloader.activity.MainActivity;
import com.app.music.downloader.musicdownloader.greendao.manager.MediaFileDao;
import com.mmp.music.dl.fr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Sliding a download row reveals its delete control, which removes the download. */
@RunWith(RobolectricTestRunner.class)
public class DeleteDownloadTest {

    @Test
    public void slidingARowRevealsDeleteWhichRemovesTheDownload() throws Exception {
        MainActivity activity = AppStart.launch(1).get();
        File file = new File(download(activity, "slow river", null).getPath());
        assertTrue(AppStart.idleUntil(file::exists));
        RecyclerView rows = openDownloads(activity);
        View row = row(rows, 0);
        // The touch goes to the row's vertical middle so findChildViewUnder picks that row.
        float y = row.getTop() + row.getHeight() / 2f;
        int width = rows.getWidth();

        touch(rows, MotionEvent.ACTION_DOWN, width - 10, y);
        // Moves 50 px left with no vertical change, so once past the slop the gesture counts as
        // horizontal and becomes a slide.
        touch(rows, MotionEvent.ACTION_MOVE, width - 60, y);
        touch(rows, MotionEvent.ACTION_MOVE, width - 200, y);
        // The drag ends 190 px left of where it began, which the next assertion expects settle to
        // turn into a fully open row.
        touch(rows, MotionEvent.ACTION_UP, width - 200, y);
        View delete = row.findViewById(R.id.item_delete);
        assertEquals(delete.getWidth(), row.getScrollX());
        // Taps the middle of the revealed control, which fills the rightmost delete-width strip of
        // the list, so onTap reports onItemDelete.
        tap(rows, row, width - delete.getWidth() / 2f);

        assertFalse(file.exists());
        assertTrue(MediaFileDao.getInstance().queryAll().isEmpty());
        assertEquals(0, rows.getAdapter().getItemCount());
    }
}
