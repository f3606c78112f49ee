/*
 * Shows menu records as a plain list, filling one title view per row from the record's title.
 */
package com.allator.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allator.R;
import com.allator.beans.MenuRecord;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuRecord> {

    private Context context;

    private List<MenuRecord> list;

    public MenuAdapter(Context context, int resource, List<MenuRecord> objects) {
        super(context, resource, objects);
        this.context = context;
        this.list = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is none to reuse; a recycled row just has its title
        // replaced.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_menu, null, false);
        }

        // Reads from the same list object that was handed to the ArrayAdapter, so changes to it
        // appear on the next redraw.
        MenuRecord record = list.get(position);
        TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(record.getTitle(context));

        return convertView;
    }

}
