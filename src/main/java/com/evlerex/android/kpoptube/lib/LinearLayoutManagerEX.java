/*
 * Adds three static helpers that wrap an adapter notification in a Runnable and hand it to
 * runAfterLayout, which either runs it at once or posts it to the RecyclerView. The constructor
 * only passes the context on to LinearLayoutManager.
 */
package com.evlerex.android.kpoptube.lib;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager whose helpers send adapter notifications after the current
 * layout pass when one is running, where RecyclerView refuses them.
 */
public class LinearLayoutManagerEX extends LinearLayoutManager {

    public LinearLayoutManagerEX(Context context) {
        super(context);
    }

    public static void notifyItemChanged(RecyclerView recyclerView, final RecyclerView.Adapter<?> adapter, final int position) {
        runAfterLayout(recyclerView, () -> adapter.notifyItemChanged(position));
    }

    public static void notifyItemRemoved(RecyclerView recyclerView, final RecyclerView.Adapter<?> adapter, final int position) {
        runAfterLayout(recyclerView, () -> adapter.notifyItemRemoved(position));
    }

    public static void notifyItemRangeChanged(RecyclerView recyclerView, final RecyclerView.Adapter<?> adapter, final int positionStart, final int itemCount) {
        runAfterLayout(recyclerView, () -> adapter.notifyItemRangeChanged(positionStart, itemCount));
    }

    private static void runAfterLayout(RecyclerView recyclerView, Runnable notification) {
        // isComputingLayout is true during a layout or scroll pass; posting moves the call to a
        // later turn of the main looper, after that pass. A null RecyclerView skips the check, and
        // the notification runs at once.
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(notification);
        } else {
            notification.run();
        }
    }
}
