/*
 * Drives the map/parking tab: setView reads the type, selected place, map code, parking number and
 * parking data stored earlier through the setters, shows the matching toolbar and swaps in a map,
 * parking or parking-set fragment. For the map it keeps the MapFragment and listens to its mode
 * events to switch between the map and route toolbars. Two popups share the current floor with
 * that fragment: the floor chooser loads the chosen floor's map and re-runs the search, and the
 * place list jumps to the chosen place, loading its floor first if needed. Search text of three or
 * more characters queries places by title and falls back to tags.
 */
package com.allator.ui.mvp.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allator.R;
import com.allator.beans.AMap;
import com.allator.beans.Place;
import com.allator.dao.DaoUtils;
import com.allator.ui.InterchangeListener;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.adapters.ListPopupAdapter;
import com.allator.ui.fragments.MapFragment;
import com.allator.ui.fragments.ParkingFragment;
import com.allator.ui.fragments.ParkingSetFragment;
import com.allator.ui.mvp.MapParkingView;
import com.allator.ui.utils.MapMode;
import com.allator.ui.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

@SuppressWarnings("deprecation")
public class MapParkingViewImpl implements MapParkingView {

    /**
     * floor is 1-based, and floors[floor - 1] is its title; type 1 means the map screen and any
     * other value the parking screen.
     */
    private int floor, placeId, type;
    private BaseActivity context;
    private MapFragment mapFragment;
    private ListPopupWindow mapFloorListPopupWindow, placesListPopupWindow;
    private String[] floors;
    /**
     * Results of the last title search, in the same order as the place popup rows, so a row
     * position indexes it directly.
     */
    private List<Place> placeList;
    private String mapCode, parkingId;
    /**
     * When both are non-null, setView opens the parking-set screen with them instead of the plain
     * parking screen.
     */
    private String num, numUpdated;
    private boolean routeTo, showBackButton;
    private String searchString;
    private List<View> navViewList;

