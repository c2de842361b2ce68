/*
 * Callbacks for a row tap and a delete tap, each given the adapter position.
 */
package com.app.music.downloader.musicdownloader.widgit;

import android.view.View;

/**
 * Row taps and row deletes reported by ItemRemoveRecyclerView.
 */
public interface ItemClickListener {

    void onItemClick(View itemView, int position);

    void onItemDelete(int position);
}
