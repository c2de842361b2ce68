/*
 * Drives the main search activity end to end. Each test starts the app through AppStart, acts
 * through the Screens helpers as a user would, and checks the views, the bound PlayService, the
 * stored MediaFile rows and the toasts. Searches, playback and downloads finish after the call
 * that starts them, so each check that follows one waits through AppStart.idleUntil or a Screens
 * helper instead of asserting at once. The tests that read page results launch with 1 and the JSON
 * one with 2, the same src values MusicSearcherTest serves for those two backends.
 */
package com.app.music.downloader.musicdownloader;

import static com.app.music.downloader.musicdownloader.Screens.icon;
import static com.app.music.downloader.musicdownloader.Screens.row;
import static com.app.music.downloader.musicdownloader.Screens.search;
import static com.app.music.downloader.musicdownloader.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.app.music.downloader.musicdownloader.activity.AboutActivity;
import com.app.music.downloader.musicdownloader.activity.MainActivity;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.app.music.downloader.musicdownloader.greendao.manager.MediaFileDao;
import com.app.music.downloader.musicdownloader.service.PlayService;
import com.app.music.downloader.musicdownloader.util.ThreadManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.liulishuo.filedownloader.FileDownloadMonitor;
import com.mmp.music.dl.fr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** What the search screen does, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startBindsThePlayerAndShowsTheSearchView() throws Exception {
        MainActivity activity = AppStart.launch(1).get();

        // The player is checked right after launch with no wait, so the service must already be
        // bound when launch returns.
        assertTrue(activity.getPlayService() instanceof PlayService);
        assertTrue(activity.findViewById(R.id.search_view).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void pageSearchListsSongsAndShowsRetryWhenNothingComes() throws Exception {
        MainActivity activity = AppStart.launch(1).get();

        RecyclerView list = search(activity, "rain");
        // This test expects two songs for "rain", and the duration shown as zero-padded minutes
        // and seconds such as "03:12".
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Morning Rain", text(first, R.id.title));
        assertEquals("Lena Voss", text(first, R.id.author));
        assertEquals("03:12", text(first, R.id.time));

        TextView retry = activity.findViewById(R.id.retry);
        // A search that finds nothing empties the list and shows the retry text with the no-data
        // message instead.
        search(activity, "no such song");
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(retry.isShown());
        assertEquals(activity.getString(R.string.text_load_retry_no_data), retry.getText().toString());

        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("", true);
        // The empty query is submitted directly rather than through Screens.search, which only
        // returns after a new success or failure hit. The back handler runs its posts in order, so
        // once this marker has opened the latch, whatever the query queued there ahead of it has
        // already run.
        CountDownLatch searchesStarted = new CountDownLatch(1);
        ThreadManager.getBackHandler().post(searchesStarted::countDown);
        searchesStarted.await();
        // The condition already holds, so this call is used only for its idling, which lets
        // results reach the screen.
        AppStart.idleUntil(() -> true);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        // After the empty query the loading indicator is hidden and the retry text is still shown.
        assertTrue(retry.isShown());

        // A successful search comes first, so the empty list and retry checked below come from the
        // failure and not from the earlier no-data state.
        search(activity, "rain");
        // With the backend stopped, the next search fails. A failed search also empties the list
        // and shows retry.
        AppStart.backend.stop();
        search(activity, "rain");
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(retry.isShown());
    }

    @Test
    public void jsonSearchListsSongsWithoutTheirZips() throws Exception {
        MainActivity activity = AppStart.launch(2).get();

        RecyclerView list = search(activity, "tin lanterns");
        assertEquals(2, list.getAdapter().getItemCount());
        View second = row(list, 1);
        assertEquals("Neon Harbour", text(second, R.id.title));
        assertEquals("The Tin Lanterns", text(second, R.id.author));
        assertEquals("05:21", text(second, R.id.time));
        // The JSON backend drops zip files, as MusicSearcherTest shows; here a kept .wav URL must
        // reach the MediaFile held in the row's tag.
        assertTrue(((MediaFile) second.getTag()).getUrl().endsWith(".wav"));
    }

    @Test
    public void playTapsStreamPauseResumeAndSwitchSongs() throws Exception {
        MainActivity activity = AppStart.launch(1).get();
        PlayService player = activity.getPlayService();
        RecyclerView list = search(activity, "rain");
        ImageView first = row(list, 0).findViewById(R.id.play_pause);
        ImageView second = row(list, 1).findViewById(R.id.play_pause);

        // Playing starts only after the stream prepares, hence the wait. The tapped row's icon
        // then turns to stop.
        first.performClick();
        assertTrue(AppStart.idleUntil(player::isPlaying));
        assertEquals("Morning Rain", player.getCurrentFile().getTitle());
        assertEquals(R.mipmap.stop, icon(first));

        // A second tap on the same row pauses at once, with no wait, and its icon goes back to
        // play.
        first.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.mipmap.play, icon(first));

        // A third tap resumes, which again needs a wait.
        first.performClick();
        assertTrue(AppStart.idleUntil(player::isPlaying));
        assertEquals(R.mipmap.stop, icon(first));

        // Tapping another row switches songs. The new row shows stop and the old one goes back to
        // play, so only one of these rows shows stop.
        second.performClick();
        assertTrue(AppStart.idleUntil(() -> player.isPlaying()
                && "Rain on Glass".equals(player.getCurrentFile().getTitle())));
        assertEquals(R.mipmap.play, icon(first));
        assertEquals(R.mipmap.stop, icon(second));
    }

    @Test
    public void downloadStoresAndSavesTheSongWhileTheFolderAnimates() throws Exception {
        // The controller is kept so the activity can be destroyed at the end and the monitor check
        // can run.
        ActivityController<MainActivity> controller = AppStart.launch(1);
        MainActivity activity = controller.get();
        RecyclerView list = search(activity, "paper kites");
        View song = row(list, 0);
        // HeldSong sends half of its 64000 bytes and then holds the connection, so the download
        // stays active long enough to see the folder icon animate.
        Screens.HeldSong held = new Screens.HeldSong();
        ((MediaFile) song.getTag()).setUrl(held.url);

        song.findViewById(R.id.download).performClick();
        assertEquals("downloading ...", ShadowToast.getTextOfLatestToast());
        ImageView folder = activity.findViewById(R.id.iv_download);
        // While a download runs, the folder icon shows an animated GIF.
        assertTrue(AppStart.idleUntil(() -> folder.getDrawable() instanceof GifDrawable));

        // The stored rows are read right after release with no wait, so the row must already have
        // been stored by the tap itself.
        held.release();
        List<MediaFile> stored = MediaFileDao.getInstance().queryAll();
        assertEquals(1, stored.size());
        File file = new File(stored.get(0).getPath());
        // The file goes into the public Music directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), file.getParentFile());
        // The download is done when the file holds all 64000 bytes and the folder icon is no
        // longer the GIF.
        assertTrue(AppStart.idleUntil(() -> file.length() == 64_000
                && !(folder.getDrawable() instanceof GifDrawable)));

        View radio = row(search(activity, "radio"), 0);
        // A song found by "radio" is refused with a toast and nothing new is stored, so the count
        // stays at 1.
        radio.findViewById(R.id.download).performClick();
        assertEquals("Real time radio music is not support download", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MediaFileDao.getInstance().queryAll().size());

        // The activity registers itself as the download monitor. Destroying it clears that, so no
        // destroyed activity stays registered.
        assertSame(activity, FileDownloadMonitor.getMonitor());
        controller.destroy();
        assertNull(FileDownloadMonitor.getMonitor());
    }

    @Test
    public void aboutOpensWithTitleAndItsArrowReturns() throws Exception {
        MainActivity activity = AppStart.launch(1).get();

        activity.findViewById(R.id.iv_about).performClick();
        // Robolectric records the started intent instead of opening the screen, so the test builds
        // AboutActivity from that intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        Toolbar toolbar = about.findViewById(R.id.about_toolbar);
        assertEquals(about.getString(R.string.title_about), toolbar.getTitle().toString());

        Screens.navigateUp(toolbar);
        assertTrue(about.isFinishing());
    }

    @Test
    public void backOnTheSearchScreenMovesTheTaskBack() throws Exception {
        MainActivity activity = AppStart.launch(1).get();

        // Back sends the task to the background instead of finishing, so the activity stays alive.
        activity.onBackPressed();

        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
