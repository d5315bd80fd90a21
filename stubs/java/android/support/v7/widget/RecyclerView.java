// Stand-in for the support library's RecyclerView (com.android.support:recyclerview-v7, not served here).
// The real FloatingActionButton library links against it; HabitBull uses no RecyclerView, so only the
// members that library names are here.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

    public RecyclerView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public void setOnScrollListener(OnScrollListener listener) {
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
