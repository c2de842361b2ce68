/*
 * RecyclerView adapter that shows MediaFile search results as rows with title, author and
 * duration, a play/pause button and a download button. Button clicks are forwarded to a
 * PlaybackListener, which also supplies the currently loaded file and whether it is playing; a row
 * whose URL matches that file shows the stop icon. The adapter tracks the holder that last started
 * playback so its icon can be reset when another row starts.
 */
package com.app.music.downloader.musicdownloader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.app.music.downloader.musicdownloader.util.LogUtil;
import com.mmp.music.dl.fr.R;

import java.util.ArrayList;
import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<MediaFile> items = new ArrayList<>();
    private Context context;
    private PlaybackListener listener;
    /**
     * Holds the holder whose button last started playback, so that row's icon can be reset to
     * play when another row starts. Kept per adapter, so it goes with the screen that shows it.
     */
    public RecyclerView.ViewHolder currentHolder;

    public MusicAdapter(Context context) {
        this.context = context;
    }

    public PlaybackListener getListener() {
        return listener;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty list is replaced by a new empty list; a non-empty list is kept as the same
     * object, so later changes to it by the caller show up here after the next notify.
     */
    public void setItems(List<MediaFile> items) {
        if (items != null && items.size() > 0) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when items are inserted or removed above it.
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // getListener() is dereferenced below without a null check, so a listener must be set
        // before any row binds.
        final MediaFile mediaFile = items.get(position);
        holder.itemView.setTag(mediaFile);
        ((MusicViewHolder) holder).title.setText(mediaFile.getTitle());
        ((MusicViewHolder) holder).author.setText(mediaFile.getAuthor());
        ((MusicViewHolder) holder).time.setText(mediaFile.getDuration());
        ((MusicViewHolder) holder).download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Uses the position captured when the row was bound.
                    listener.onDownload(items.get(position), position);
                }
            }
        });

        // Rows are matched to the loaded file by URL, so two results with the same URL both show
        // the stop icon.
        if (getListener().getCurrent() != null && getListener().getCurrent().getUrl().equals(mediaFile.getUrl())) {
           ((MusicViewHolder) holder).playPause.setImageResource(R.mipmap.stop);
        } else {
            ((MusicViewHolder) holder).playPause.setImageResource(R.mipmap.play);
        }

        ((MusicViewHolder) holder).playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    LogUtil.e("stop ");
                    ((MusicViewHolder) holder).playPause.setImageResource(R.mipmap.stop);

                    // Clicking the row that is already loaded toggles it: if playing, it pauses
                    // and shows play again; if paused, it calls togglePlayback and keeps the stop
                    // icon set above.
                    if (getListener().getCurrent() != null && getListener().getCurrent().getUrl().equals(mediaFile.getUrl())) {
                        if (getListener().isPlaying()) {
                            listener.pausePlayback();
                            ((MusicViewHolder) holder).playPause.setImageResource(R.mipmap.play);
                        } else {
                            listener.togglePlayback();
                        }

                    } else {
                        // Clicking a different row resets the previous holder's icon to play,
                        // records this holder and asks the listener to play the new file.
                        if (currentHolder != null && currentHolder instanceof MusicViewHolder) {
                            ((MusicViewHolder) currentHolder).playPause.setImageResource(R.mipmap.play);
                        }
                        currentHolder = holder;
                        listener.onPlay(items.get(position), position);
                    }
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.view_holder_music, viewGroup, false);
        return new MusicViewHolder(v);
    }

    class MusicViewHolder extends RecyclerView.ViewHolder {
        ImageView playPause;
        TextView title;
        TextView author;
        TextView time;
        ImageButton download;
        public MusicViewHolder(View itemView) {
            super(itemView);
            playPause  = itemView.findViewById(R.id.play_pause);
            title  = itemView.findViewById(R.id.title);
            author = itemView.findViewById(R.id.author);
            time = itemView.findViewById(R.id.time);
            download = itemView.findViewById(R.id.download);
        }
    }
}
