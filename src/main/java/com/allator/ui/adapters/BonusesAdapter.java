/*
 * Lists bonuses in a RecyclerView, with one extra header row at position 0 before them. Each
 * adapter position maps to the list entry one place earlier, and the view type picks the header or
 * item layout. Every holder gets a click listener that passes the tapped adapter position to the
 * ResultReceiver as its result code. The holder fills the header from the stored user info or
 * service data, and fills each item from its Bonus, loading the picture with Glide.
 */
package com.allator.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.allator.R;
import com.allator.beans.Bonus;
import com.allator.beans.MenuRecordType;
import com.allator.beans.ServiceData;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.ui.activities.MainActivity;
import com.allator.ui.activities.TransactProfileActivity;

import java.util.List;

public class BonusesAdapter extends RecyclerView.Adapter<BonusesAdapter.IconViewHolder> {

    private ResultReceiver receiver;
    private Context context;
    private List<Bonus> list;
    private UserInfo userInfo;

    /**
     * The user info is read once here and only seeds each holder; the header reads it again when
     * it is bound.
     */
    public BonusesAdapter(List<Bonus> list, ResultReceiver receiver) {
        this.list = list;
        this.userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
        this.receiver = receiver;
    }

    public BonusesAdapter(Context context, int resource, List<Bonus> objects) {
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        // Only the header has view type 0, because getItemViewType returns the position itself;
        // every other position gets the item layout.
        int id = viewType == 0 ? R.layout.bonus_text_view : R.layout.list_item_bonus;

        View view = LayoutInflater.from(context).inflate(id, parent, false);

        // The result code is the adapter position, which counts the header. With three bonuses,
        // tapping position 2 shows list.get(1) and sends 2.
        return new IconViewHolder(view, new OfferAdapter.ClickListener() {
            @Override
            public void onClick(int position) {
                receiver.send(position, null);
            }
        }, userInfo);

    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        // Position 0 passes a null bonus because the header needs none; later positions step back
        // one to skip the header.
        holder.setupViews(position == 0 ? null : list.get(position-1), position);
    }

    @Override
    public int getItemCount() {
        // One more than the list, for the header, so an empty list still shows the header by
        // itself.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Holds the views of either the header or an item row; any view missing from the bound layout
     * stays null.
     */
    static class IconViewHolder extends RecyclerView.ViewHolder {

        OfferAdapter.ClickListener listener;

        @BindView(R.id.imageViewBonus)
        ImageView imageViewBonus;

        @BindView(R.id.textViewTitle)
        TextView textViewTitle;

        @BindView(R.id.textViewPrice)
        TextView textViewPrice;

        @BindView(R.id.textViewMark)
        TextView textViewMark;

        @BindView(R.id.container)
        View container;

        @BindView(R.id.rootLayout)
        View rootLayout;

        UserInfo userInfo;
        Context context;
        ServiceData data;

        public IconViewHolder(View view, OfferAdapter.ClickListener listener, UserInfo userInfo) {
            super(view);
            ButterKnife.bind(this, view);
            this.listener = listener;
            this.userInfo = userInfo;
            this.context = view.getContext();
            // Service data is read once per holder; when it is null, the header falls back to the
            // title string.
            this.data = DaoUtils.readServiceData();
        }

        public void setupViews(Bonus o, int pos) {
            // Header row. Balance is shown when an auth key exists, read from the stored account
            // that each account load updates; otherwise a title with a highlighted subtitle is shown.
            if (pos == 0) {
                //mark
                if (UserInfo.AUTH_KEY != null) {
                    container.setVisibility(View.VISIBLE);
                    userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
                    textViewMark.setText(userInfo.getBalance() + "");
                } else {
                    container.setVisibility(View.GONE);
                    String pre = data != null ? data.getParking() : context.getString(R.string.bonuses_title);
                    String post = " "+ context.getString(R.string.bonuses_subtitle);
                    String html = Html.fromHtml(pre + post).toString();
                    Spannable spannable = new SpannableString(html);
                    // The subtitle is searched for in the text after markup is removed, and the
                    // colour span covers exactly its length from that index.
                    int idx = html.indexOf(post);
                    spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.accent2)), idx, idx+post.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textViewTitle.setText(spannable);
                }
            } else {
                rootLayout.setVisibility(View.VISIBLE);
                textViewTitle.setText(o.getTitle());
                textViewPrice.setText(String.valueOf(o.getPrice()));
                Resources resources = textViewTitle.getContext().getResources();
                int r = resources.getDimensionPixelSize(R.dimen.corner);
                MultiTransformation multi = new MultiTransformation(new FitCenter(), new RoundedCorners(r));
                // Glide first fits the image inside the view, then rounds its corners by the
                // corner dimension in pixels.
                Glide.with(imageViewBonus).load(o.getImage()).transform(multi).into(imageViewBonus);
                // This listener replaces the debounced one the binding put on rootLayout. Item
                // taps therefore report pos through the adapter's receiver instead of calling
                // onTitle.
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(pos);
                    }
                });
            }
        }

        @OnClick(R.id.rootLayout)
        @Optional
        public void onTitle() {
            // Acts only on the header: signed out it opens About, signed in (balance shown) the
            // transaction profile. Item layouts may have no container, which the null check covers.
            if (container != null && container.getVisibility() == View.GONE) {
                Intent i = new Intent(context, MainActivity.class);
                i.putExtra("tab", MenuRecordType.About.name());
                context.startActivity(i);
            } else if (container != null) {
                context.startActivity(new Intent(context, TransactProfileActivity.class));
            }
        }

    }

}
