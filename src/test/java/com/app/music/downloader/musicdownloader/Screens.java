package com.app.music.downloader.musicdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import com.app.music.downloader.musicdownloader.activity.MainActivity;
import com.mmp.music.dl.fr.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the screen tests do as a user would, and what they read back. */
final class Screens {
    private Screens() {
    }

    /** Analytics hits so far whose text holds the action (the stand-in logs each under "GAv4"). */
    static long hits(String action) {
        return ShadowLog.getLogsForTag("GAv4").stream().filter(l -> l.msg.contains("=" + action + ",")
                || l.msg.contains("=" + action + "}")).count();
    }

    /** Submits a query in the search view and waits until the search has been answered on screen. */
    static RecyclerView search(MainActivity activity, String query) {
        long before = hits("LJ_SEARCH_SUCCESS") + hits("LJ_SEARCH_FAILED");
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery(query, true);
        AppStart.idleUntil(() -> hits("LJ_SEARCH_SUCCESS") + hits("LJ_SEARCH_FAILED") > before
                && activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        return activity.findViewById(R.id.playlist_recyclerview);
    }

    /** The laid-out row at a position. */
    static View row(RecyclerView list, int position) {
        AppStart.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The mipmap an image view shows. */
    static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * A song server whose answers stop halfway until released, so that a download stays active
     * while a test looks at it.
     */
    static final class HeldSong {
        private final CountDownLatch release = new CountDownLatch(1);
        final String url;

        HeldSong() throws IOException {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] song = new byte[64_000];
                exchange.sendResponseHeaders(200, song.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(song, 0, song.length / 2);
                    body.flush();
                    release.await(20, TimeUnit.SECONDS);
                    body.write(song, song.length / 2, song.length / 2);
                } catch (IOException | InterruptedException e) {
                    // The downloader dropped the connection.
                }
            });
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/held.wav";
        }

        /** Lets the held answers finish. */
        void release() {
            release.countDown();
        }
    }
}
