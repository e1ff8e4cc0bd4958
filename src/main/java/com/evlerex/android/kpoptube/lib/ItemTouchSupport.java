package com.evlerex.android.kpoptube.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerex.android.itemclick.RecyclerItemClicks;

/**
 * The list contracts shared by the pages and their hosts: the host's FABs reach a page through
 * DataChangeListener and ActionListener, rows report taps through ItemClickCallback.
 */
public final class ItemTouchSupport {

    /** A page that can scroll its list to the first row (the host's "top" button). */
    public interface DataChangeListener {
        void scrollToTop();
    }

    /** A page that can scroll its list to the last row (the host's "bottom" button). */
    public interface ActionListener {
        void scrollToBottom();
    }

    /** Row taps; the view is the innermost view under the finger, e.g. a row's menu button. */
    public interface ItemClickCallback extends RecyclerItemClicks.ItemClickCallback {
    }

    public static class RecyclerItemTouchListener extends RecyclerItemClicks.ItemClickTouchListener {
        private final TouchedChild touched;

        public RecyclerItemTouchListener(Context context, RecyclerView recyclerView, ItemClickCallback callback) {
            this(context, recyclerView, new TouchedChild(callback));
        }

        private RecyclerItemTouchListener(Context context, RecyclerView recyclerView, TouchedChild touched) {
            super(context, recyclerView, touched);
            this.touched = touched;
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            touched.x = e.getX();
            touched.y = e.getY();
            return super.onInterceptTouchEvent(rv, e);
        }
    }

    /** Hands the row callbacks on with the innermost child under the last touch. */
    private static class TouchedChild implements RecyclerItemClicks.ItemClickCallback {
        private final ItemClickCallback callback;
        private float x, y;

        TouchedChild(ItemClickCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onItemClick(View row, int position) {
            callback.onItemClick(childAt(row, x - row.getLeft(), y - row.getTop()), position);
        }

        @Override
        public void onItemLongClick(View row, int position) {
            callback.onItemLongClick(childAt(row, x - row.getLeft(), y - row.getTop()), position);
        }

        private static View childAt(View view, float x, float y) {
            if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    final View child = group.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                            && y >= child.getTop() && y < child.getBottom()) {
                        return childAt(child, x - child.getLeft(), y - child.getTop());
                    }
                }
            }
            return view;
        }
    }

    /**
     * Calls onLoadMore once the last rows come into view, with the next page number (1 for the
     * first call after the start or a reset) and the number of rows the adapter holds.
     */
    public abstract static class EndlessScrollListener extends RecyclerView.OnScrollListener {
        private static final int VISIBLE_THRESHOLD = 5;
        private final LinearLayoutManager layoutManager;
        private int currentPage = 0;
        private int previousTotalItemCount = 0;
        private boolean loading = true;

        public EndlessScrollListener(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            final int totalItemCount = layoutManager.getItemCount();
            if (totalItemCount < previousTotalItemCount) {
                currentPage = 0;
                previousTotalItemCount = totalItemCount;
                loading = totalItemCount == 0;
            }
            if (loading && totalItemCount > previousTotalItemCount) {
                loading = false;
                previousTotalItemCount = totalItemCount;
            }
            final int lastVisible = layoutManager.findLastVisibleItemPosition();
            if (!loading && totalItemCount > 0 && lastVisible + VISIBLE_THRESHOLD >= totalItemCount) {
                currentPage++;
                onLoadMore(currentPage, totalItemCount, view);
                loading = true;
            }
        }

        public void reset() {
            currentPage = 0;
            previousTotalItemCount = 0;
            loading = true;
        }

        public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
    }
}
