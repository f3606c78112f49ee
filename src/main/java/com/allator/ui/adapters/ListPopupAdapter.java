package com.allator.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the map's popups (floor titles, matching place titles). The row layout's root is the
 * TextView that shows the string.
 */
public class ListPopupAdapter extends ArrayAdapter<String> {

    public ListPopupAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }
}
