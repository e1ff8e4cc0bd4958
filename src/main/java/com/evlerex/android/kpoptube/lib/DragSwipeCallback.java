/*
 * Connects ItemTouchHelper gestures to an ItemTouchAdapter: a drag step becomes onItemMove with
 * the two adapter positions, a completed swipe becomes onItemDismiss, and the end of either
 * gesture becomes onItemClear.
 */
package com.evlerex.android.kpoptube.lib;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical drag moves a row, a sideways swipe deletes it; subclasses say when either is enabled.
 */
public abstract class DragSwipeCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;

    public DragSwipeCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Every row gets the same flags, up or down for dragging and start or end for swiping, so
        // onSwiped ignores the direction.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // The adapter's answer is returned as is; ItemTouchHelper treats true as the move having
        // taken place.
        return adapter.onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getBindingAdapterPosition());
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Calls super first so ItemTouchHelper resets the row's drawn state before the adapter
        // learns that the gesture ended.
        super.clearView(recyclerView, viewHolder);
        adapter.onItemClear();
    }
}
