/*
 * Shows matching places in a list as the user types and hands a tapped place to onPlaceChosen. The
 * adapter wraps the places field itself, so search changes that list in place and then notifies
 * the adapter. Subclasses change what a chosen place does by overriding onPlaceChosen.
 */
package com.allator.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.allator.R;
import com.allator.beans.Place;
import com.allator.beans.Status;
import com.allator.dao.DaoUtils;
import com.allator.ui.adapters.SearchResAdapter;
import com.allator.ui.views.SearchComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen place search over titles and tags, from three characters on. A found place opens
 * PlaceDetailsActivity, whose back button returns here.
 */
public class SearchActivity extends BaseActivity {
    /**
     * The same list object backs the adapter; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private List<Place> places = new ArrayList<>();
    private SearchResAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        adapter = new SearchResAdapter(this, R.layout.list_item_search, places);
        ListView listView = findViewById(R.id.listViewSearch);
        listView.setAdapter(adapter);
        // The position indexes places directly, which matches the adapter's rows.
        listView.setOnItemClickListener((parent, view, position, id) -> onPlaceChosen(places.get(position)));

        new SearchComponent(this, findViewById(android.R.id.content)) {
            @Override
            public void doSearch(String text) {
                search(text);
            }
        }.init();
    }

    /**
     * Shorter queries clear the list. Until the places are loaded only a notice is shown.
     */
    private void search(String text) {
        places.clear();
        // More than two characters are needed. For example, "ca" only clears the list, while "caf"
        // searches.
        if (text.length() > 2) {
            Status status = DaoUtils.readStatus();
            if (status != null && status.isPlacesUpdatedDone()) {
                // The query is lowercased with Russian locale rules before DaoUtils.search.
                places.addAll(DaoUtils.search(text.toLowerCase(new Locale("ru"))));
            } else {
                // The notice appears on every long enough query typed before the places are
                // loaded.
                showMessage(getString(R.string.attention), getString(R.string.places_not_loaded));
            }
        }
        adapter.notifyDataSetChanged();
    }

    protected void onPlaceChosen(Place place) {
        Intent intent = new Intent(this, PlaceDetailsActivity.class);
        intent.putExtra("placeId", place.getId());
        intent.putExtra("categoryId", place.getCatId());
        // Names this class as the origin for PlaceDetailsActivity; this screen then finishes.
        intent.putExtra("activity", SearchActivity.class.getCanonicalName());
        startActivity(intent);
        finish();
    }
}
