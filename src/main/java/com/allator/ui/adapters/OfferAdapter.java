/*
 * Shows offers in a RecyclerView using a single row layout. Each holder sets the title and loads
 * the offer image through Glide with fit-center and rounded corners. A tap on the image calls the
 * adapter's listener, which sends the row position to the ResultReceiver as its result code, with
 * no extras. ClickListener is the small callback type that both this adapter and the bonuses
 * adapter pass into their holders.
 */
package com.allator.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.allator.R;
import com.allator.beans.Offer;

import java.util.List;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.IconViewHolder> {

    private ResultReceiver receiver;

    private Context context;
    private List<Offer> list;

    public OfferAdapter(List<Offer> list, ResultReceiver receiver) {
        this.list = list;
        this.receiver = receiver;
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_offer2, parent, false);

        // The receiver gets only the position, so the caller maps it back to the offer list it
        // supplied; no bundle is sent.
        return new IconViewHolder(view, new ClickListener() {
            @Override
            public void onClick(int position) {
                receiver.send(position, null);
            }
        });

    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        holder.setupViews(list.get(position), position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class IconViewHolder extends RecyclerView.ViewHolder {

        ClickListener listener;

        @BindView(R.id.imageViewOfferImage)
        ImageView imageViewOfferImage;

        @BindView(R.id.progressBarDefault)
        View progressBarDefault;

        @BindView(R.id.textViewOfferTitle)
        TextView textViewOfferTitle;

        public IconViewHolder(View view, ClickListener listener) {
            super(view);
            ButterKnife.bind(this, view);
            this.listener = listener;
        }

        public void setupViews(Offer o, int pos) {
            textViewOfferTitle.setText(o.getTitle());
            Resources resources = imageViewOfferImage.getContext().getResources();
            int r = resources.getDimensionPixelSize(R.dimen.corner);
            MultiTransformation multi = new MultiTransformation(new FitCenter(), new RoundedCorners(r));
            // The corner radius is the corner dimension converted to pixels, applied after the
            // image is fitted.
            Glide.with(imageViewOfferImage).load(o.getImage()).apply(RequestOptions.bitmapTransform(multi)).into(imageViewOfferImage);
            // The indicator is hidden as soon as the load is requested, not when the image
            // arrives.
            progressBarDefault.setVisibility(View.GONE);

            // Only the image is clickable. pos is captured at bind time, so it is the position
            // this holder was last bound to.
            imageViewOfferImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(pos);
                }
            });
        }

    }

    interface ClickListener {
        void onClick(int index);
    }

}
