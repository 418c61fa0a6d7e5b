/*
 * Adapts a TreeMap's values to a spinner in ascending key order and uses each key as the item id.
 * The values are copied into the adapter's list once, so positions match keys only while the map
 * keeps the entries it had at construction.
 */
package com.ralralor.copyevents;

import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class TreeMapAdapter<T> extends ArrayAdapter<T> {

    private final TreeMap<Long, T> keyToItem;

    public TreeMapAdapter(Context context, TreeMap<Long, T> keyToItem) {
        // Below API 11 the closed spinner uses simple_spinner_item; from API 11 on it uses the
        // dropdown layout.
        super(context, Build.VERSION.SDK_INT >= 11 ? android.R.layout.simple_spinner_dropdown_item : android.R.layout.simple_spinner_item, valuesOf(keyToItem));

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.keyToItem = keyToItem;
    }

    private static <T> List<T> valuesOf(TreeMap<?, T> treeMap) {
        return new ArrayList<>(treeMap.values());
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Walks the keys in order up to the given position, which takes time linear in the map's size.
     * A position past the end returns 0.
     */
    @Override
    public long getItemId(int position) {
        int index = 0;

        for (long id : keyToItem.keySet()) {
            if (index++ == position) {
                return id;
            }
        }

        return 0;
    }

    /**
     * The inverse of getItemId. Returns -1 when no key equals id.
     */
    public int positionOfId(long id) {
        int position = 0;

        for (long itemId : keyToItem.keySet()) {
            if (itemId == id) {
                return position;
            } else {
                ++position;
            }
        }

        return -1;
    }
}