    public MapParkingViewImpl(BaseActivity context) {
        this.context = context;
        // Floor titles; entry i names floor i + 1, which is how changeTitle and both popup
        // handlers index it.
        floors = context.getResources().getStringArray(R.array.floors);
        mapFloorListPopupWindow = new ListPopupWindow(context);
        mapFloorListPopupWindow.setContentWidth(Utils.getFullWidth(context));

        placesListPopupWindow = new ListPopupWindow(context);
        placesListPopupWindow.setContentWidth(Utils.getFullWidth(context));

        placesListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                try {
                    Place place = placeList.get(pos);

                    // When the place is on a different floor, that floor's map is loaded into the
                    // fragment first, so the highlight runs on the map that holds the place.
                    if (place.getFloor() != floor) {
                        floor = place.getFloor();
                        setFloor(floor);
                        AMap aMap = DaoUtils.readMap(floor);
                        mapFragment.setData(aMap);
                        mapFragment.showData();
                    }
                    setSelectedPlaceId(place.getId());
                    mapFragment.setSelectedPlaceId(placeId);
                    mapFragment.highlightAndShiftToPlace(2.0F);
                    // changeTitle takes a 0-based index, so floor 2 shows floors[1].
                    changeTitle(floor - 1);
                    placesListPopupWindow.dismiss();
                } catch (Exception e) {
                    context.showMessage(context.getString(R.string.error), context.getString(R.string.request_to_developer));
                }

            }
        });

        mapFloorListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // Row positions are 0-based and floors 1-based: picking the second row (pos 1)
                    // loads floor 2 and shows floors[1] as the title.
                    floor = pos + 1;
                    AMap aMap = DaoUtils.readMap(floor);
                    mapFragment.setData(aMap);
                    mapFragment.showData();
                    changeTitle(pos);
                    context.findViewById(R.id.layoutFloorSpinner).setSelected(false);
                    mapFloorListPopupWindow.dismiss();
                    // Re-runs the current search so that tag results are filtered against the
                    // newly chosen floor.
                    search();
                } catch (Exception e) {
                    context.showMessage(context.getString(R.string.error), context.getString(R.string.request_to_developer));
                }
            }
        });

    }

    public void showFloorChooser(View view) {
        // Keeps only the first three floor titles, matching the three per-floor counters used by
        // search; a shorter array would be padded with nulls.
        floors = Arrays.copyOf(floors, 3);
        ListPopupAdapter adapter = new ListPopupAdapter(context, R.layout.list_item_floor, floors);
        mapFloorListPopupWindow.setAdapter(adapter);
        mapFloorListPopupWindow.setAnchorView(view);
        mapFloorListPopupWindow.setVerticalOffset(context.getResources().getDimensionPixelOffset(R.dimen.floor_offset));
        mapFloorListPopupWindow.show();
        // Marks the floor spinner as selected while the popup is open; the floor click handler
        // clears the mark.
        context.findViewById(R.id.layoutFloorSpinner).setSelected(true);
    }

    public MapFragment getFragment() {
        return mapFragment;
    }

    /**
     * Call this after the setters, because it reads type, placeId, mapCode, parkingId, routeTo and
     * the parking data when it builds the fragment. navViewList may be null; then no bottom-bar
     * item is marked and the mode handling never shows or hides the bottom bar.
     */
    public void setView(View containerView, View rootView, List<View> navViewList) {
        View mainToolBar = rootView.findViewById(R.id.mainToolBar);
        View mapToolBar = rootView.findViewById(R.id.mapToolBar);
        View placeToolBar = rootView.findViewById(R.id.placeToolBar);
        View parkingToolBar = rootView.findViewById(R.id.parkingToolBar);
        View routeToolBar = rootView.findViewById(R.id.routeToolBar);

        this.navViewList = navViewList;

        placeToolBar.setVisibility(View.GONE);
        mainToolBar.setVisibility(View.GONE);
        mapToolBar.setVisibility(View.GONE);
        routeToolBar.setVisibility(View.GONE);
        parkingToolBar.setVisibility(View.VISIBLE);
        try {
            // Starts as a plain Fragment. If type is 1 but the stored map status fails validation,
            // it stays that way, the check below rejects it, and the map-not-loaded message is
            // shown.
            Fragment fragment = new Fragment();
            if (type == 1) {
                mapToolBar.setVisibility(View.VISIBLE);
                parkingToolBar.setVisibility(View.GONE);
                if (Utils.validateTotalMapStatus(DaoUtils.readStatus())) {
                    Place place = DaoUtils.readPlace(placeId);
                    // Uses the selected place's floor when that place exists, else the current
                    // floor if it is set, else floor 1. So with an unknown placeId and floor 0,
                    // the first floor is loaded.
                    floor = place != null ? place.getFloor() : floor > 0 ? floor : 1;
                    AMap aMap = DaoUtils.readMap(floor);
                    mapFragment = new MapFragment();
                    mapFragment.setSelectedPlaceId(placeId);
                    mapFragment.setSelectedMapCode(mapCode);
                    mapFragment.setParkingNumber(parkingId);
                    mapFragment.setRouteTo(routeTo);
                    mapFragment.setData(aMap);
                    switchToolbar(MapMode.MODE_MAP, floor, mapToolBar, routeToolBar);
                    mapFragment.addListener(new InterchangeListener<String>() {
                        @Override
                        public void dataChanged(String data) {
                            // data is "<MapMode name>[,<floor number>]"
                            StringTokenizer st = new StringTokenizer(data, ",");
                            String modeName = st.nextToken();
                            // For "MODE_ROUTE,2" this yields MODE_ROUTE and floor 2; with no
                            // second token the floor is 0, and MODE_MAP then leaves the floor
                            // label unchanged.
                            int floorNumber = st.hasMoreElements() ? Integer.valueOf(st.nextToken()) : 0;
                            MapMode mode = MapMode.valueOf(modeName);
                            switchToolbar(mode, floorNumber, mapToolBar, routeToolBar);
                        }
                    });
                    fragment = mapFragment;
                }
            } else {
                if (num != null && numUpdated != null) {
                    ParkingSetFragment parkingSetFragment = new ParkingSetFragment();
                    parkingSetFragment.setData(num, numUpdated);
                    fragment = parkingSetFragment;
                } else
                    fragment = new ParkingFragment();
            }
            // Only the three known screen fragments are committed; the plain placeholder left by a
            // map status that fails validation falls through to the message.
            if (fragment != null && (fragment instanceof MapFragment || fragment instanceof ParkingFragment) || fragment instanceof ParkingSetFragment) {
                if (this.navViewList != null) {
                    int i = 0;
                    for (View navView : this.navViewList)
                        navView.setSelected(i++ == type - 1);
                }
                FragmentManager fm = context.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(containerView.getId(), fragment);
                fragmentTransaction.commit();
                fm.executePendingTransactions();
                // Shows the map tip on entering the map as long as the stored "enteredMap" flag is
                // false.
                if (type == 1 && !Utils.loadBoolean(context, "enteredMap"))
                    context.showMapTip();
            } else
                context.showMessage(context.getString(R.string.message), context.getString(R.string.map_not_loaded));

        } catch (Exception e) {
            // Any exception while building or committing the screen is reported as a generic
            // error.
            context.showMessage(context.getString(R.string.error), context.getString(R.string.request_to_developer));
        }
    }

    public void setSelectedPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public void setSelectedMapCode(String mapCode) {
        this.mapCode = mapCode;
    }

    public void setSelectedParkingId(String parkingId) {
        this.parkingId = parkingId;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Passing two nulls clears both values. Otherwise only non-null arguments overwrite, so
     * setParkingData("12", null) keeps the earlier numUpdated.
     */
    public void setParkingData(String num, String numUpdated) {
        if (num == null && numUpdated == null) {
            this.num = null;
            this.numUpdated = null;
        }
        if (num != null)
            this.num = num;
        if (numUpdated != null)
            this.numUpdated = numUpdated;
    }

    public void setRouteTo(boolean routeTo) {
        this.routeTo = routeTo;
    }

    public void setShowBackButton(boolean isShowBackButton) {
        this.showBackButton = isShowBackButton;
    }

    /**
     * MODE_MAP shows the map toolbar and the bottom bar, MODE_ROUTE shows the route toolbar with its
     * floor, and MODE_ROUTE_PREPARE hides the bottom bar. Other modes change nothing.
     */
    private void switchToolbar(MapMode mode, int floor, View mapToolBar, View routeToolbar) {
        switch (mode) {
            case MODE_MAP:
                // The bottom bar is the parent of the first nav view; MODE_ROUTE_PREPARE hides
                // that same view.
                if (navViewList != null) ((View) navViewList.get(0).getParent()).setVisibility(View.VISIBLE);
                mapToolBar.setVisibility(View.VISIBLE);
                routeToolbar.setVisibility(View.GONE);
                ImageButton buttonBack = mapToolBar.findViewById(R.id.imageButtonBack);
                ImageButton buttonProfile = mapToolBar.findViewById(R.id.imageButtonProfile);
                // The back button replaces the profile button when the map was opened for a route
                // or the caller asked for it.
                if (routeTo || showBackButton) {
                    buttonBack.setVisibility(View.VISIBLE);
                    buttonProfile.setVisibility(View.GONE);
                } else {
                    buttonBack.setVisibility(View.GONE);
                    buttonProfile.setVisibility(View.VISIBLE);
                }
                // Floor 0 comes from a mode event without a floor number and leaves the label as
                // it was.
                if (floor > 0) {
                    TextView textViewFloor = mapToolBar.findViewById(R.id.textViewFloor);
                    textViewFloor.setText(floor + " " + context.getString(R.string.floor));
                }
                break;
            case MODE_ROUTE:
                mapToolBar.setVisibility(View.GONE);
                routeToolbar.setVisibility(View.VISIBLE);
                TextView textViewRoute = routeToolbar.findViewById(R.id.textViewFloor);
                textViewRoute.setText(context.getString(R.string.route) + " " + floor + " " + context.getString(R.string.floor));
                break;
            case MODE_ROUTE_PREPARE:
                if (navViewList != null) {
                    View bottomBar = (View) navViewList.get(0).getParent();
                    bottomBar.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Storing the text runs the search at once, so every text change queries the DAO.
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString;
        search();
    }

    private void search() {
        // Null, or fewer than three characters, does nothing and leaves the map and popups as they
        // are.
        if (searchString != null && searchString.length() > 2) {
            // The text is lowercased with Russian rules before either DAO query.
            Locale locale = new Locale("ru");
            String search = searchString.toLowerCase(locale);
            List<Place> placeList = DaoUtils.searchByTitle(search);
            // Title matches open the place popup; only when there are none do tag matches drive
            // the map.
            if (placeList.size() == 0) {
                List<Place> tagPlaceList = DaoUtils.searchByTags(search);
                List<Place> filteredList = new ArrayList<>();
                // Slot f - 1 counts tag matches on floor f, so place floors must lie in 1..3 here.
                int[] floorsCounter = new int[3];
                for (Place place : tagPlaceList) {
                    if (place.getFloor() == floor)
                        filteredList.add(place);
                    floorsCounter[place.getFloor() - 1]++;
                }
                // nothing on the current floor: switch to the floor with the most matches
                if (filteredList.size() == 0 && tagPlaceList.size() > 0) {
                    // Only a strictly larger count replaces the best, so ties pick the lower
                    // floor. Counts {2,2,0} give floor 1. No matches at all keep the floor.
                    int index = 0, max = Integer.MIN_VALUE;
                    for (int i = 0; i < 3; i++)
                        if (max < floorsCounter[i]) {
                            max = floorsCounter[i];
                            index = i;
                        }
                    floor = index + 1;
                    for (Place place : tagPlaceList)
                        if (place.getFloor() == floor)
                            filteredList.add(place);
                    changeTitle(index);
                    AMap aMap = DaoUtils.readMap(floor);
                    mapFragment.setData(aMap);
                    mapFragment.showData();
                }
                // Shows the tag matches on the displayed floor; the list is empty when no tag
                // matched at all.
                mapFragment.showSearchResults(filteredList);
            } else {
                // Kept for the place popup click handler, which indexes it by row position.
                this.placeList = placeList;
                String[] titles = new String[this.placeList.size()];
                int i = 0;
                for (Place place : this.placeList)
                    titles[i++] = place.getTitle();
                ListPopupAdapter adapter = new ListPopupAdapter(context, R.layout.list_item_floor, titles);
                placesListPopupWindow.setAdapter(adapter);
                // The title list drops down under the search field.
                placesListPopupWindow.setAnchorView(context.findViewById(R.id.editTextSearch));
                placesListPopupWindow.show();
            }
        }
    }

    /**
     * Looks the floor label up in the activity; index is 0-based into floors, so changeTitle(0)
     * shows the first floor's title.
     */
    private void changeTitle(int index) {
        TextView textViewFloor = context.findViewById(R.id.textViewFloor);
        textViewFloor.setText(floors[index]);
    }
}
