package com.evlerex.android.kpoptube.lib;

/** The adapter side of drag-to-reorder and swipe-to-delete. */
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    /** The drag or swipe has ended. */
    void onItemClear();

    void onItemDismiss(int position);
}
