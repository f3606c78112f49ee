/*
 * Builds one row per ServiceOrder, loading its image with Glide and formatting the booking time.
 * Every field of the row is set on each bind, because convertView may still hold another order's
 * content.
 */
package com.allator.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.allator.R;
import com.allator.beans.ServiceOrder;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Rows of service orders: image, service title, place title and, for a booked order, the booked
 * time. getItem(position) is the order of that row.
 */
public class ServiceOrdersAdapter extends ArrayAdapter<ServiceOrder> {

    private int resource;
    /**
     * Uses the Russian locale, so month names come out in Russian. One instance is shared by all
     * rows and is used only from getView.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy, HH:mm", new Locale("ru"));

    public ServiceOrdersAdapter(Context context, int resource, List<ServiceOrder> list) {
        super(context, resource, list);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the root's layout params from the XML are not
            // applied.
            convertView = inflater.inflate(resource, null, false);
        }
        ImageView imageViewPreview = convertView.findViewById(R.id.imageViewPreview);
        TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
        TextView textViewPlaceTitle = convertView.findViewById(R.id.textViewPlaceTitle);
        TextView textViewInfo = convertView.findViewById(R.id.textViewInfo);

        ServiceOrder order = getItem(position);
        textViewTitle.setText(order.getTitle());
        textViewPlaceTitle.setText(order.getPlaceTitle());
        // Recycled rows keep the previous picture and text, so both are set on every bind.
        imageViewPreview.setImageDrawable(null);
        // Without an image the view stays empty, because it was cleared just above.
        if (order.getImage() != null) Glide.with(getContext()).load(order.getImage()).into(imageViewPreview);
        // The time shows only when booked is positive and a time exists. Otherwise the empty text
        // clears whatever a recycled row showed.
        textViewInfo.setText(order.getBooked() > 0 && order.getTimeBooked() != null ? dateFormat.format(order.getTimeBooked()) : "");
        return convertView;
    }
}
