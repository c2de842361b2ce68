/*
 * Splash screen that opens MainActivity once PlayService is up. If the service is already running,
 * MainActivity opens at once and the splash finishes; if not, the service is started, bound after
 * a one-second delay, and MainActivity opens when the connection arrives. onCreate also starts
 * MusicSearcher.fetchSource in both cases.
 */
package com.app.music.downloader.musicdownloader.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;

import com.app.music.downloader.musicdownloader.MusicSearcher;
import com.app.music.downloader.musicdownloader.callback.SourceCallback;
import com.app.music.downloader.musicdownloader.service.PlayService;
import com.app.music.downloader.musicdownloader.util.SystemUtils;
import com.mmp.music.dl.fr.R;

/**
 * This display a splash screen that bind to PlayService while waiting for initialization
 */
public class SplashActivtiy extends BaseActivity {

    /**
     * Stays null unless bindToPlayService ran; onDestroy checks it to decide whether to unbind.
     */
    private ServiceConnection serviceConnection;

    private void launch() {
        if (SystemUtils.isServiceRunning(this, PlayService.class)) {
            openMainActivity();
            finish();
        } else {
            startPlayService();

            // Uses the Handler from BaseActivity; the bind waits one second after startService.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindToPlayService();
                }
            }, 1000L);
        }
    }

    private void startPlayService() {
        Intent intent = new Intent();
        intent.setClass(this, PlayService.class);

        // A started service keeps running after the splash unbinds and finishes.
        startService(intent);
    }

    private void bindToPlayService() {
        serviceConnection = new PlayServiceConnection();
        Intent intent = new Intent();
        intent.setClass(this, PlayService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void openMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // Passes the extras of the launching intent on to MainActivity.
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    @Override
    protected void setupOnStart() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView install the
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activtiy_splash);

        launch();

        // Runs whichever launch path was taken, including when the splash finishes at once.
        MusicSearcher.fetchSource(this, new SourceCallback());
    }

    @Override
    protected void onDestroy() {
        // The bind made in bindToPlayService ends with this screen; the started service runs on.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    private class PlayServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlayService.LocalBinder binder = (PlayService.LocalBinder) service;
            binder.getService();

            // MainActivity is opened only once the service has answered, so the service exists
            // when MainActivity binds to it.
            openMainActivity();
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

}
