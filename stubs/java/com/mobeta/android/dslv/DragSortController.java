// Stand-in for com.mobeta.android.dslv.DragSortController (mobeta drag-sort-listview): starts, moves and ends drags on a DragSortListView.
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    /**
     * Only the down and long-press start modes exist in this stub; the library also has a mode
     * that starts a drag when the finger moves.
     */
    public static final int ON_DOWN = 0;
    public static final int ON_LONG_PRESS = 2;

    private final DragSortListView mListView;
    private final GestureDetector mDetector;
    private int mDragInitMode = ON_DOWN;
    private boolean mSortEnabled = true;
    private boolean mRemoveEnabled = false;
    private float mDownX;

    public DragSortController(DragSortListView listView) {
        mListView = listView;
        mDetector = new GestureDetector(listView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (mDragInitMode == ON_LONG_PRESS) {
                    startDrag(e);
                }
            }
        });
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    private void startDrag(MotionEvent e) {
        if (!mSortEnabled && !mRemoveEnabled) {
            return;
        }
        if (mListView.startDrag(mListView.itemAt(e.getX(), e.getY()), e.getX(), e.getY())) {
            // the list stops its own handling of this touch
            MotionEvent cancel = MotionEvent.obtain(e);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            mListView.onTouchEvent(cancel);
            cancel.recycle();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            if (mDragInitMode == ON_DOWN) {
                startDrag(ev);
            }
        }
        if (!mListView.isDragging()) {
            mDetector.onTouchEvent(ev);
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mListView.moveFloatView(mRemoveEnabled ? ev.getX() : mListView.getWidth() / 2f, ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                // This stub removes a row only when it is released more than half the list's width
                // sideways from where the touch began; the library offers click and fling removal
                // modes instead.
                boolean remove = mRemoveEnabled && Math.abs(ev.getX() - mDownX) > mListView.getWidth() / 2f;
                mListView.stopDrag(ev.getY(), !remove && mSortEnabled, remove);
                break;
            case MotionEvent.ACTION_CANCEL:
                mListView.stopDrag(ev.getY(), false, false);
                break;
        }
        return true;
    }

    // a picture of the dragged row
    @Override
    public View onCreateFloatView(int position) {
        View row = mListView.getChildAt(position + mListView.getHeaderViewsCount() - mListView.getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView floatView = new ImageView(mListView.getContext());
        floatView.setImageBitmap(bitmap);
        floatView.setAlpha(0.7f);
        floatView.measure(View.MeasureSpec.makeMeasureSpec(row.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(row.getHeight(), View.MeasureSpec.EXACTLY));
        floatView.layout(0, 0, row.getWidth(), row.getHeight());
        return floatView;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
    }
}
