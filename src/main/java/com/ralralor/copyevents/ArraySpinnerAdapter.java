/*
 * Array-backed spinner adapter that picks its closed-item layout by API level. From Honeycomb on
 * it reuses the dropdown layout; older releases get the plain spinner layout with enlarged text.
 */
package com.ralralor.copyevents;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import util.ViewUtils;

public class ArraySpinnerAdapter<T> extends ArrayAdapter<T> {
    public ArraySpinnerAdapter(Context context, T[] objects) {
        super(context, 
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.layout.simple_spinner_dropdown_item : android.R.layout.simple_spinner_item, 
                objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Before Honeycomb the closed spinner shows simple_spinner_item, so its text is set to 16
        // through ViewUtils. Newer levels keep the layout's own size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ViewUtils.setTextSize(view, 16.0F);
        }
        return view;
    }
}
