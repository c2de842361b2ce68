/*
 * Shared base for the app's activities. onCreate creates a main-thread Handler, draws the status
 * bar transparent or translucent by API level, and sends the volume keys to the music stream. Each
 * setContentView overload shows the action bar's up arrow, and tapping it finishes the activity.
 * onStart calls the subclass hook setupOnStart each time the activity becomes visible.
 */
package com.app.music.downloader.musicdownloader.activity;

import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Created in onCreate, so it is null until super.onCreate has run; subclasses post delayed
     * work on it.
     */
    protected Handler handler;
    /**
     * Enable the home up button
     */
    private void enableHomeUp() {
        // Themes without an action bar return null here, and then the up arrow is skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Make the status bar transparent
     */
    private void applyImmersiveStatusBar() {
        // From Lollipop the layout reaches under the status bar, which is painted transparent;
        // KitKat has only the translucent flag; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Called from onStart after super.onStart, so it runs again each time the activity returns to
     * the foreground.
     */
    protected abstract void setupOnStart();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        applyImmersiveStatusBar();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // The up arrow has the framework id home; finishing the activity shows the previous
        // screen, and true marks the tap as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupOnStart();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        enableHomeUp();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        enableHomeUp();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        enableHomeUp();
    }
}
