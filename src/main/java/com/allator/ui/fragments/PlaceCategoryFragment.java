/*
 * Lists places read through DaoUtils in two parts. Places with top above zero appear as inflated
 * rows in listViewFavorites, and the rest appear in listViewPlaces through PlacesAdapter. The
 * category ids from the arguments pick which places are read, the selected category narrows both
 * lists, and the search box replaces them with title or tag matches. If the status says places or
 * categories are not yet stored, a splash stays until a LoadPlaces local broadcast triggers the
 * load, and LoadPlacePreview broadcasts redraw a favourite row once its preview arrives. Tapping
 * any place stores the scroll position and opens PlaceDetailsActivity.
 */
package com.allator.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.allator.R;
import com.allator.beans.Favorite;
import com.allator.beans.Place;
import com.allator.beans.PlaceCategory;
import com.allator.beans.Status;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.activities.MainActivity;
import com.allator.ui.activities.PlaceDetailsActivity;
import com.allator.ui.adapters.PlacesAdapter;
import com.allator.ui.utils.TabEnum;
import com.allator.ui.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class PlaceCategoryFragment extends Fragment {
    private static final String TAG = PlaceCategoryFragment.class.getName();
    /**
     * These three fields are filled by ButterKnife.bind in onCreateView and cleared by unbind in
     * onDestroyView, so they are null outside the view's lifetime.
     */
    @BindView(R.id.scrollViewPlaces)
    ScrollView scrollViewPlaces;
    @BindView(R.id.searchViewPlaces)
    SearchView searchView;
    @BindView(R.id.splashLayoutBlank)
    View splashLayoutBlank;
    private ListView listViewPlaces;
    private LinearLayout listViewFavorites;
    private Unbinder unbinder;
    private View rootView;
    /**
     * Places without a positive top value; after populateLists it holds none of the objects in
     * favoritePlaceList, so each place shows in one list only.
     */
    private List<Place> placeList;
    private List<Place> favoritePlaceList;
    private BaseActivity parentActivity;
    /**
     * Narrows both lists in filter; it starts as a category titled with the "all places" string,
     * which filter treats as no narrowing.
     */
    private PlaceCategory selectedCategory;
    /**
     * Ids of liked favourites, handed to each new PlacesAdapter.
     */
    private HashSet<Integer> favorites;
    private PlacesLoadedReceiver placesLoadedReceiver;
    private PhotoLoadedReceiver photoLoadedReceiver;
    /**
     * At most one of the two ids is used, because populateLists checks includedCategoryId first; a
     * value of 0 or below counts as unset.
     */
    private int includedCategoryId;
    private int excludedCategoryId;


    /**
     * Matches the query as a substring of the lowercased title or of any comma-separated tag, and
     * shows the matches in both lists. Tags are compared as stored and only the query is
     * lowercased, so a tag "Кафе" does not contain the query "кафе". If the status says places are
     * not stored, it only shows a message. Any exception in the matching is printed, and the lists
     * stay as they were.
     */
    private void search(String searchQuery) {
        try {
            Status status = DaoUtils.readStatus();
            if (status != null && status.isPlacesUpdatedDone()) {
                List<Place> foundPlaces = new ArrayList<>();
                Locale RUSSIAN = new Locale("ru");
                String queryText = searchQuery.toLowerCase(RUSSIAN);
                List<Place> foundFavoritePlaces = new LinkedList<>();
                for (Place place : placeList) {
                    boolean foundOnTags = false;
                    if (place.getTags() != null) {
                        StringTokenizer st = new StringTokenizer(place.getTags(), ",");
                        while (st.hasMoreTokens()) {
                            String tag = st.nextToken();
                            if (tag.contains(queryText))
                                foundOnTags = true;
                        }
                    }
                    boolean foundOnTitle = place.getTitle().toLowerCase(RUSSIAN).contains(queryText);
                    boolean found = foundOnTags || foundOnTitle;
                    if (found) {
                        foundPlaces.add(place);
                        // A regular place that matched also pulls in a favourite with the same id.
                        for (Place favoritePlace : favoritePlaceList)
                            if (favoritePlace.getId() == place.getId()) {
                                foundFavoritePlaces.add(favoritePlace);
                                break;
                            }
                    }
                }
                // Favourites are also matched on their own, by the same rule as regular places.
                for (Place favoritePlace : favoritePlaceList) {
                    boolean foundOnTags = false;
                    if (favoritePlace.getTags() != null) {
                        StringTokenizer st = new StringTokenizer(favoritePlace.getTags(), ",");
                        while (st.hasMoreTokens()) {
                            String tag = st.nextToken();
                            if (tag.contains(queryText))
                                foundOnTags = true;
                        }
                    }
                    boolean foundOnTitle = favoritePlace.getTitle().toLowerCase(RUSSIAN).contains(queryText);
                    boolean found = foundOnTags || foundOnTitle;
                    if (found) {
                        foundFavoritePlaces.add(favoritePlace);
                    }
                }
                // false makes filter return the lists unchanged, so search results ignore the
                // selected category.
                populateFavoritePlacesList(foundFavoritePlaces, false);
                populatePlacesList(foundPlaces, false);
            } else
                parentActivity.showMessage(getString(R.string.attention), getString(R.string.places_not_loaded));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 for a missing key, so a fragment without these arguments shows all
        // places; getArguments() itself must not be null.
        includedCategoryId = getArguments().getInt("includedCategoryId");
        excludedCategoryId = getArguments().getInt("excludedCategoryId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_place_categories, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        selectedCategory = new PlaceCategory(getString(R.string.all_places_all));

        listViewPlaces = rootView.findViewById(R.id.listViewPlaces);
        listViewFavorites = rootView.findViewById(R.id.listViewFavorites);
        // The listener keeps the ListView and reads the clicked Place from its current adapter.
        listViewPlaces.setOnItemClickListener(new ListItemClickListener(listViewPlaces));

        Utils.changeSearchViewTextColor(searchView);
        // getIdentifier looks up the platform SearchView's own part by name, and its background is
        // cleared only when that part is found.
        int search_plate_id = searchView.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        View search_plate = searchView.findViewById(search_plate_id);
        if (search_plate != null) {
            search_plate.setBackgroundColor(Color.TRANSPARENT);
        }

        int searchButtonId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView buttonSearch = searchView.findViewById(searchButtonId);
        buttonSearch.setImageResource(R.drawable.ic_magnify);
        // MULTIPLY multiplies the magnifier's colours by the primary colour, which keeps the
        // icon's shape.
        int magId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView magImage = searchView.findViewById(magId);
        magImage.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty box restores the full lists filtered by the selected category. One or
                // two characters change nothing, so "ка" keeps the previous results and "каф"
                // searches. Submitting searches at any length.
                if (newText.length() == 0) {
                    populateFavoritePlacesList(favoritePlaceList, true);
                    populatePlacesList(placeList, true);
                } else if (newText.length() > 2) {
                    search(newText);
                }
                return true;
            }
        });

        // Both receivers are registered here for each new view and removed in onDestroyView.
        photoLoadedReceiver = new PhotoLoadedReceiver();
        IntentFilter intentFilter = new IntentFilter(ActionsEnum.LoadPlacePreview.name());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(photoLoadedReceiver, intentFilter);
        placesLoadedReceiver = new PlacesLoadedReceiver();
        IntentFilter intentFilterPlaces = new IntentFilter(ActionsEnum.LoadPlaces.name());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(placesLoadedReceiver, intentFilterPlaces);

        parentActivity = (BaseActivity) getActivity();
        Status status = DaoUtils.readStatus();
        // Both flags must be set before the lists are read; otherwise the splash stays until
        // PlacesLoadedReceiver runs populateLists.
        if (status != null && status.isPlacecatUpdatedDone() && status.isPlacesUpdatedDone()) {
            splashLayoutBlank.setVisibility(View.GONE);
            parentActivity.hideProgress();
            populateLists();
        } else {
            splashLayoutBlank.setVisibility(View.VISIBLE);
        }

        // Restores the scroll position saved in onItemClickHandler, once, after the first layout.
        // Each list (by includedCategoryId) keeps its own. A negative coordinate skips the scroll.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = Utils.loadInt(getContext(), "pPositionX" + includedCategoryId);
                int y = Utils.loadInt(getContext(), "pPositionY" + includedCategoryId);
                if (x >= 0 && y >= 0)
                    scrollViewPlaces.smoothScrollTo(x, y);
                Log.i(OffersFragment.class.getName(), "OnGlobalLayoutListener");
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        return rootView;
    }

    private void populateLists() {
        // With both ids above zero only the included one is used; with neither, every place is
        // read.
        if (includedCategoryId > 0)
            placeList = DaoUtils.readPlacesIncludedCategoryOnly(includedCategoryId);
        else if (excludedCategoryId > 0)
            placeList = DaoUtils.readPlacesExcludedCategory(excludedCategoryId);
        else
            placeList = DaoUtils.readPlaces();
        // A fresh set is built on each call, so favourites unliked since the last load drop out.
        favorites = new HashSet<>();
        List<Favorite> favoritesList = DaoUtils.readLikedFavorites();
        for (Favorite favorite : favoritesList)
            favorites.add(favorite.getId());
        favoritePlaceList = new LinkedList<>();
        for (Place place : placeList)
            if (place.getTop() > 0)
                favoritePlaceList.add(place);

        // removeAll drops the same objects just copied into favoritePlaceList, which leaves
        // placeList with only places whose top is zero or below.
        placeList.removeAll(favoritePlaceList);

        // Both lists are drawn with exact category matching, so a category chosen earlier still
        // applies after a reload.
        populatePlacesList(placeList, true);
        populateFavoritePlacesList(favoritePlaceList, true);

        // показать подсказку только если еще не переходили на категорию магазинов/рестораны
        if (!Utils.loadBoolean(getContext(), "enteredPlaces"))
            parentActivity.showPlacesTip();
    }

    /**
     * With exactCatMatch true and a category other than the two "all" titles, it keeps places
     * whose catId or any entry in cats equals the category id. For category 7, a place with catId
     * 3 and cats [5, 7] is kept, and one with catId 3 and no cats is not. In every other case it
     * returns the given list itself, not a copy.
     */
    public List<Place> filter(List<Place> placeList, boolean exactCatMatch) {
        List<Place> foundPlaces = new ArrayList<>();
        String title = selectedCategory.getTitle();
        if (title.equals(getString(R.string.all_places_all)) || title.equals(getString(R.string.all_restaurants))) {
            foundPlaces = placeList;
        } else if (exactCatMatch) {
            for (Place place : placeList) {
                if (place.getCatId() == selectedCategory.getId())
                    foundPlaces.add(place);
                else if (place.getCats() != null)
                    for (Integer cat : place.getCats()) {
                        if (cat.intValue() == selectedCategory.getId()) {
                            foundPlaces.add(place);
                            break;
                        }
                    }
            }
        } else {
            foundPlaces = placeList;
        }
        return foundPlaces;
    }

    /**
     * Builds a new adapter from the filtered list on each call; any exception is printed and
     * swallowed.
     */
    private synchronized void populatePlacesList(List<Place> placeList, boolean exactCatMatch) {
        try {
            List<Place> foundPlaces = filter(placeList, exactCatMatch);
            PlacesAdapter adapter = new PlacesAdapter(parentActivity, R.layout.list_item_place, foundPlaces, favorites);
            listViewPlaces.setAdapter(adapter);
            Utils.setListViewHeightBasedOnChildren(listViewPlaces);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void populateFavoritePlacesList(List<Place> favoritePlaceList, boolean exactCatMatch) {
        try {
            // Old rows are removed first, so each call shows exactly the filtered places.
            listViewFavorites.removeAllViews();
            List<Place> foundPlaces = filter(favoritePlaceList, exactCatMatch);
            for (Place place : foundPlaces) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.list_item_favorite_place, null, false);
                // The place id tag lets PhotoLoadedReceiver find this row later, whatever its
                // position.
                rowView.setTag(R.id.placeId, place.getId());
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickHandler(place);
                    }
                });
                fillFavoriteView(rowView, place);
                listViewFavorites.addView(rowView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(photoLoadedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(placesLoadedReceiver);
        unbinder.unbind();
    }

    private void fillFavoriteView(View rowView, Place place) {
        TextView textViewTitle = rowView.findViewById(R.id.textViewPlaceTitle);
        ImageView imageViewLargeImage = rowView.findViewById(R.id.imageViewLargeImage);
        textViewTitle.setText(place.getTitle());
        // Without a preview the row keeps the layout's progress bar, and PhotoLoadedReceiver calls
        // this again once the preview is loaded. Glide.with(this) ties the load to this fragment's
        // lifecycle.
        if (place.getPreview() != null) {
            rowView.findViewById(R.id.progressBarLoadPreview).setVisibility(View.GONE);
            imageViewLargeImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(place.getPreview()).into(imageViewLargeImage);
        }
    }

    private void onItemClickHandler(Place place) {
        Status status = DaoUtils.readStatus();
        if (status.isPlacesUpdatedDone()) {
            // The position is stored under keys ending in includedCategoryId, the same keys the
            // layout listener in onCreateView reads back when the view is rebuilt.
            int x = scrollViewPlaces.getScrollX();
            int y = scrollViewPlaces.getScrollY();
            Utils.storeInt(parentActivity, "pPositionX" + includedCategoryId, x);
            Utils.storeInt(parentActivity, "pPositionY" + includedCategoryId, y);
            Intent intent = new Intent(getActivity(), PlaceDetailsActivity.class);
            intent.putExtra("categoryId", place.getCatId());
            intent.putExtra("placeId", place.getId());
            intent.putExtra("activity", MainActivity.class.getCanonicalName());
            // A positive included id opens the details on the restaurant tab, and anything else on
            // the places tab.
            TabEnum tab = includedCategoryId > 0 ? TabEnum.Restaurants : TabEnum.Places;
            intent.putExtra("tab", tab.name());
            startActivity(intent);
        } else
            parentActivity.showMessage(getString(R.string.attention), getString(R.string.places_not_loaded));
    }

    /**
     * Clears the search text without submitting it, then redraws both full lists filtered to the
     * new category.
     */
    public void populateByCategory(PlaceCategory placeCategory) {
        selectedCategory = placeCategory;
        searchView.setQuery("", false);
        populateFavoritePlacesList(favoritePlaceList, true);
        populatePlacesList(placeList, true);
    }

    /**
     * Runs on each LoadPlaces broadcast while the view exists and rebuilds both lists from the
     * stored data.
     */
    private class PlacesLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "places receiver onReceive in place category fargment");
            parentActivity.hideProgress();
            splashLayoutBlank.setVisibility(View.GONE);
            populateLists();
        }
    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        ListView listView;

        public ListItemClickListener(ListView listView) {
            this.listView = listView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the adapter's current list, so the Place is the one in the tapped
            // row.
            Place place = (Place) listView.getAdapter().getItem(position);
            onItemClickHandler(place);
        }
    }

    private class PhotoLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing placeId extra reads as 0.
            int placeId = intent.getIntExtra("placeId", 0);
            try {
                for (Place place : favoritePlaceList)
                    if (place.getId() == placeId) {
                        // Rows are matched by their place id tag, and only the first
                        // favoritePlaceList.size() children are visited; any exception is printed.
                        for (int i = 0; i < favoritePlaceList.size(); i++) {
                            View view = listViewFavorites.getChildAt(i);
                            if ((int) view.getTag(R.id.placeId) == place.getId()) {
                                fillFavoriteView(view, place);
                                view.invalidate();
                            }
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "place category photo is updated in UI");
        }
    }
}
