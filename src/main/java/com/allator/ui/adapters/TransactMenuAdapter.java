/*
 * Shows transaction menu records, each with a title and a value whose display depends on the
 * record type. getView resets both value views on every call. The switch then shows the data as
 * plain text, as text with a coin, or in the second view for invites, or hides both views.
 */
package com.allator.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allator.R;
import com.allator.beans.TransactRecord;

import java.util.List;

public class TransactMenuAdapter extends ArrayAdapter<TransactRecord> {

    /**
     * Starts at -1 until setRubs stores a value; setRubs also asks the list to redraw.
     */
    private int rubs = -1;

    private Context context;
    private List<TransactRecord> list;


    public TransactMenuAdapter(Context context, int resource, List<TransactRecord> objects) {
        super(context, resource, objects);
        this.context = context;
        this.list = objects;
    }

    public void setRubs(int rubs) {
        this.rubs = rubs;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_transact_menu, null, false);
        }

        TransactRecord record = list.get(position);
        TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
        TextView textViewBalls = convertView.findViewById(R.id.textViewBalls);
        TextView textViewBallsPlus = convertView.findViewById(R.id.textViewBallsPlus);

        // A recycled row may carry another type's visibility, so the defaults are restored before
        // the switch.
        textViewBalls.setVisibility(View.VISIBLE);
        textViewBallsPlus.setVisibility(View.GONE);

        switch (record.getRecordType()) {
            case Presents:
                textViewBalls.setText(record.getData());
                // Clears any coin left over from a recycled Bonuses row.
                textViewBalls.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case Bonuses:
                textViewBalls.setText(record.getData());
                // A row recycled from Presents gets the coin back.
                textViewBalls.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_coin, 0);
                break;
            case Invites:
                String data = record.getData();
                textViewBalls.setVisibility(View.GONE);
                textViewBallsPlus.setText(data);
                // A null invite value hides the second view too, so no value is shown.
                textViewBallsPlus.setVisibility(data == null ? View.GONE : View.VISIBLE);
                break;
            default:
                textViewBalls.setVisibility(View.GONE);
                textViewBallsPlus.setVisibility(View.GONE);
        }

        // The title is set for every type, including the default case.
        textViewTitle.setText(record.getTitle(context));

        return convertView;
    }

}
