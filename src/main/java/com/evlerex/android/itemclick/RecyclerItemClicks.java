/*
 * Turns touches on a RecyclerView into item click and long-press callbacks that carry the touched
 * child view and its adapter position. ItemClickTouchListener feeds intercepted events over a
 * child to a GestureDetector. A completed single tap reports a click, and the detector's long
 * press reports a long click. It never intercepts, so scrolling and the children's own touch
 * handling go on as usual.
 */
package com.evlerex.android.itemclick;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerItemClicks {

    public static class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {
        private ItemClickCallback callback;
        private GestureDetector gestureDetector;

        public ItemClickTouchListener(Context context, final RecyclerView recyclerView, final ItemClickCallback callback) {
            this.callback = callback;
            // Returning true makes gestureDetector.onTouchEvent return true on a tap's up event,
            // and that is the signal onInterceptTouchEvent uses to report a click.
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The position can be RecyclerView.NO_POSITION, -1, when the view has no
                    // current adapter position.
                    View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (view != null && callback != null) {
                        callback.onItemLongClick(view, recyclerView.getChildAdapterPosition(view));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Events over empty space, where no child is found, are not passed to the detector.
            View view = rv.findChildViewUnder(e.getX(), e.getY());
            if (view != null && callback != null) {
                if (gestureDetector.onTouchEvent(e)) {
                    callback.onItemClick(view, rv.getChildAdapterPosition(view));
                }
            }
            // Returning false leaves the gesture with the RecyclerView and its children, so
            // onTouchEvent below is not called for it.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    }

    public interface ItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
