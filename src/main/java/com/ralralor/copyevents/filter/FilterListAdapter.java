/*
 * Shows the stored filters in a multi-choice list and deletes the checked ones from a contextual
 * action menu. Its data always comes from FilterStorage: reload reads every filter and hands the
 * list to the inherited a. After a delete, the list is read again from storage rather than edited
 * in place. Each row shows the filter's field and comparison labels and, when the comparison takes
 * values, its values one per line.
 */
package com.ralralor.copyevents.filter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralralor.copyevents.R;

import java.util.ArrayList;
import java.util.Collection;

@SuppressLint("ViewConstructor")
public class FilterListAdapter extends com.manuelpeinado.multichoiceadapter.c<Filter> {
    private FilterStorage filterStorage;

    public FilterListAdapter(Bundle savedInstanceState, Context context, FilterStorage filterStorage) {
        super(savedInstanceState, context, R.layout.filters_list_item, R.id.filter_field);

        this.filterStorage = filterStorage;

        // Loads the filters during construction, so the adapter has data as soon as it is built.
        reload();

    }

    public void reload() {
        ArrayList<Filter> filters = filterStorage.loadFilters();
        a(filters);
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        // The contextual menu offers only the delete action handled below.
        inflater.inflate(R.menu.generic_delete_context_menu, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.delete) {
            // Each Long from b() is used as a row position for getItem. Every checked filter is
            // looked up and deleted before reload runs, so the positions still refer to the list
            // the user checked.
            for (Long which : b()) {
                Filter filter = getItem(which.intValue());
                filterStorage.deleteFilter(filter);
            }

            c();
            // Reading storage again removes the deleted filters from the list.
            reload();

            return true;
        }

        // Any other menu item returns false, so this adapter does not consume it.
        return false;
    }

    @Override
    protected View a(int position, View view, ViewGroup parent) {
        view = super.a(position, view, parent);

        Filter filter = getItem(position);
        final Filter.Field field = filter.field;
        final Filter.Comparison comparison = filter.comparison;

        TextView filterField = (TextView) view.findViewById(R.id.filter_field);
        filterField.setText(field.getLabel(getContext()));

        TextView filterComparison = (TextView) view.findViewById(R.id.filter_comparison);
        filterComparison.setText(comparison.getLabel(getContext()));

        View valuesGroup = view.findViewById(R.id.filter_values_group);
        // Comparisons whose value type is None take no values, so the values block is hidden. Row
        // views can be reused, so the else branch has to make the block visible again.
        if (comparison.getValueType() == Filter.ValueType.None) {
            valuesGroup.setVisibility(View.GONE);
        } else {
            TextView filterValues = (TextView) view.findViewById(R.id.filter_values);
            valuesGroup.setVisibility(View.VISIBLE);
            filterValues.setText(joinValues(filter.values));
        }

        return view;
    }

    /**
     * Uses the same rule as FilterStorage's joinLines: it trims each item, skips blank ones and
     * joins the rest with newlines. A null list gives an empty string.
     */
    private static String joinValues(Collection<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (String item : list) {
                item = item.trim();
                if (item.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(item);
                }
            }
        }
        return sb.toString();
    }

}
