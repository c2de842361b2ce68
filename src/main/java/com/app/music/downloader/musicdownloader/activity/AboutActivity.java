/*
 * Shows the about screen. onCreate tints the status bar with the dark primary color, inflates the
 * layout and then sets up its toolbar with a title and a back arrow. Tapping the arrow runs the
 * normal back handling, so leaving the screen works as the system back key does.
 */
package com.app.music.downloader.musicdownloader.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ui.statusbar.StatusBarHelper;
import com.mmp.music.dl.fr.R;

public class AboutActivity extends AppCompatActivity {
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setColor(this, getResources().getColor(R.color.colorPrimaryDark));
        setContentView(R.layout.activity_about);
        // findViewById can only find the toolbar after setContentView has inflated the layout, so
        // these two steps must stay in this order.
        toolbar = findViewById(R.id.about_toolbar);
        toolbar.setTitle(R.string.title_about);
        toolbar.setNavigationIcon(R.mipmap.arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.onBackPressed();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
