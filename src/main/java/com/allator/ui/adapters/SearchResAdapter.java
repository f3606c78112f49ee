/*
 * Binds each Place into a row with its title and floor, reusing recycled rows.
 */
package com.allator.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allator.R;
import com.allator.beans.Place;

import java.util.List;

/**
 * Found places: the title and the floor. The list is the caller's, so notifyDataSetChanged shows
 * its changes.
 */
public class SearchResAdapter extends ArrayAdapter<Place> {

    /**
     * The row layout to inflate; it must contain textViewTitle and textViewInfo.
     */
    private int resource;

    public SearchResAdapter(Context context, int resource, List<Place> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        Place place = getItem(position);
        ((TextView) convertView.findViewById(R.id.textViewTitle)).setText(place.getTitle());
        ((TextView) convertView.findViewById(R.id.textViewInfo)).setText(place.getFloor() + " " + getContext().getString(R.string.floor));
        return convertView;
    }
}
