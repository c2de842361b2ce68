/*
 * Test helper and smoke test that boots the app as the launcher would and returns the running
 * MainActivity. launch starts a fresh SearchBackend and points the JVM's HTTP proxy at it. It
 * registers service binders ahead of time, fixes the media player's timing, then runs the splash
 * activity and follows the intent that activity starts. idleUntil is how every test waits: it
 * advances the main Looper in steps and polls a condition. backend is static, so each launch
 * replaces the previous one and other tests read its port there.
 */
package com.app.music.downloader.musicdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.app.music.downloader.musicdownloader.activity.MainActivity;
import com.app.music.downloader.musicdownloader.activity.SplashActivtiy;
import com.app.music.downloader.musicdownloader.service.PlayService;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.mmp.music.dl.fr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.SearchBackend;

/**
 * Starts the app in Robolectric as a phone would: the launcher intent from the manifest, with the
 * search backends' stand-in behind the JVM's proxy setting. Run alone, it prints the search screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** The running stand-in of the search backends; its source switch can be changed. */
    public static SearchBackend backend;

    public static ActivityController<MainActivity> launch(int src) throws IOException {
        // Stops the previous launch's server so only one runs at a time.
        if (backend != null) {
            backend.stop();
        }
        backend = new SearchBackend(src);
        // start returns the port it listens on, which becomes the proxy port below.
        int port = backend.start();
        // The app's plain-HTTP requests in this JVM then reach the local server through the proxy
        // setting.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        // A phone starts each launch in a new process; here the downloader's connection to an
        // earlier launch's service is dropped instead.
        // What Android's bindService hands over and Robolectric does not.
        Application app = RuntimeEnvironment.getApplication();
        // Registered before any activity is built, so binds made during activity setup receive
        // these binders.
        handOverBinder(app, new Intent(app, PlayService.class), PlayService.class);
        handOverBinder(app, new Intent(app, FileDownloadService.SharedMainProcessService.class),
                FileDownloadService.SharedMainProcessService.class);
        handOverBinder(app, new Intent(app, FileDownloadService.SeparateProcessService.class),
                FileDownloadService.SeparateProcessService.class);
        // The device's player: every source lasts two seconds and prepares in 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume on the splash screen, as a real launch would.
        Robolectric.buildActivity(SplashActivtiy.class, launcher).setup();
        // Advances main-Looper time by one second so work the splash screen posted can run; the
        // next started intent is then taken as the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent main = shadowOf(app).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        // launch does not check this result, so it returns after ten seconds even if PlayService
        // never connects.
        idleUntil(() -> controller.get().getPlayService() != null);
        return controller;
    }

    /**
     * Builds and creates the real service, takes the binder from its onBind and registers it for
     * this intent, so bindService on the app delivers it.
     */
    private static void handOverBinder(Application app, Intent intent, Class<? extends android.app.Service> service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(service, intent).create().get().onBind(intent));
    }

    /**
     * Runs the main Looper, its clock 20 ms on a step, until the condition holds or ten seconds
     * pass; tells which.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        // 500 steps of 20 ms of Looper time make ten seconds. Each step also sleeps 20 ms of real
        // time so background threads such as downloads can make progress.
        for (int step = 0; step < 500; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports failure instead of waiting on.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Prints the search screen; with -Dsearch=words, types them in and prints the songs listed. */
    @Test
    public void start() throws IOException {
        // The backend.src system property picks the source switch, and 1 is used when it is unset.
        MainActivity activity = launch(Integer.getInteger("backend.src", 1)).get();
        SearchView search = activity.findViewById(R.id.search_view);
        System.out.println("Search screen: hint \"" + search.getQueryHint() + "\", search view "
                + (search.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", downloads button " + (activity.findViewById(R.id.iv_download).isShown() ? "shown" : "hidden")
                + ", about button " + (activity.findViewById(R.id.iv_about).isShown() ? "shown" : "hidden"));
        String query = System.getProperty("search");
        // Without -Dsearch the test only prints the screen state and asserts nothing.
        if (query != null) {
            RecyclerView list = Screens.search(activity, query);
            TextView retry = activity.findViewById(R.id.retry);
            System.out.println("Search \"" + query + "\": " + list.getAdapter().getItemCount() + " songs"
                    + (retry.isShown() ? ", \"" + retry.getText() + "\"" : ""));
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = Screens.row(list, i);
                System.out.println("  " + Screens.text(row, R.id.title) + " | " + Screens.text(row, R.id.author)
                        + " | " + Screens.text(row, R.id.time));
            }
        }
    }
}
