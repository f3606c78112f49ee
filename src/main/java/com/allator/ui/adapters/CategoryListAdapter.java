/*
 * Binds PlaceCategory titles into rows of the given layout, reusing a recycled row when the list
 * offers one.
 */
package com.allator.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allator.R;
import com.allator.beans.PlaceCategory;

import java.util.List;

/**
 * Rows of the place category filter: one title per category, in the list's order.
 */
public class CategoryListAdapter extends ArrayAdapter<PlaceCategory> {

    /**
     * Inflated for each new row; the layout must contain a TextView with id textViewTitle.
     */
    private int resource;

    public CategoryListAdapter(Context context, int resource, List<PlaceCategory> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent without attaching, so the row gets the list's layout
            // params and the ListView attaches it itself.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getItem(position).getTitle());
        return convertView;
    }
}
