/*
 * Helpers the screen tests use to act on MainActivity as a user would and to read back what it
 * shows. Most waits key off the analytics hits logged under tag "GAv4". search counts success and
 * failure hits before submitting, then idles until one more arrives and loading is hidden, and row
 * waits until the list has a holder at the position. HeldSong serves a song that stalls halfway,
 * so a running download can be inspected.
 */
package com.app.music.downloader.musicdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.app.music.downloader.musicdownloader.activity.MainActivity;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.app.music.downloader.musicdownloader.greendao.manager.MediaFileDao;
import com.liulishuo.filedownloader.FileDownloader;
import com.mmp.music.dl.fr.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the screen tests do as a user would, and what they read back. */
final class Screens {
    private Screens() {
    }

    /** Analytics hits so far whose text holds the action (the stand-in logs each under "GAv4"). */
    static long hits(String action) {
        // The action must be a whole value, followed by "," or "}". For example, LJ_SEARCH would
        // not count a "=LJ_SEARCH_SUCCESS," entry.
        return ShadowLog.getLogsForTag("GAv4").stream().filter(l -> l.msg.contains("=" + action + ",")
                || l.msg.contains("=" + action + "}")).count();
    }

    /** Submits a query in the search view and waits until the search has been answered on screen. */
    static RecyclerView search(MainActivity activity, String query) {
        // Counting before submitting stops a hit from an earlier search from ending the wait.
        // Failures count too, since a failed search also ends with loading hidden.
        long before = hits("LJ_SEARCH_SUCCESS") + hits("LJ_SEARCH_FAILED");
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery(query, true);
        AppStart.idleUntil(() -> hits("LJ_SEARCH_SUCCESS") + hits("LJ_SEARCH_FAILED") > before
                && activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        return activity.findViewById(R.id.playlist_recyclerview);
    }

    /** The laid-out row at a position. */
    static View row(RecyclerView list, int position) {
        // A holder exists only once the list has laid out that position, which can take more
        // looper turns. If it never appears, the next line throws.
        AppStart.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Downloads the first song a query finds, from the given address if any; gives its stored row. */
    static MediaFile download(MainActivity activity, String query, String url) {
        View song = row(search(activity, query), 0);
        if (url != null) {
            ((MediaFile) song.getTag()).setUrl(url);
        }
        // The stored rows are read right after the click, so the row must be stored by the tap.
        // The last stored row is taken as the new one, and an empty store throws.
        song.findViewById(R.id.download).performClick();
        List<MediaFile> stored = MediaFileDao.getInstance().queryAll();
        return stored.get(stored.size() - 1);
    }

    static byte status(MediaFile file) {
        // The row's id, narrowed to int, is passed as the download id together with its path.
        return FileDownloader.getImpl().getStatus((int) file.getId(), file.getPath());
    }

    /** Opens the downloads screen with the folder button; gives its list. */
    static RecyclerView openDownloads(MainActivity activity) {
        activity.findViewById(R.id.iv_download).performClick();
        // The downloads screen is the fragment placed in activity_content; it only shows up after
        // idling, hence the wait.
        AppStart.idleUntil(() -> downloadScreen(activity) != null);
        return downloadScreen(activity).getView().findViewById(R.id.playlist_recyclerview);
    }

    static Fragment downloadScreen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_content);
    }

    static void touch(RecyclerView list, int action, float x, float y) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A finger's tap on a row of the list, x pixels from its left. */
    static void tap(RecyclerView list, View row, float x) {
        // y is the row's vertical middle, so a down and an up at the same spot land on that row at
        // the given x.
        touch(list, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, x, row.getTop() + row.getHeight() / 2f);
        AppStart.idleUntil(() -> true);
    }

    /** Taps a toolbar's navigation arrow. */
    static void navigateUp(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child is clicked, since the arrow is found by type and not by id.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppStart.idleUntil(() -> true);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The mipmap an image view shows. */
    static int icon(View view) {
        // The shadow reports the resource the drawable was created from, so tests can compare it
        // with R.mipmap ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * A song server whose answers stop halfway until released, so that a download stays active
     * while a test looks at it.
     */
    static final class HeldSong {
        /**
         * All requests share this latch, so one release frees every held answer.
         */
        private final CountDownLatch release = new CountDownLatch(1);
        final String url;

        HeldSong() throws IOException {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // Every answer declares 64000 bytes but sends only half before waiting, so the
                // download stays incomplete until release.
                byte[] song = new byte[64_000];
                exchange.sendResponseHeaders(200, song.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(song, 0, song.length / 2);
                    body.flush();
                    // The downloader's first, trial connection asks for one byte: it is not held.
                    if (!"bytes=0-0".equals(exchange.getRequestHeaders().getFirst("Range"))) {
                        // The wait ends after 20 seconds even without release, so a test that
                        // never releases does not block the thread for good.
                        release.await(20, TimeUnit.SECONDS);
                    }
                    body.write(song, song.length / 2, song.length / 2);
                } catch (IOException | InterruptedException e) {
                    // The downloader dropped the connection.
                }
            });
            // With no executor set, requests run on the server's own thread, and one held answer
            // would block every later request. The cached pool lets them run at once.
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            // The URL ends in .wav, so the save path takes that extension.
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/held.wav";
        }

        /** Lets the held answers finish. */
        void release() {
            release.countDown();
        }
    }
}
