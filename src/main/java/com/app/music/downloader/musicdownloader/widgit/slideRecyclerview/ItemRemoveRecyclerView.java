/*
 * Turns horizontal drags on list rows into sliding the row's content left to uncover its delete
 * control, while vertical drags still scroll the list. Intercepting every event sends the whole
 * gesture to onTouchEvent, which records the touched row on down. On the first move past the touch
 * slop it decides between slide and scroll. On up it either settles the slide or treats an unmoved
 * touch as a tap. openRow is the single shared record of the open row, and close, settle and onTap
 * keep it in step with the rows' scroll offsets.
 */
package com.app.music.downloader.musicdownloader.widgit.slideRecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.app.music.downloader.musicdownloader.widgit.ItemClickListener;
import com.mmp.music.dl.fr.R;

/**
 * RecyclerView whose rows slide left to show a delete control. Only one row is open at a time.
 */
public class ItemRemoveRecyclerView extends RecyclerView {
    private ItemClickListener listener;
    /**
     * Distance in pixels the finger must travel before a touch counts as a move instead of a tap.
     */
    private final int touchSlop;

    private View touchedChild;  // direct child under the finger
    private View touchedRow;    // its slide root (download_item_slide)
    private View openRow;       // the row slid open, if any
    /**
     * downScrollX is the row's offset when the finger went down, so a drag on an already open row
     * continues from where that row sits.
     */
    private int downX, downY, downScrollX;
    /**
     * Both are reset on each down; moved is then set at most once, and sliding is decided at that
     * same moment.
     */
    private boolean moved, sliding;

    public ItemRemoveRecyclerView(Context context) {
        this(context, null);
    }

    public ItemRemoveRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemRemoveRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    // Every gesture comes to onTouchEvent: taps and slides are handled there, scrolls by super.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                sliding = false;
                // Null when the touch lands outside any row; the gesture can then only scroll or
                // close the open row.
                touchedChild = findChildViewUnder(x, y);
                touchedRow = touchedChild == null ? null : slideRootOf(touchedChild);
                downScrollX = touchedRow == null ? 0 : touchedRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - downX;
                int dy = y - downY;
                // This runs once per gesture, so later moves never re-pick slide or scroll and
                // never close a row again.
                if (!moved && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    moved = true;
                    // Horizontal wins only when strictly greater, so an exact diagonal scrolls; a
                    // touch that found no row can never slide.
                    sliding = touchedRow != null && Math.abs(dx) > Math.abs(dy);
                    // A vertical scroll or a slide on another row closes the open row.
                    if (!sliding || openRow != touchedRow) {
                        close();
                    }
                }
                if (sliding) {
                    // A leftward drag gives a negative dx and a growing offset. With downScrollX
                    // 0, dx of -150 and a 120 px control, min(120, 150) gives 120; a rightward
                    // drag from closed is clamped to 0.
                    int scroll = Math.max(0, Math.min(deleteWidth(touchedRow), downScrollX - dx));
                    touchedRow.scrollTo(scroll, 0);
                    // Returning before super stops the list from scrolling while a row slides.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (sliding) {
                    settle(touchedRow);
                    // Lets RecyclerView drop the gesture it saw begin.
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    touchedRow = null;
                    return true;
                }
                // A cancelled touch is never a tap, even when the finger did not move.
                if (!moved && e.getActionMasked() == MotionEvent.ACTION_UP) {
                    onTap(x, y);
                }
                touchedRow = null;
                break;
        }
        // Every event that is not part of a slide still reaches RecyclerView, so vertical
        // scrolling and flings keep working.
        super.onTouchEvent(e);
        return true;
    }

    /**
     * While a row is open, any tap is used up closing it, and onItemDelete is reported only for a
     * tap inside that same row's delete control. With no row open, the tap becomes onItemClick on
     * the touched row.
     */
    private void onTap(int x, int y) {
        if (openRow != null) {
            View delete = openRow.findViewById(R.id.item_delete);
            if (openRow == touchedRow && delete != null && hits(delete, x, y)) {
                // Position is read before close and checked against NO_POSITION, which means the
                // view has no current adapter position and skips the callback.
                int position = getChildAdapterPosition(touchedChild);
                close();
                if (listener != null && position != NO_POSITION) {
                    listener.onItemDelete(position);
                }
            } else {
                close();
            }
            return;
        }
        if (touchedRow != null && listener != null) {
            int position = getChildAdapterPosition(touchedChild);
            if (position != NO_POSITION) {
                // Passes the slide root, not the direct child, as the item view.
                listener.onItemClick(touchedRow, position);
            }
        }
    }

    // Open fully past half the delete width, else close.
    private void settle(View row) {
        // With a 120 px control, an offset of 61 snaps open to 120 and an offset of 60 snaps
        // closed; a row whose control has width 0 always closes.
        int width = deleteWidth(row);
        if (width > 0 && row.getScrollX() > width / 2) {
            row.scrollTo(width, 0);
            openRow = row;
        } else {
            row.scrollTo(0, 0);
            // openRow is cleared only when it was this row, so settling some other row closed
            // leaves the record alone.
            if (openRow == row) {
                openRow = null;
            }
        }
    }

    private void close() {
        if (openRow != null) {
            openRow.scrollTo(0, 0);
            openRow = null;
        }
    }

    private View slideRootOf(View child) {
        // Falls back to the child itself when its layout has no download_item_slide view.
        View root = child.findViewById(R.id.download_item_slide);
        return root != null ? root : child;
    }

    private int deleteWidth(View row) {
        View delete = row.findViewById(R.id.item_delete);
        // Zero before layout or without an item_delete view, which holds any slide at offset 0.
        return delete == null ? 0 : delete.getWidth();
    }

    // Whether (x, y) in this view's coordinates falls on target as drawn (parents' scroll applied).
    private boolean hits(View target, int x, int y) {
        float left = 0;
        float top = 0;
        View v = target;
        // Adds each view's position in its parent, minus that parent's scroll, all the way up to
        // this list. A control moved into view by the row's scrollTo is therefore found where it
        // is drawn.
        while (v != this) {
            if (!(v.getParent() instanceof View)) {
                // The target is not inside this list's view tree, so it cannot be hit.
                return false;
            }
            View parent = (View) v.getParent();
            left += v.getX() - parent.getScrollX();
            top += v.getY() - parent.getScrollY();
            v = parent;
        }
        return x >= left && x < left + target.getWidth() && y >= top && y < top + target.getHeight();
    }
}
