/*
 * Shows discount card categories in a RecyclerView, one row each. The layout depends on the size
 * of the whole list rather than on the row. Each holder writes the category title, and the first
 * three characters of that title, into its two text views.
 */
package com.allator.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.allator.R;
import com.allator.beans.DiscountCard;

import java.util.List;

public class DiscountAdapter extends RecyclerView.Adapter<DiscountAdapter.IconViewHolder> {

    private Context context;
    private List<DiscountCard.Cat> list;

    public DiscountAdapter(List<DiscountCard.Cat> list) {
        this.list = list;
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        int id = viewType == 0 ? R.layout.list_item_discount_1 : R.layout.list_item_discount_2;

        View view = LayoutInflater.from(context).inflate(id, parent, false);

        return new IconViewHolder(view);

    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        holder.setupViews(list.get(position), position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one type: a list with one item uses the first layout, and any longer list
        // uses the second layout for every row.
        return list.size() == 1 ? 0 : 1;
    }

    static class IconViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.textViewInfo)
        TextView textViewInfo;

        @BindView(R.id.textViewPercent)
        TextView textViewPercent;

        public IconViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void setupViews(DiscountCard.Cat o, int pos) {
            textViewInfo.setText(o.title);
            // Takes the first three characters, so "25% off" gives "25%"; a title shorter than
            // three characters makes substring throw.
            textViewPercent.setText(o.title.substring(0, 3));
        }

    }

}
