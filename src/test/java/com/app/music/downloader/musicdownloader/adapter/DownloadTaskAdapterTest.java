/*
 * Checks how a download row's view holder shows each download state without any RecyclerView. The
 * holder is created straight from the adapter with a bare parent, then its show and completion
 * methods are called. The test reads back the percent text, both icons, and whether the duration
 * or the progress is the visible one.
 */
package com.app.music.downloader.musicdownloader.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.mmp.music.dl.fr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskAdapterTest {
    private DownloadTaskAdapter.TaskViewHolder holder;

    @Before
    public void createHolder() {
        // The plain FrameLayout serves only as the parent to inflate against; 0 is the view type.
        holder = new DownloadTaskAdapter().createTaskViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
    }

    private View view(int id) {
        return holder.itemView.findViewById(id);
    }

    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Percent text, both icons, and either the duration or the percent and bar shown. */
    private void assertRow(String percent, int actionIcon, int buttonIcon, boolean durationShown) {
        assertEquals(percent, ((TextView) view(R.id.task_percent)).getText().toString());
        assertEquals(actionIcon, icon(R.id.download_action_mage));
        assertEquals(buttonIcon, icon(R.id.task_action_btn));
        int progress = durationShown ? View.GONE : View.VISIBLE;
        assertEquals(durationShown ? View.VISIBLE : View.GONE, view(R.id.task_duration).getVisibility());
        assertEquals(progress, view(R.id.task_percent).getVisibility());
        assertEquals(progress, view(R.id.task_pb).getVisibility());
    }

    @Test
    public void notDownloadedRowShowsTruncatedPercentAndStatusIcon() {
        // 999 of 1000 is 99.9 percent and shows as 99%, so the percent is truncated, not rounded.
        holder.showNotDownloaded(FileDownloadStatus.paused, 999, 1000);
        assertRow("99%", R.mipmap.play_not_download, R.mipmap.play_grey, false);
        // An error status swaps the action icon for the error icon; the play button stays grey.
        holder.showNotDownloaded(FileDownloadStatus.error, 0, 1000);
        assertRow("0%", R.mipmap.download_error, R.mipmap.play_grey, false);
        // A total of 0 shows 0% instead of dividing by zero, and an unknown status uses the
        // not-downloaded icon.
        holder.showNotDownloaded(FileDownloadStatus.INVALID_STATUS, 500, 0);
        assertRow("0%", R.mipmap.play_not_download, R.mipmap.play_grey, false);
    }

    @Test
    public void downloadingRowShowsPauseThenCompletedRowShowsPlay() {
        holder.showDownloading(FileDownloadStatus.progress, 999, 1000);
        assertRow("99%", R.mipmap.download_pause, R.mipmap.play_grey, false);
        // Completion keeps the last percent text but hides it along with the bar, shows the
        // duration, and turns the play button from grey to play.
        holder.setCompleted();
        assertRow("99%", R.mipmap.download_done, R.mipmap.play, true);
    }
}
