// Stand-in for com.mobeta.android.dslv.DragSortListView (mobeta drag-sort-listview): a ListView whose items can be dragged to a new place.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    // Makes the view that follows the finger while an item is dragged.
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private FloatViewManager mFloatViewManager;
    private boolean mDragEnabled = true;

    private View mFloatView;
    private int mDragFrom = -1;
    private float mFloatX;
    private float mFloatY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        mFloatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }


    public boolean isDragging() {
        return mDragFrom != -1;
    }

    // position in the adapter (headers not counted) of the item at a point, or -1
    int itemAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y) - getHeaderViewsCount();
        int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        return (position >= 0 && position < count) ? position : -1;
    }

    boolean startDrag(int position, float x, float y) {
        if (!mDragEnabled || mDropListener == null || isDragging() || position < 0) {
            return false;
        }
        mDragFrom = position;
        if (mFloatViewManager != null) {
            mFloatView = mFloatViewManager.onCreateFloatView(position);
        }
        moveFloatView(x, y);
        return true;
    }

    void moveFloatView(float x, float y) {
        mFloatX = x;
        mFloatY = y;
        invalidate();
    }

    // ends a drag: the item is dropped where the finger is, removed, or left where it was
    void stopDrag(float y, boolean drop, boolean remove) {
        if (!isDragging()) {
            return;
        }
        int from = mDragFrom;
        mDragFrom = -1;
        if (mFloatView != null) {
            mFloatViewManager.onDestroyFloatView(mFloatView);
            mFloatView = null;
        }
        invalidate();
        if (remove && mRemoveListener != null) {
            mRemoveListener.remove(from);
        }
        if (!drop) {
            return;
        }
        int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        // The drop place comes only from where the finger is at release; unlike the library, rows
        // do not shift aside during the drag, and the list does not scroll when the float view
        // nears its edges.
        int to = pointToPosition(getWidth() / 2, (int) y);
        if (to == INVALID_POSITION) {
            to = y < 0 ? 0 : count - 1;
        } else {
            to = Math.max(0, Math.min(count - 1, to - getHeaderViewsCount()));
        }
        mDropListener.drop(from, to);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            canvas.save();
            canvas.translate(mFloatX - mFloatView.getWidth() / 2f, mFloatY - mFloatView.getHeight() / 2f);
            mFloatView.draw(canvas);
            canvas.restore();
        }
    }
}
