// Stands in for the MultiChoiceAdapter library's ArrayAdapter flavour for the support action bar
// (obfuscated as com.manuelpeinado.multichoiceadapter.c): a list adapter whose rows are checked by
// long press, with a contextual action mode while any row is checked.
package com.manuelpeinado.multichoiceadapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class c<T> extends ArrayAdapter<T> implements ActionMode.Callback {
    private static final String SELECTION_KEY = "multichoiceadapter_selection";

    private final Set<Long> checkedPositions = new TreeSet<>();
    private AdapterView.OnItemClickListener onItemClickListener;
    private ActionMode actionMode;

    /** Restores the checked positions saved by a(Bundle), if any. */
    public c(Bundle savedInstanceState, Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        if (savedInstanceState != null) {
            long[] saved = savedInstanceState.getLongArray(SELECTION_KEY);
            if (saved != null) {
                for (long position : saved) {
                    checkedPositions.add(position);
                }
            }
        }
    }

    /** Replaces the contents with a copy of the given items. */
    public void a(List<T> items) {
        clear();
        addAll(items);
    }

    /** Builds a row; the default is ArrayAdapter's (the item's text in the text view). */
    protected View a(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = a(position, convertView, parent);
        boolean checked = checkedPositions.contains((long) position);
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        } else {
            view.setActivated(checked);
        }
        return view;
    }

    /** The checked row positions (a copy). */
    public Set<Long> b() {
        return new TreeSet<>(checkedPositions);
    }

    /** Finishes the action mode, which clears the checks. */
    public void c() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /** The listener for clicks made outside the action mode. */
    public void a(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Shows this adapter in the list: long press checks a row, clicks toggle rows while the action mode is on. */
    public void a(ListView listView) {
        listView.setAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (actionMode != null) {
                    toggle(position);
                } else if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(position);
                return true;
            }
        });
        if (!checkedPositions.isEmpty()) {
            updateActionMode();
        }
    }

    /** Saves the checked positions for the constructor to restore. */
    public void a(Bundle outState) {
        long[] positions = new long[checkedPositions.size()];
        int i = 0;
        for (long position : checkedPositions) {
            positions[i++] = position;
        }
        outState.putLongArray(SELECTION_KEY, positions);
    }

    private void toggle(int position) {
        if (!checkedPositions.remove((long) position)) {
            checkedPositions.add((long) position);
        }
        notifyDataSetChanged();
        updateActionMode();
    }

    private void updateActionMode() {
        if (checkedPositions.isEmpty()) {
            c();
            return;
        }
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getContext()).startSupportActionMode(this);
        }
        if (actionMode != null) {
            actionMode.setTitle(checkedPositions.size() + " selected");
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        checkedPositions.clear();
        notifyDataSetChanged();
    }
}
