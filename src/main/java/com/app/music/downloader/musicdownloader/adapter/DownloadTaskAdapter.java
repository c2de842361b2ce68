/*
 * Lists songs in a RecyclerView, each one downloading, partly downloaded or finished, and turns
 * row taps into download or playback actions. bindHolder fills each row from its MediaFile,
 * registers the holder with DownloadManager, and picks a downloading, not-downloaded or completed
 * look from the task status and the files on disk. The shared downloadListener receives
 * FileDownloader events and redraws the holder stored as the task's tag, but only while that
 * holder still shows the same task id. onItemClick pauses a running download, restarts a stopped
 * one, or hands a finished song to the PlaybackListener, while playingHolder tracks which row
 * shows the stop icon. Status reads and tap handling need the downloader service connected;
 * without it, rows get a disabled action image and taps only log.
 */
package com.app.music.downloader.musicdownloader.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.music.downloader.musicdownloader.MusicApplication;
import com.app.music.downloader.musicdownloader.analytics.AnalyticsManager;
import com.app.music.downloader.musicdownloader.download.DownloadManager;
import com.app.music.downloader.musicdownloader.greendao.entity.MediaFile;
import com.app.music.downloader.musicdownloader.greendao.manager.MediaFileDao;
import com.app.music.downloader.musicdownloader.util.LogUtil;
import com.app.music.downloader.musicdownloader.widgit.ItemClickListener;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.mmp.music.dl.fr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadTaskAdapter extends RecyclerView.Adapter
        implements ItemClickListener {

    /**
     * Rows in display order. The positions passed to bindHolder, onItemClick and onItemDelete
     * index into this list. It grows only through addTasks and shrinks only through onItemDelete.
     */
    private List<MediaFile> mediaFiles = new ArrayList<>();
    /**
     * Holds the row whose button last switched to stop, so that row can be reset to the play icon
     * when another song starts. Kept per adapter, so it goes with the screen that shows it.
     */
    public RecyclerView.ViewHolder playingHolder;
    /**
     * Receives play, pause and toggle requests for finished songs and reports the current song.
     * While it is null, taps on finished rows change nothing, not even the icon.
     */
    private PlaybackListener actionListener;
    /**
     * One listener object shared by the tasks bound here. bindHolder attaches it only to tasks
     * that have no listener yet, so each callback must find its row through the task tag rather
     * than a captured holder.
     */
    private FileDownloadListener downloadListener = new FileDownloadSampleListener() {

        // Returns the holder tagged on the task, or null when that holder has since been rebound
        // to another task id. This keeps a recycled row from being painted with another download's
        // progress. A task with no tag also yields null.
        private TaskViewHolder checkCurrentHolder(final BaseDownloadTask task) {
            final TaskViewHolder tag = (TaskViewHolder) task.getTag();
            if (tag != null && tag.taskId != task.getId()) {
                return null;
            }

            return tag;
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.pending(task, soFarBytes, totalBytes);
            final TaskViewHolder tag = checkCurrentHolder(task);
            if (tag == null) {
                return;
            }

            // Pending and connected events draw the row as downloading, using whatever byte counts
            // the event carries, which may still be zero.
            tag.showDownloading(FileDownloadStatus.pending, soFarBytes,
                    totalBytes);
            LogUtil.e("pending");
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue,
                                 int soFarBytes, int totalBytes) {
            super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            final TaskViewHolder tag = checkCurrentHolder(task);
            if (tag == null) {
                return;
            }

            tag.showDownloading(FileDownloadStatus.connected, soFarBytes,
                    totalBytes);
            LogUtil.e("connected");
        }


        @Override
        protected void started(BaseDownloadTask task) {
            super.started(task);
            // Only the holder check is made here; the row keeps the look set by pending or
            // connected.
            final TaskViewHolder tag = checkCurrentHolder(task);
            if (tag == null) {
                return;
            }

            LogUtil.e("started");
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.progress(task, soFarBytes, totalBytes);
            final TaskViewHolder tag = checkCurrentHolder(task);
            if (tag == null) {
                return;
            }

            // Each progress event redraws the bar and percent from the new counts, for example 300
            // of 1200 bytes gives 25%.
            tag.showDownloading(FileDownloadStatus.progress, soFarBytes,
                    totalBytes);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            super.error(task, e);
            e.printStackTrace();
            // The exception's class name is the reported reason. Any name containing "Null" is
            // reported as "403 Forbidden" instead.
            String error = e.getClass().getName();
            if (!TextUtils.isEmpty(error) && error.contains("Null")) {
                error = "403 Forbidden";
            }
            // Analytics is sent before the holder check, so a failure is counted even when no row
            // currently shows the task.
            AnalyticsManager.getInstance().trackSongDownloadFailed(error);
            final TaskViewHolder tag = checkCurrentHolder(task);
            if (tag == null) {
                return;
            }
            // This callback carries no byte counts, so the task's own long counts are used and the
            // bar shows how far the download got before failing.
            tag.showNotDownloaded(FileDownloadStatus.error, task.getLargeFileSoFarBytes(),
                    task.getLargeFileTotalBytes());
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.paused(task, soFarBytes, totalBytes);
            final TaskViewHolder tag = checkCurrentHolder(task);
            if (tag == null) {
                return;
            }
            // A paused row keeps its partial percentage and switches to the pause-style progress
            // drawable.
            tag.showNotDownloaded(FileDownloadStatus.paused, soFarBytes,
                    totalBytes);
            LogUtil.e("paused");

        }

        @Override
        protected void completed(BaseDownloadTask task) {
            super.completed(task);
            final TaskViewHolder tag = checkCurrentHolder(task);
            if (tag == null) {
                return;
            }

            // Switches the row to its finished look, which makes it playable through onItemClick.
            tag.setCompleted();
        }
    };

    public PlaybackListener getActionListener() {
        return actionListener;
    }

    /**
     * Inflates the row with attachToRoot false, because RecyclerView adds the view to the parent
     * itself.
     */
    public TaskViewHolder createTaskViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tasks_manager, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onItemDelete(int position) {
        // Order is the download (stopped, its data and temp file cleared), file on disk, database
        // record, list entry, then notify. The position must be valid or get() throws before
        // anything is deleted.
        MediaFile file = mediaFiles.get(position);
        // The record id cast to int is the same task id bindHolder gives the holder, so the
        // download that gets cleared is the one shown in this row.
        FileDownloader.getImpl().clear((int) file.getId(), file.getPath());
        File deleteFile = new File(file.getPath());
        deleteFile.delete();
        MediaFileDao.getInstance().delete(file);
        mediaFiles.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one have each moved up one position. Marking every remaining row
        // as changed makes them rebind, and bindHolder then stores the new position in each
        // holder.
        notifyItemRangeChanged(0, mediaFiles.size());
    }

    /**
     * The list is read before anything else, so adapterPosition must be a valid index. The holder
     * comes from the clicked view's tag, which bindHolder sets on itemLayout. A view with no tag,
     * or a holder whose task id has no task, ends the tap.
     */
    @Override
    public void onItemClick(View itemView, int adapterPosition) {
        MediaFile mediaFile = mediaFiles.get(adapterPosition);
        if(itemView.getTag() == null){
            return;
        }
        TaskViewHolder holder = (TaskViewHolder)itemView.getTag();
        boolean serviceConnected = DownloadManager.getInstance().isServiceConnected();
        if(serviceConnected){
            final BaseDownloadTask task = DownloadManager.getInstance().getTask(holder.taskId);
            if(task == null){
                return;
            }
            byte status = task.getStatus();
            if(status == FileDownloadStatus.connected){
                LogUtil.e("base download connected");
            }
            if(status == FileDownloadStatus.pending){
                LogUtil.e("base download pending");
            }
            if(status == FileDownloadStatus.started){
                LogUtil.e("base download started");
            }
            if(status == FileDownloadStatus.progress){
                LogUtil.e("base download downloading");
            }

            // Any active status (pending, started, connected or progress) makes a tap pause the
            // download. The shared listener's paused callback then redraws the row.
            if (status == FileDownloadStatus.pending
                    || status == FileDownloadStatus.started
                    || status == FileDownloadStatus.connected
                    || status == FileDownloadStatus.progress) {
                FileDownloader.getImpl().pause(holder.taskId);
            } else {
                // Same isCompleted check bindHolder uses to show a row as completed, so only rows shown
                // as done are played.
                if(DownloadManager.getInstance().isCompleted(status)){
                    //method of implement play task
                    if (actionListener != null) {
                        // Set before the branch. Only the stop path below switches it back to
                        // play; after togglePlayback the stop icon remains.
                        holder.taskActionButton.setImageResource(R.mipmap.stop);
                        // A new song starts when nothing is current or when the current song has a
                        // different URL; otherwise the tap acts on the current song. Songs are
                        // matched by URL, not by position.
                        if(getActionListener().getCurrent() == null || !getActionListener().getCurrent().getUrl().equals(mediaFile.getUrl())){
                            //play current holder
                            if(null != playingHolder && playingHolder instanceof TaskViewHolder){
                                ((TaskViewHolder) playingHolder).taskActionButton.setImageResource(R.mipmap.play);
                            }
                            // The previous playing row, if still shown, is reset to the play icon
                            // before this holder takes its place.
                            playingHolder = holder;
                            actionListener.onPlay(mediaFiles.get(adapterPosition), adapterPosition);
                        }else {
                            if(getActionListener().isPlaying()){
                                // Pausing is the only path that turns this row's icon back to
                                // play.
                                actionListener.pausePlayback();
                                holder.taskActionButton.setImageResource(R.mipmap.play);
                            }else{
                                // Resumes the current song, so the stop icon set above matches the
                                // state again.
                                actionListener.togglePlayback();
                            }
                        }
                    }
                }else{
                    // Retries from the error state are counted in analytics; restarts from paused
                    // or not-downloaded states are not.
                    if(status == FileDownloadStatus.error){
                        AnalyticsManager.getInstance().trackSongDownloadRetry();
                    }
                    // If start throws, the task is reset with reuse and started once more. An
                    // exception from that second start is not caught here and reaches the caller.
                    try {
                        task.start();
                    } catch (Exception e){
                        task.reuse();
                        task.start();
                    }
                }
            }
        }else{
            LogUtil.e("downloader not ready");
        }
    }

    public void setActionListener(PlaybackListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * The position guard returns without touching the views when the list is now shorter than the
     * position asked for.
     */
    public void bindHolder(final TaskViewHolder holder, final int position) {
        if (position >= getItemCount()) {
            return;
        }

        final MediaFile mediaFile = mediaFiles.get(position);
        // A rebound holder shows its row afresh, so it no longer marks the playing song.
        if (playingHolder == holder) {
            playingHolder = null;
        }
        // The task id is the MediaFile id cast to int. onItemClick, onItemDelete and the
        // listener's holder check all rely on this same key.
        holder.bindTask((int) mediaFile.getId(), position);
        // onItemClick reads this tag from the view it receives, to get back to this holder.
        holder.itemLayout.setTag(holder);
        holder.nameView.setText(mediaFile.getTitle());
        holder.durationView.setText(mediaFile.getDuration());
        holder.authorView.setText(mediaFile.getAuthor());

        // Tasks that already have a listener keep it; only a task without one gets the shared
        // downloadListener.
        DownloadManager.getInstance().attachHolder(holder.taskId, holder, mediaFile);
        final BaseDownloadTask baseDownloadTask = DownloadManager.getInstance().getTask(holder.taskId);
        if(baseDownloadTask!=null && baseDownloadTask.getListener() == null){
            baseDownloadTask.setListener(downloadListener);
        }
        // Re-enabled on each bind, because a recycled holder may have been disabled in an earlier
        // bind while the service was down.
        holder.actionImage.setEnabled(true);
        boolean serviceConnected = DownloadManager.getInstance().isServiceConnected();
        if (serviceConnected) {
            int status = DownloadManager.getInstance().getStatus((int)mediaFile.getId(), mediaFile.getPath());
            // Progress is left out here. That status is drawn as downloading further down, and
            // only when the file or its temp file exists.
            if (status == FileDownloadStatus.pending || status == FileDownloadStatus.started ||
                    status == FileDownloadStatus.connected ) {
                holder.showDownloading(status, DownloadManager.getInstance().getSoFarBytes((int)mediaFile.getId()),
                        DownloadManager.getInstance().getTotalBytes((int)mediaFile.getId()));
            } else {
                File theFile = new File(mediaFile.getPath());
                // FileDownloadUtils gives the temp path FileDownloader writes partial data to, so
                // a half-finished download also counts as present.
                File theTempFile = new File(FileDownloadUtils.getTempPath(mediaFile.getPath()));

                // With neither the final file nor the temp file on disk, the row shows 0% whatever
                // byte counts are stored.
                if (!theFile.exists() && !theTempFile.exists()
                        ) {
                    holder.showNotDownloaded(status, 0l, 0l);

                } else {
                    // A file on disk plus a completed status is treated as finished.
                    if (DownloadManager.getInstance().isCompleted(status)) {
                        holder.setCompleted();
                    } else {
                        if (status == FileDownloadStatus.progress) {
                            // refresh the in-progress view from the stored byte counts
                            holder.showDownloading(status, DownloadManager.getInstance().getSoFarBytes((int)mediaFile.getId()),
                                    DownloadManager.getInstance().getTotalBytes((int)mediaFile.getId()));
                        } else {
                            // Paused, error and other statuses keep the stored counts, so the bar
                            // shows the partial progress with the pause drawable.
                            holder.showNotDownloaded(status,
                                    DownloadManager.getInstance().getSoFarBytes((int)mediaFile.getId()),
                                    DownloadManager.getInstance().getTotalBytes((int)mediaFile.getId()));
                        }
                    }

                }
            }
        } else {
            LogUtil.e("loading");

            holder.actionImage.setEnabled(false);
        }
    }

    /**
     * Appends rather than replaces, so passing the same files twice shows them twice.
     * notifyDataSetChanged redraws every row.
     */
    public void addTasks(List<MediaFile> files) {
        mediaFiles.addAll(files);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mediaFiles.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates TaskViewHolder instances.
        bindHolder((TaskViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTaskViewHolder(parent, viewType);
    }


    /**
     * Holds one row's views plus the task id it shows now; checkCurrentHolder compares that id
     * with each event's task. Each display method sets the play button icon, progress bar, percent
     * or duration text, and status image together, so a row never mixes two states.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView authorView;
        private TextView durationView;
        private TextView percentView;
        private ProgressBar progressBar;
        private ImageView taskActionButton;
        private ImageView actionImage;
        private int taskId;
        private int position;
        /**
         * Public so the adapter can tag it with this holder for onItemClick.
         */
        public LinearLayout itemLayout;

        public TaskViewHolder(View itemView) {
            super(itemView);
            bindViews();
        }


        private View findView(int rid) {
            return itemView.findViewById(rid);
        }

        private void bindViews() {
            nameView = (TextView) findView(R.id.task_name_tv);
            authorView = (TextView) findView(R.id.task_status_tv);
            durationView = (TextView) findView(R.id.task_duration);
            percentView = (TextView) findView(R.id.task_percent);
            progressBar = (ProgressBar) findView(R.id.task_pb);
            actionImage = (ImageView) findView(R.id.download_action_mage);
            taskActionButton = (ImageView)findView(R.id.task_action_btn);
            itemLayout = (LinearLayout) findView(R.id.download_item_slide);
        }

        /**
         * Fills the bar to 1 of 1 while hiding it, and shows the duration in place of the percent.
         * The play icon marks the row as ready for onItemClick to play.
         */
        public void setCompleted() {
            progressBar.setVisibility(View.GONE);
            progressBar.setMax(1);
            progressBar.setProgress(1);
            progressBar.setVisibility(View.GONE);
            taskActionButton.setImageResource(R.mipmap.play);
            durationView.setVisibility(View.VISIBLE);
            percentView.setVisibility(View.GONE);
            LogUtil.e("complete");
            actionImage.setImageResource(R.mipmap.download_done);
        }

        public void bindTask(int taskId, int position) {
            this.taskId = taskId;
            this.position = position;
        }

        /**
         * The grey play icon and the pause drawable mark a song that is not finished. The percent
         * is truncated, so 1 of 3 bytes gives 33%, and a zero or unknown count on either side
         * shows 0% on a 0-of-1 bar.
         */
        public void showNotDownloaded(int status, long sofar, long total) {
            LogUtil.e("updateNotDownloaded status " + status + " " + sofar + " " + total);

            taskActionButton.setImageResource(R.mipmap.play_grey);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressDrawable(MusicApplication.getInstance().getResources().getDrawable(R.drawable.progress_pause));
            durationView.setVisibility(View.GONE);
            percentView.setVisibility(View.VISIBLE);

            if (sofar > 0 && total > 0) {
                float percent = sofar
                        / (float) total;
                progressBar.setMax(100);
                progressBar.setProgress((int)(percent * 100));
                percentView.setText((int)(percent * 100) + "%");
            }else{
                progressBar.setMax(1);
                progressBar.setProgress(0);
                percentView.setText("0%");
            }

            // Only the error status gets its own status image; paused and every other status share
            // the not-downloaded image.
            switch (status) {
                case FileDownloadStatus.error:
                    LogUtil.e("error");
                    actionImage.setImageResource(R.mipmap.download_error);
                    LogUtil.e("error");
                    break;
                case FileDownloadStatus.paused:
                    LogUtil.e("paused");
                    actionImage.setImageResource(R.mipmap.play_not_download);
                    LogUtil.e("paused");
                    break;
                default:
                    LogUtil.e("not download");
                    actionImage.setImageResource(R.mipmap.play_not_download);
                    LogUtil.e("not download");
                    break;
            }
        }

        /**
         * Percent is sofar/total truncated to an int, e.g. 250 of 1000 bytes gives 25%; an unknown
         * total (zero or less) gives 0%.
         */
        public void showDownloading(int status, long sofar, long total) {
            LogUtil.e("updateDownloading status " + status + " " + sofar + " " + total);
            taskActionButton.setImageResource(R.mipmap.play_grey);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressDrawable(MusicApplication.getInstance().getResources().getDrawable(R.drawable.progress_downloading));
            durationView.setVisibility(View.GONE);
            percentView.setVisibility(View.VISIBLE);
            float percent = total > 0 ? sofar
                    / (float) total : 0;
            progressBar.setMax(100);
            progressBar.setProgress((int)(percent * 100));
            percentView.setText((int)(percent * 100) + "%");

            switch (status) {
                case FileDownloadStatus.pending:
                    LogUtil.e("pending");
                    break;
                case FileDownloadStatus.connected:
                    LogUtil.e("connected");
                    break;
                case FileDownloadStatus.progress:
                    LogUtil.e("progress");
                    break;
                case FileDownloadStatus.started:
                    LogUtil.e("started");
                    break;
                default:
                    LogUtil.e("downloading");
                    break;
            }
            // The pause image is set for every status, whichever case above ran, so a downloading
            // row always offers its pause action.
            actionImage.setImageResource(R.mipmap.download_pause);
        }
    }
}
