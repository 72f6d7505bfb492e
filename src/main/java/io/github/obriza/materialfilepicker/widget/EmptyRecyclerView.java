/*
 * Shows this RecyclerView only while its adapter has items, and shows a separate empty view
 * otherwise. setAdapter moves one shared observer from the old adapter to the new one. That
 * observer, setAdapter and setEmptyView all call updateEmptyState, so the two views end up
 * consistent whichever of adapter or empty view is set first.
 */
package io.github.obriza.materialfilepicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView extends for handling empty views
 */
public class EmptyRecyclerView extends RecyclerView {

  View emptyView;

  /**
   * Only onChanged is overridden, so notifyDataSetChanged refreshes the empty state, while
   * item-range notifications leave it as it was.
   */
  final AdapterDataObserver adapterObserver = new AdapterDataObserver() {
    @Override
    public void onChanged() {
      super.onChanged();
      updateEmptyState();
    }
  };

  public EmptyRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Update state, activate or deactivate empty state View, RecyclerView
   */
  void updateEmptyState() {
    if (emptyView != null && getAdapter() != null) {
      final boolean hasItems = getAdapter().getItemCount() > 0;
      emptyView.setVisibility(hasItems ? GONE : VISIBLE);
      setVisibility(hasItems ? VISIBLE : GONE);
    } else {
      // Without an empty view or an adapter, the list hides itself and leaves any empty view
      // untouched.
      setVisibility(GONE);
    }
  }

  @Override
  public void setAdapter(Adapter adapter) {
    final Adapter oldAdapter = getAdapter();
    if (oldAdapter != null) {
      // Detached first, so later changes in a replaced adapter no longer toggle these views.
      oldAdapter.unregisterAdapterDataObserver(adapterObserver);
    }

    super.setAdapter(adapter);
    if (adapter != null) {
      adapter.registerAdapterDataObserver(adapterObserver);
    }
    updateEmptyState();
  }

  /**
   * Setup empty view for RecyclerView
   */
  public void setEmptyView(View view) {
    this.emptyView = view;
    updateEmptyState();
  }
}
