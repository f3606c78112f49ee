/*
 * Lists places alphabetically with a logo for each. When a favourites set is given, each row also
 * shows a star that toggles the place's favourite state after a confirmation dialog. The
 * constructor sorts the caller's list in place and keeps a reference to the caller's favourites
 * set, so both are shared with the caller and changed through them.
 */
package com.allator.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.allator.R;
import com.allator.beans.Place;
import com.allator.beans.PlaceDetails;
import com.allator.dao.DaoUtils;
import com.allator.loaders.FavoritesLoader;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.dialogs.AppmallDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class PlacesAdapter extends ArrayAdapter<Place> {

    private FavoritesLoader favoritesLoader;

    private HashSet<Integer> favorites;

    private List<Place> list;
    private Context context;

    public PlacesAdapter(Context context, int resource, List<Place> objects, HashSet<Integer> favorites) {
        super(context, resource, objects);
        this.list = objects;
        this.context = context;
        this.favorites = favorites;
        // The sort changes the list that both the caller and the ArrayAdapter hold. It compares
        // titles ignoring case, so "apple" comes before "Banana".
        Collections.sort(objects, new Comparator<Place>() {
            @Override
            public int compare(Place o1, Place o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
        favoritesLoader = new FavoritesLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_place, null, false);
        }

        TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
        ImageView imageViewFav = convertView.findViewById(R.id.imageViewFav);
        ImageView imageViewPrev = convertView.findViewById(R.id.imageViewPreview);

        Place place = list.get(position);
        textViewTitle.setText(place.getTitle());
        if (place.getLogo() != null) Glide.with(context).load(place.getLogo()).into(imageViewPrev);
        // A null set means favourites are off for this list, so the star is hidden.
        if (favorites == null) {
            imageViewFav.setVisibility(View.GONE);
        } else {
            // A filled star marks ids in the set and a gray one marks the rest. The listener is
            // set again on each bind so a recycled row acts on its current place.
            imageViewFav.setImageResource(favorites.contains(place.getId()) ? R.drawable.fav_icon : R.drawable.fav_icon_gray);
            imageViewFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    favoriteAction(place, imageViewFav);
                }
            });
        }

        return convertView;
    }

    private void favoriteAction(final Place place, final ImageView imageViewFav) {
        final AppmallDialog dialog = new AppmallDialog();
        // Whether to add or remove is decided when the dialog opens, from the contents of the set
        // at that moment.
        final boolean favExists = favorites.contains(place.getId());

        PlaceDetails placeDetails = new PlaceDetails();
        placeDetails.setId(place.getId());
        placeDetails.setTitle(place.getTitle());
        placeDetails.setFavLogo(place.getLogo());

        // The dialog's text is passed to it under these argument keys.
        Bundle args = new Bundle();
        args.putString("caption", context.getString(R.string.attention));
        String s;
        // The removal message formats the place title into its string; the add message does not
        // include the title.
        if (favExists) s = String.format(context.getString(R.string.confirm_remove_fav), place.getTitle());
        else s = context.getString(R.string.confirm_add_fav);
        args.putString("description", s);
        args.putString("okTitle", context.getString(R.string.ok));
        args.putString("cancelTitle", context.getString(R.string.cancel));
        dialog.setArguments(args);

        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favExists) {
                    // The local store, the adapter's set, the row icon and the loader are all
                    // updated together so they agree after confirming.
                    DaoUtils.removeFavorite(place.getId());
                    favorites.remove(place.getId());
                    imageViewFav.setImageResource(R.drawable.fav_icon_gray);
                    favoritesLoader.removeUserFavorite(place.getId());
                } else {
                    // Adding stores the details built above: the id, the title, and the logo as
                    // the favourite logo.
                    DaoUtils.createFavorite(placeDetails);
                    favorites.add(place.getId());
                    imageViewFav.setImageResource(R.drawable.fav_icon);
                    favoritesLoader.addUserFavorite(place.getId());
                }
                dialog.dismiss();
            }
        });
        // The context given to the constructor must be a BaseActivity, or this cast throws
        // ClassCastException.
        BaseActivity activity = (BaseActivity) this.context;
        dialog.show(activity.getSupportFragmentManager(), "dialog");
    }

}
