// Stand-in for the slide-expandable list adapter library (com.tjerkw.slideexpandable.library),
// which no registry serves: a small working replacement. It wraps a ListAdapter; in each row a
// toggle view opens the row's expandable view and closes the one open before. No animation.
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and passes counts, items, ids, enabled state, view types and data-set
 * observers to it. getView shows a row's expandable view only when that row is at openPosition. A
 * toggle click closes the open row, then opens its own row unless that row was the open one, so at
 * most one row is open at a time.
 */
public class SlideExpandableListAdapter extends BaseAdapter {
    private final ListAdapter wrapped;
    private final int toggleButtonId;
    private final int expandableViewId;
    private int openPosition = -1;
    private View openView = null;

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        this.wrapped = wrapped;
        this.toggleButtonId = toggleButtonId;
        this.expandableViewId = expandableViewId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = wrapped.getView(position, convertView, parent);
        final View expandable = row.findViewById(expandableViewId);
        View toggle = getExpandToggleButton(row);
        if (expandable != null) {
            if (position == openPosition) {
                expandable.setVisibility(View.VISIBLE);
                openView = expandable;
            } else {
                expandable.setVisibility(View.GONE);
                if (openView == expandable) {
                    openView = null;
                }
            }
        }
        if (toggle != null) {
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandable == null) {
                        return;
                    }
                    if (position == openPosition) {
                        collapseLastOpen();
                    } else {
                        collapseLastOpen();
                        expandable.setVisibility(View.VISIBLE);
                        openPosition = position;
                        openView = expandable;
                    }
                }
            });
        }
        return row;
    }

    public View getExpandToggleButton(View row) {
        return row.findViewById(toggleButtonId);
    }

    public boolean collapseLastOpen() {
        if (openPosition == -1) {
            return false;
        }
        if (openView != null) {
            openView.setVisibility(View.GONE);
        }
        openPosition = -1;
        openView = null;
        return true;
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    // The list's observer hears both this adapter and the wrapped one, so notifyDataSetChanged()
    // on either redraws the list.
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        wrapped.unregisterDataSetObserver(observer);
    }
}
