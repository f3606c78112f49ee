/*
 * Shows one floor of a map in a MapView, lets the user pan, pinch and tap it, and builds routes
 * between two chosen points floor by floor. The map comes from the inherited data field, and mode
 * and floor changes go out through listener.dataChanged as "MODE,floor" strings. Tapping a place
 * fills a sliding info panel, either from the database or from a service whose broadcast
 * PlaceDetailsLoadedReceiver handles. Route ends A and B come from that panel or from
 * RoutePointActivity, and loadRoute asks MapLoader for a route once both are set.
 * RouteLoadedReceiver then draws one segment at a time, and the previous and next buttons step
 * through the segments. The view matrix is kept in the "prefs" SharedPreferences so scale survives
 * view recreation.
 */
package com.allator.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.allator.GA;
import com.allator.R;
import com.allator.beans.AMap;
import com.allator.beans.MapOverlay;
import com.allator.beans.Offer;
import com.allator.beans.Place;
import com.allator.beans.PlaceCategory;
import com.allator.beans.PlaceDetails;
import com.allator.beans.PlaceMap;
import com.allator.beans.RoutePoint;
import com.allator.beans.ScreenName;
import com.allator.dao.DaoUtils;
import com.allator.dao.DatabaseHelper;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.AppmallService;
import com.allator.loaders.MapLoader;
import com.allator.ui.InterchangeListener;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.activities.MainActivity;
import com.allator.ui.activities.OfferDetailsActivity;
import com.allator.ui.activities.PlaceDetailsActivity;
import com.allator.ui.activities.RoutePointActivity;
import com.allator.ui.utils.ColorizedPrefixEnum;
import com.allator.ui.utils.MapMode;
import com.allator.ui.utils.TabEnum;
import com.allator.ui.utils.Utils;
import com.allator.ui.views.ABLayout;
import com.allator.ui.views.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MapFragment extends HelperFragment<AMap, String> {
    private final static String TAG = MapFragment.class.getName();
    /**
     * Id of the highlighted place; values of 0 or less mean none. It is set by the setter, by a
     * tap on the map and by route selection, and PlaceDetailsLoadedReceiver reads it back when the
     * details arrive.
     */
    private int selectedPlaceId;
    private float density;
    /**
     * Route start and end points. loadRoute sends a request only when both are non-null, and
     * cancelRouteAnimation clears both.
     */
    private PlaceMap placeMapA;
    private PlaceMap placeMapB;
    /**
     * Mapcode that gets colorized. When it and parkingNumber are both non-null, a PlaceMap is
     * built from them with parkingNumber as its title, with no database lookup.
     */
    private String selectedMapCode;
    private String parkingNumber;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private PlaceDetailsLoadedReceiver placeDetailsLoadedReceiver;
    /**
     * Set on the first onScale and cleared only on the next ACTION_DOWN, so onScroll ignores the
     * rest of a pinch gesture and the map does not pan while it zooms.
     */
    private boolean scaling = false;
    /**
     * Top of the info panel once it has slid in. It is NaN while the panel is hidden.
     */
    private float placeInfoBorderY = Float.NaN;

    /**
     * 0 means no lower bound has been computed yet. The first call to scale sets it to the smaller
     * of the current matrix scale and 0.2.
     */
    private float minScale = 0;
    private float maxScale = 4;
    /**
     * Multiplier applied to the stored default scale by highlightAndShiftToPlace.
     */
    private float defScale = 2;

    private ABLayout abLayout;
    @BindView(R.id.textViewPlaceTitle)
    TextView textViewPlaceTitle;
    @BindView(R.id.textViewMapcode)
    TextView textViewMapcode;
    @BindView(R.id.textViewPlaceCategory)
    TextView textViewPlaceCategory;
    @BindView(R.id.textViewWorkTime)
    TextView textViewWorkTime;
    @BindView(R.id.textViewTo)
    View textViewTo;
    @BindView(R.id.textViewFrom)
    View textViewFrom;
    @BindView(R.id.slidingRoot)
    View placeSlidingView;
    @BindView(R.id.fabBubble)
    View fabBubble;

    private View routeNavLayout;
    /**
     * RouteLoadedReceiver builds a route only while this is false. onStart resets it.
     */
    private boolean isStopped = false;
    protected int categoryId;
    /**
     * Index into route of the segment on screen.
     */
    protected int currentRouteIndex;
    private RouteLoadedReceiver routeLoadedReceiver;
    /**
     * Route segments. Each segment carries a floor, a path list and from/to codes.
     */
    protected List<RoutePoint> route;
    /**
     * When true, applyExternalParamsAndShow fills end B from the selected place or parking spot
     * and opens the route fields.
     */
    protected boolean routeTo;
    private MapLoader routeLoader;
    /**
     * Place hit by the last single tap. onClickFrom and onClickTo copy it into end A or B.
     */
    private PlaceMap currentPlaceMap;
    private Unbinder unbinder;
    protected MapView mapView;
    protected BaseActivity parentActivity;
    protected int layoutId = R.layout.fragment_map;
    /**
     * Given in dp and turned into pixels in onCreateView. Used as the translationY that pushes the
     * info panel below its resting position, which hides it.
     */
    protected float placeInfoViewHeight = 214;
    /**
     * Height given to the A/B layout when the route fields open. A height of 0 marks them as
     * closed.
     */
    protected int abLayoutHeight = 108;
    protected List<Offer> offers;

    public void setSelectedPlaceId(int selectedPlaceId) {
        this.selectedPlaceId = selectedPlaceId;
    }

    public void setSelectedMapCode(String selectedMapCode) {
        this.selectedMapCode = selectedMapCode;
    }

    public void setParkingNumber(String parkingNumber) {
        this.parkingNumber = parkingNumber;
    }

    public void setRouteTo(boolean routeTo) {
        this.routeTo = routeTo;
    }

    public void setDefScale(float defScale) {
        this.defScale = defScale;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before the status check, so the splash path returns with the bound views
        // set but with mapView, the detectors and the receivers left null; onResume,
        // onConfigurationChanged and onDestroyView test mapView before using it.
        View view = inflater.inflate(layoutId, container, false);
        unbinder = ButterKnife.bind(this, view);
        View splashLayout = view.findViewById(R.id.splashLayoutBlank);

        if (!Utils.validateTotalMapStatus(DaoUtils.readStatus())) {
            splashLayout.setVisibility(View.VISIBLE);
            return view;
        } else {
            splashLayout.setVisibility(View.GONE);
            mapView = view.findViewById(R.id.mapView);
            parentActivity = (BaseActivity) getActivity();
            scaleDetector = new ScaleGestureDetector(parentActivity, new ScaleListener());
            gestureDetector = new GestureDetector(parentActivity, new ScrollTapListener());
            // Every event goes to both detectors. Returning true keeps the rest of the gesture
            // stream coming to this listener.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        scaling = false;
                    }

                    scaleDetector.onTouchEvent(motionEvent);
                    gestureDetector.onTouchEvent(motionEvent);
                    return true;
                }
            });

            placeSlidingView = view.findViewById(R.id.slidingRoot);
            // Touches on the info panel go to their own listener, so taps there do not reach the
            // map detectors.
            placeSlidingView.setOnTouchListener(new FragScrollTapListener());

            // dp values become pixels in place, so each is multiplied only at the first view
            // creation; a view made again keeps them. abLayoutHeight is an int, and the result is
            // truncated: 108 at density 2.625 gives 283.
            if (density == 0) {
                density = parentActivity.getResources().getDisplayMetrics().density;
                placeInfoViewHeight *= density;
                abLayoutHeight *= density;
            }
            // A 1 ms animation to the hidden offset places the panel out of view before it is
            // first shown.
            ObjectAnimator slideAnimation = ObjectAnimator.ofFloat(placeSlidingView, "translationY", placeInfoViewHeight);
            slideAnimation.setDuration(1);
            slideAnimation.start();

            abLayout = view.findViewById(R.id.abLayoutRoot);
            // Each watcher drives the icon and tag of its paired search button. The tag values
            // "empty" and "processing" are what OnABSearchClickListener tests.
            TextView editTextA = abLayout.findViewById(R.id.editTextA);
            editTextA.addTextChangedListener(new ABTextWatcher(R.id.imageButtonA));
            TextView editTextB = abLayout.findViewById(R.id.editTextB);
            editTextB.addTextChangedListener(new ABTextWatcher(R.id.imageButtonB));
            View layoutA = abLayout.findViewById(R.id.layoutA);
            layoutA.setOnClickListener(new OnABSearchClickListener());
            View layoutB = abLayout.findViewById(R.id.layoutB);
            layoutB.setOnClickListener(new OnABSearchClickListener());
            // Undoes the 38 dp upward shift made by createRouteFieldsWindow when the fields open,
            // by moving the map back down as the change is passed on.
            abLayout.setListener(new InterchangeListener<String>() {
                @Override
                public void dataChanged(String data) {
                    MapFragment.this.listener.dataChanged(data);
                    //down move map
                    mapView.setMove(0, density * 38);
                }
            });

            routeNavLayout = view.findViewById(R.id.routeNavRoot);
            ImageButton buttonNext = routeNavLayout.findViewById(R.id.routeNextButton);
            ImageButton buttonPrev = routeNavLayout.findViewById(R.id.routePrevButton);
            buttonNext.setOnClickListener(new OnRouteNavClickListener(true));
            buttonPrev.setOnClickListener(new OnRouteNavClickListener(false));

            // Both receivers use LocalBroadcastManager with ActionsEnum names as actions, and
            // onDestroyView unregisters them.
            placeDetailsLoadedReceiver = new PlaceDetailsLoadedReceiver();
            IntentFilter placeDetailsIntentFilter = new IntentFilter(ActionsEnum.LoadPlaceDetails.name());
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(placeDetailsLoadedReceiver, placeDetailsIntentFilter);

            routeLoader = new MapLoader();
            routeLoadedReceiver = new RouteLoadedReceiver();
            IntentFilter routeIntentFilter = new IntentFilter(ActionsEnum.LoadRoute.name());
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(routeLoadedReceiver, routeIntentFilter);

            mapView.setMap(data);
            mapView.setFit(true);
            // Delay so the map view is laid out before the default matrix is stored
            ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor();
            scheduled.schedule(new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            storeMapMatrixDefault();
                            applyExternalParamsAndShow();
                        }
                    });

                }
            }, 200, TimeUnit.MILLISECONDS);
            // The scheduled run still comes; the thread ends after it.
            scheduled.shutdown();

            return view;
        }
    }

    /**
     * Runs once after the first layout. With routeTo set, end B comes either from the place list
     * of the current map, matched by the id of the selected place, or from the parking mapcode and
     * number. If no place on this floor matches, placeMapB stays as it was and no route fields
     * open. Any exception in that block is printed and the remaining steps still run.
     */
    public void applyExternalParamsAndShow() {
        if (routeTo) {
            try {
                if (selectedMapCode == null || parkingNumber == null) {
                    Place place = DaoUtils.getDbHelper().getPlaceDao().queryForId(selectedPlaceId);
                    for (PlaceMap placeMap : data.getPlaces()) {
                        if (placeMap.getId() == place.getId()) {
                            placeMapB = placeMap;
                            break;
                        }
                    }
                } else {
                    placeMapB = new PlaceMap();
                    placeMapB.setTitle(parkingNumber);
                    placeMapB.setMapcode(selectedMapCode);
                }
                if (placeMapB != null) {
                    // With a place id the map centres on that place. Without one it searches the
                    // floors for the parking mapcode and colorizes it.
                    if (selectedPlaceId > 0) {
                        highlightAndShiftToPlace(defScale);
                    } else {
                        searchAndShowFloorByMapcode(placeMapB.getMapcode());
                        mapView.setColorizedByMapCode(selectedMapCode);
                    }
                    createRouteFieldsWindow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Runs whether or not routeTo was set. It highlights and scales again, redraws a route
        // handed in through setRoute from currentRouteIndex, and toggles the offers button. From
        // its initial unselected state, that toggle turns the bubbles on.
        highlightAndShiftToPlace(defScale);

        if (route != null) {
            createRoute(route, currentRouteIndex);
        }

        if (fabBubble != null) {
            showOffers(fabBubble);
        }
    }

    /**
     * Depends on storeMapMatrixDefault having run first, as the delayed runnable in onCreateView
     * arranges. setScale takes a factor on the current scale, so the factor is target over
     * current: a default scale of 0.5, defScale 2 and a current scale of 0.25 give 0.5*2/0.25 = 4,
     * which ends at 1.0.
     */
    public void highlightAndShiftToPlace(float defScale) {
        float[] mapMatrixDefault = loadMapMatrixDefault();
        float scale = mapMatrixDefault[2] * defScale / mapView.getMatrixScale();
        if (selectedPlaceId > 0) {
            mapView.setSelectedPlace(selectedPlaceId);

            float[] points = mapView.getPointByPlace(selectedPlaceId);
            // Offset of the place from the view centre, handed to setMove in the same way as the
            // scroll distances in onScroll. For example, a point at x 900 in a view 1080 wide
            // gives dx 360.
            float dx = points[0] - mapView.getWidth() * 0.5f;
            float dy = points[1] - mapView.getHeight() * 0.5f;
            mapView.setMove(dx, dy);
        }
        mapView.setScale(scale);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the scale saved by storeMapMatrix in onDestroyView. The saved translation is
        // not restored here.
        if (mapView != null) {
            loadAndApplyScale();
            mapView.invalidate();
        }
    }

    @Override
    public void onDestroyView() {
        // Receivers are unregistered and the matrix saved before the views are unbound, since
        // storeMapMatrix reads mapView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(placeDetailsLoadedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(routeLoadedReceiver);
        if (mapView != null) {
            storeMapMatrix();
        }
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void showData() {
        if (data != null) {
            mapView.setMap(data);

            // Bubbles are rebuilt for the new map only while the offers button is selected.
            if (fabBubble != null && fabBubble.isSelected()) {
                mapView.clearBubbles();
                showBubbles();
            }

            mapView.invalidate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mapView != null) {
            mapView.setFit(true);
            mapView.invalidate();
        }
    }

    /**
     * The scale factor is relative to the previous scale event, and scale() applies it only if the
     * result stays within bounds.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            scaling = true;
            scale(factor);
            return true;
        }
    }

    private class ScrollTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i(this.getClass().getName(), "scaling= " + scaling);
            if (scaling) {
                return true;
            }
            // e1 can be null when the detector missed the down event, so movement is applied only
            // when both events exist.
            if (e2 != null && e1 != null) {
                Log.i(this.getClass().getName(), "onScroll");
                mapView.setMove(distanceX, distanceY);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            scale(1.5f);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps are ignored while a route animation runs. A bubble hit takes priority over a
            // place hit.
            if (isRouteAnimationRunning()) {
                return true;
            }
            float x = e.getX();
            float y = e.getY();
            int bubbleItemId = mapView.getBubbleByPoint(x, y);
            // An id above 0 means a bubble was hit. Only the first offer for that bubble is
            // opened.
            if (bubbleItemId > 0) {
                List<Offer> offers = DaoUtils.readOffers(bubbleItemId);
                if (offers.size() > 0) {
                    Intent intent = new Intent(parentActivity, OfferDetailsActivity.class);
                    Offer offer = offers.get(0);
                    intent.putExtra("offerId", offer.getId());
                    intent.putExtra("tab", "exit");
                    parentActivity.startActivity(intent);
                }
            } else {
                currentPlaceMap = mapView.getPlaceByPoint(x, y);
                // A tap on nothing, or on a place with an empty title, closes the panel. A place
                // with id 0 leaves everything as it is.
                if (currentPlaceMap != null && currentPlaceMap.getTitle() != null
                        && currentPlaceMap.getTitle().length() > 0) {
                    selectedPlaceId = currentPlaceMap.getId();
                    if (selectedPlaceId == 0) {
                        return true;
                    }
                    DatabaseHelper dbHelper = null;
                    try {
                        dbHelper = DaoUtils.getDbHelper();
                        RuntimeExceptionDao<PlaceDetails, Integer> placeDetailsDao = dbHelper.getPlaceDetailsDao();
                        // Cached details are shown at once. Otherwise AppmallService is started,
                        // and PlaceDetailsLoadedReceiver shows the panel when the broadcast comes,
                        // using the selectedPlaceId set above.
                        PlaceDetails placeDetails = placeDetailsDao.queryForId(selectedPlaceId);
                        if (placeDetails != null) {
                            Place place = DaoUtils.readPlace(selectedPlaceId);
                            categoryId = place.getCatId();
                            RuntimeExceptionDao<PlaceCategory, Integer> placeCategoryDao = dbHelper.getPlaceCategoryDao();
                            PlaceCategory placeCategory = placeCategoryDao.queryForId(categoryId);
                            placeDetails.setCategoryTitle(placeCategory != null ? placeCategory.getTitle() : "");
                            createPlaceDetailsFragment(placeDetails);
                        } else {
                            parentActivity.showProgress(true);
                            Intent intent = new Intent(parentActivity, AppmallService.class);
                            intent.setAction(ActionsEnum.LoadPlaceDetails.name());
                            intent.putExtra("placeId", currentPlaceMap.getId());
                            parentActivity.startService(intent);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        parentActivity.showMessage(getString(R.string.error), getString(R.string.request_to_developer));

                    }
                } else {
                    hidePlaceSlidingView();
                }
            }
            return true;
        }
    }

    /**
     * The NaN marks the panel as hidden for the code that reads placeInfoBorderY.
     */
    private void hidePlaceSlidingView() {
        ObjectAnimator slideAnimationOut = ObjectAnimator.ofFloat(placeSlidingView, "translationY", placeInfoViewHeight);
        slideAnimationOut.setDuration(200);
        slideAnimationOut.start();
        placeInfoBorderY = Float.NaN;
    }

    protected Intent createIntentForStartPlacesActivity() {
        Intent intent = new Intent(parentActivity, PlaceDetailsActivity.class);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("placeId", selectedPlaceId);
        intent.putExtra("activity", MainActivity.class.getCanonicalName());
        intent.putExtra("tab", TabEnum.Map.name());
        return intent;
    }

    /**
     * Fills the panel, then slides it up to its resting position. When the animation ends, the
     * panel top is recorded and the map is shifted up by the overlap if calcOverlap is negative.
     */
    private void createPlaceDetailsFragment(final PlaceDetails placeDetails) {
        showPlaceData(placeDetails);

        ObjectAnimator slideAnimation = ObjectAnimator.ofFloat(placeSlidingView, "translationY", 0);
        slideAnimation.setDuration(200);
        slideAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                placeInfoBorderY = placeSlidingView.getTop();
                float horizon = calcOverlap();
                if (horizon < 0) {
                    mapView.setMove(0, -horizon);
                }
            }
        });
        slideAnimation.start();
    }

    /**
     * Returns the panel top minus delta. A top of 1200 gives 1210, and createPlaceDetailsFragment
     * moves the map only when the value is below zero.
     */
    private float calcOverlap() {
        View view = getView();
        int centerY = view.getHeight() / 2;
        final int delta = -10;
        return placeInfoBorderY - delta;
    }

    public void showPlaceData(PlaceDetails details) {
        textViewPlaceTitle.setText(details.getTitle());
        textViewPlaceCategory.setText(details.getCategoryTitle());
        // The mapcode text view is null-checked before its text is set.
        if (textViewMapcode != null) {
            textViewMapcode.setText(getString(R.string.pav) + " " + details.getMapcode());
        }
        textViewWorkTime.setText(details.getHours());
    }

    /**
     * The whole step is rejected rather than clamped. At scale 1.0 a factor of 1.5 gives 1.5 and
     * is applied; at 3.0 the same factor would give 4.5, above maxScale 4, so nothing changes.
     */
    private void scale(float scale) {
        if (minScale == 0) {
            minScale = Math.min(mapView.getMatrixScale(), 0.2f);
        }
        float newScale = scale * mapView.getMatrixScale();

        if (newScale >= minScale && newScale <= maxScale) {
            mapView.setScale(scale);
        }
    }

    public boolean isRouteAnimationRunning() {
        return mapView.isRouteAnimationRunning();
    }

    /**
     * Returns to plain map mode on the floor of the current segment, or on the floor of the map
     * when no route exists. It hides the navigation bar and the A/B fields and forgets both ends.
     * The local string data shadows the map field, which the earlier data.getFloor() call reads.
     */
    public void cancelRouteAnimation() {
        mapView.clearRoute();
        mapView.clearColorized();
        int floorNumber = data.getFloor();
        if (route != null) {
            floorNumber = route.get(currentRouteIndex).getFloor();
        }
        String data = MapMode.MODE_MAP.name() + "," + floorNumber;
        this.listener.dataChanged(data);
        routeNavLayout.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = abLayout.getLayoutParams();
        params.height = 0;
        abLayout.setLayoutParams(params);
        placeMapA = null;
        placeMapB = null;
    }

    /**
     * Hides the progress indicator and the info panel, collapses the A/B fields and shows segment
     * routePoint. Exceptions are printed and swallowed.
     */
    public void createRoute(List<RoutePoint> route, int routePoint) {
        try {
            parentActivity.hideProgress();
            this.hidePlaceSlidingView();
            ViewGroup.LayoutParams params = abLayout.getLayoutParams();
            params.height = 0;
            abLayout.setLayoutParams(params);

            // Route mode is announced with floor 1 first. loadMapAndBuildRoute then announces the
            // segment's own floor.
            String data = MapMode.MODE_ROUTE.name() + "," + (1);
            this.listener.dataChanged(data);

            currentRouteIndex = routePoint;
            RoutePoint rp = route.get(currentRouteIndex);
            RoutePoint nrp = null;
            if (route.size() > 1 && currentRouteIndex < this.route.size() - 1) {
                nrp = route.get(currentRouteIndex + 1);
            }
            loadMapAndBuildRoute(rp, nrp);

            // The previous and next bar appears only for routes with more than one segment.
            if (route.size() > 1) {
                createRouteNavPanel();
            }

            sendGAEventOnRoute(route);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The event name joins the start of the first segment and the end of the last one, and is
     * passed to GA.sendScreenEvent.
     */
    private void sendGAEventOnRoute(List<RoutePoint> route) {
        String from = route.get(0).getFrom();
        String to = route.get(route.size() - 1).getTo();
        GA.sendScreenEvent(ScreenName.RouteResultPage.name() + " " + from + " " + to);
    }

    public void createRouteNavPanel() {
        routeNavLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only the part of the "to" code before its first underscore is looked up as a string resource
     * name; "abc_2" becomes "abc". An underscore at index 0 is kept. When the name is unknown, or
     * this is the last segment, the default text is used; otherwise the text gives that name and
     * the next segment's floor.
     */
    private void setRouteTitle(RoutePoint routePoint, RoutePoint nextPoint) {
        TextView textViewRouteTitle = routeNavLayout.findViewById(R.id.textViewRouteTitle);
        String to = routePoint.getTo();
        int underscoreIndex = to.indexOf("_");
        if (underscoreIndex > 0) {
            to = to.substring(0, underscoreIndex);
        }
        int resId = getResources().getIdentifier(to, "string", "com.allator.wb");
        String toText = getString(R.string.followTo) + " ";
        if (resId == 0 || nextPoint == null) {
            toText += getString(R.string.defaultTo);
        } else {
            toText += getString(resId) + " " + getString(R.string.further) + " " + nextPoint.getFloor();
        }
        textViewRouteTitle.setText(toText);
    }

    private class OnRouteNavClickListener implements View.OnClickListener {
        boolean forward;

        private OnRouteNavClickListener(boolean forward) {
            this.forward = forward;
        }

        @Override
        public void onClick(View view) {
            // Steps outside the list are ignored. With 3 segments at index 2, "next" does nothing.
            if ((forward && currentRouteIndex < route.size() - 1) || (!forward && currentRouteIndex > 0)) {
                mapView.clearRoute();
                currentRouteIndex = currentRouteIndex + (forward ? 1 : -1);
                RoutePoint routePoint = route.get(currentRouteIndex);
                RoutePoint nextPoint = null;
                if (route.size() > currentRouteIndex + 1) {
                    nextPoint = route.get(currentRouteIndex + 1);
                }
                loadMapAndBuildRoute(routePoint, nextPoint);
            }
        }
    }

    /**
     * The map row id equals the floor number. The method loads that floor, announces it, centres
     * on the first path point after applyMatrix has mapped it to view coordinates, colorizes the
     * selected mapcode and any from/to codes found in ColorizedPrefixEnum, draws the segment and
     * sets its title. An empty path list throws here, which skips the remaining steps.
     */
    private void loadMapAndBuildRoute(RoutePoint routePoint, RoutePoint nextPoint) {
        try {
            RuntimeExceptionDao<AMap, Integer> mapDao = DaoUtils.getDbHelper().getMapDao();
            data = mapDao.queryForId(routePoint.getFloor());
            mapView.setMap(data);
            String mode = MapMode.MODE_ROUTE.name() + "," + routePoint.getFloor();
            this.listener.dataChanged(mode);
            float x = routePoint.getPathList().get(0).getX();
            float y = routePoint.getPathList().get(0).getY();
            float[] points = mapView.applyMatrix(x, y);
            float dx = points[0] - mapView.getWidth() * 0.5f;
            float dy = points[1] - mapView.getHeight() * 0.5f;
            mapView.setMove(dx, dy);
            mapView.setColorizedByMapCode(selectedMapCode);
            if (ColorizedPrefixEnum.contains(routePoint.getFrom())) {
                mapView.setColorizedByMapCode(routePoint.getFrom());
            }
            if (ColorizedPrefixEnum.contains(routePoint.getTo())) {
                mapView.setColorizedByMapCode(routePoint.getTo());
            }
            mapView.createRoute(routePoint);
            setRouteTitle(routePoint, nextPoint);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @OnClick(R.id.fabRoute)
    public void onRouteFabClick() {
        System.out.println("OnRouteClickListener");
        if (!isRouteAnimationRunning()) {
            createRouteFieldsWindow();
        }
    }

    /**
     * The zoom factors 1.5 and 0.75 are not inverses, so zooming in then out leaves the scale at
     * 1.125 of where it began.
     */
    @OnClick(R.id.buttonZoomIn)
    public void zoomIn() {
        scale(1.5f);
    }

    @OnClick(R.id.buttonZoomOut)
    public void zoomOut() {
        scale(0.75f);
    }

    /**
     * commit writes synchronously. Only mapScale is read back, by loadAndApplyScale.
     */
    protected void storeMapMatrix() {
        SharedPreferences prefs = parentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("mapScale", mapView.getMatrixScale());
        editor.putFloat("mapTx", mapView.getTx());
        editor.putFloat("mapTy", mapView.getTy());
        editor.commit();
    }

    /**
     * Writes only when no positive default exists yet. Since prefs persist, the first stored
     * default stays in place across later views and launches.
     */
    protected void storeMapMatrixDefault() {
        SharedPreferences prefs = parentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        float defValue = prefs.getFloat("defMapScale", -1);
        if (defValue <= 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("defMapScale", mapView.getMatrixScale());
            editor.putFloat("defMapTx", mapView.getTx());
            editor.putFloat("defMapTy", mapView.getTy());
            editor.commit();
        }
    }

    /**
     * Order is tx, ty, scale; highlightAndShiftToPlace reads index 2. Each value is -1 when
     * absent.
     */
    protected float[] loadMapMatrixDefault() {
        SharedPreferences prefs = parentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return new float[]{prefs.getFloat("defMapTx", -1), prefs.getFloat("defMapTy", -1), prefs.getFloat("defMapScale", -1)};
    }

    protected void loadAndApplyScale() {
        SharedPreferences prefs = parentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        float value = prefs.getFloat("mapScale", -1);
        if (value > 0) {
            mapView.setMatrixScale(value);
        }
    }

    /**
     * Raw screen coordinates are used so they can be compared with getGlobalVisibleRect. A release
     * less than 5 px below the down point counts as a tap, and any upward drag counts as one too.
     * Down at y 1000 and up at 1003 is a tap; up at 1100 hides the panel.
     */
    private class FragScrollTapListener implements View.OnTouchListener {
        private float y = 0;
        private float x;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    y = event.getRawY();
                    x = event.getRawX();
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (event.getRawY() - y < 5) {
                        Rect toRect = new Rect();
                        Rect fromRect = new Rect();
                        textViewTo.getGlobalVisibleRect(toRect);
                        textViewFrom.getGlobalVisibleRect(fromRect);
                        // The hit test uses the down position, not the release position.
                        if (toRect.contains((int) x, (int) y)) {
                            onClickTo();
                        } else if (fromRect.contains((int) x, (int) y)) {
                            onClickFrom();
                        } else {
                            Intent intent = createIntentForStartPlacesActivity();
                            startActivity(intent);
                        }
                    } else {
                        hidePlaceSlidingView();
                    }
                    break;
                }

                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Reads what AppmallService stored for the current selectedPlaceId. If the details or the
     * place are still missing, the resulting exception is printed and the panel stays as it is.
     */
    private class PlaceDetailsLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                parentActivity.hideProgress();
                Log.i(TAG, "PlaceDetailsLoadedReceiver onReceive");
                DatabaseHelper dbHelper = DaoUtils.getDbHelper();
                RuntimeExceptionDao<PlaceDetails, Integer> placeDetailsDao = dbHelper.getPlaceDetailsDao();
                PlaceDetails placeDetails = placeDetailsDao.queryForId(selectedPlaceId);
                Place place = DaoUtils.readPlace(selectedPlaceId);
                categoryId = place.getCatId();
                RuntimeExceptionDao<PlaceCategory, Integer> placeCategoryDao = dbHelper.getPlaceCategoryDao();
                PlaceCategory placeCategory = placeCategoryDao.queryForId(categoryId);
                placeDetails.setCategoryTitle(placeCategory != null ? placeCategory.getTitle() : "");
                createPlaceDetailsFragment(placeDetails);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        isStopped = false;
    }

    /**
     * Opens the fields, sets end A from the last tapped place, and asks for a route if end B is
     * already set. onClickTo does the same for end B.
     */
    public void onClickFrom() {
        createRouteFieldsWindow();
        placeMapA = currentPlaceMap;
        TextView editTextA = abLayout.findViewById(R.id.editTextA);
        editTextA.setText(placeMapA.getTitle());
        loadRoute();
    }

    public void onClickTo() {
        createRouteFieldsWindow();
        placeMapB = currentPlaceMap;
        TextView editTextB = abLayout.findViewById(R.id.editTextB);
        editTextB.setText(placeMapB.getTitle());
        loadRoute();
    }

    /**
     * The result arrives later through the LoadRoute broadcast handled by RouteLoadedReceiver.
     */
    private void loadRoute() {
        if (placeMapA != null && placeMapB != null) {
            parentActivity.showProgress(true);
            routeLoader.loadRoute(getContext(), placeMapA.getMapcode(), placeMapB.getMapcode());
        }
    }

    private class RouteLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isStopped) {
                // The loader keeps the latest result, and the route always starts at its first
                // segment.
                route = routeLoader.getRoute();
                createRoute(route, 0);
            }
        }

    }

    /**
     * RoutePointActivity answers through the ResultReceiver. Result code 2 resets the search icon
     * of that field; any other code carries a placeId or parking data.
     */
    private void startRoutePointActivity(final boolean isFieldFrom) {

        Intent intent = new Intent(parentActivity, RoutePointActivity.class);
        intent.putExtra("isFieldFrom", isFieldFrom);
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 2) {
                    ImageButton searchButton = null;
                    if (isFieldFrom) {
                        searchButton = abLayout.findViewById(R.id.imageButtonA);
                    } else {
                        searchButton = abLayout.findViewById(R.id.imageButtonB);
                    }
                    searchButton.setImageResource(R.drawable.find_red);
                } else {
                    int placeId = resultData.getInt("placeId");
                    parkingNumber = resultData.getString("parkingNumber");
                    selectedMapCode = resultData.getString("parkingMapCode");
                    int floor = resultData.getInt("parkingFloor");
                    try {
                        PlaceMap placeMap = null;
                        // A positive placeId is looked up in the database. Without one, parking
                        // data builds a PlaceMap.
                        if (placeId > 0) {
                            List<PlaceMap> resultList = DaoUtils.getDbHelper().getPlaceMapDao().queryForEq("id", placeId);
                            placeMap = resultList.get(0);
                        } else if (selectedMapCode != null && parkingNumber != null) {
                            placeMap = new PlaceMap();
                            placeMap.setTitle(parkingNumber);
                            placeMap.setMapcode(selectedMapCode);
                        }

                        if (isFieldFrom) {
                            TextView editTextA = abLayout.findViewById(R.id.editTextA);
                            editTextA.setText(placeMap.getTitle());
                            placeMapA = placeMap;
                            // A floor of 0 from the result falls back to the floor of the place's
                            // own map. The map is reloaded only when that floor differs from the
                            // one shown.
                            if (floor == 0) {
                                floor = placeMapA.getMap().getFloor();
                            }
                            if (floor != data.getFloor()) {
                                RuntimeExceptionDao<AMap, Integer> dao = DaoUtils.getDbHelper().getMapDao();
                                data = dao.queryForId(floor);
                                mapView.setMap(data);
                                String mode = MapMode.MODE_ROUTE.name() + "," + floor;
                                listener.dataChanged(mode);
                            }
                        } else {
                            TextView editTextB = abLayout.findViewById(R.id.editTextB);
                            editTextB.setText(placeMap.getTitle());
                            placeMapB = placeMap;
                            // For end B the floor is found by searching for its mapcode instead of
                            // taking a floor from the result.
                            searchAndShowFloorByMapcode(placeMap.getMapcode());
                        }

                        // Parking spots are colorized by mapcode, and places are highlighted by
                        // id.
                        if (selectedMapCode != null && parkingNumber != null) {
                            mapView.setColorizedByMapCode(selectedMapCode);
                        } else {
                            mapView.setSelectedPlace(placeId);
                        }
                        loadRoute();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        intent.putExtra("receiver", resultReceiver);
        startActivity(intent);
    }

    /**
     * Scans map ids 1 to 5, checking places before overlays, and stops at the first floor with a
     * match. With no match nothing changes. The map is set as data even when no point is found,
     * but the map moves and MODE_MAP is announced only when a point exists.
     */
    private void searchAndShowFloorByMapcode(String mapcode) {
        RuntimeExceptionDao<AMap, Integer> dao = DaoUtils.getDbHelper().getMapDao();
        AMap aMap = null;
        int detectedFloor = 0;

        for (int index = 1; index <= 5; index++) {
            aMap = dao.queryForId(index);
            for (PlaceMap placeMap : aMap.getPlaces()) {
                if (placeMap.getMapcode() != null && placeMap.getMapcode().equals(mapcode)) {
                    detectedFloor = index;
                    break;
                }
            }

            if (detectedFloor > 0) {
                break;
            }

            for (MapOverlay overlay : aMap.getOverlay()) {
                if (overlay.getMapcode() != null && overlay.getMapcode().equals(mapcode)) {
                    detectedFloor = index;
                    break;
                }
            }

            if (detectedFloor > 0) {
                break;
            }
        }
        if (detectedFloor > 0 && aMap != null) {
            setData(aMap);
            mapView.setMap(aMap);
            float[] point = mapView.getPointByMapcode(mapcode);
            if (point != null) {
                float dx = point[0] - mapView.getWidth() * 0.5f;
                float dy = point[1] - mapView.getHeight() * 0.5f;
                mapView.setMove(dx, dy);
                String mode = MapMode.MODE_MAP.name() + "," + detectedFloor;
                listener.dataChanged(mode);
            }
        }
    }

    /**
     * Click behaviour for a search button, based on its tag. A filled field is cleared and its end
     * forgotten, and the colorization goes only if it belonged to that end. An "empty" field
     * becomes "processing", after which the caller opens the picker. Clearing the text also fires
     * ABTextWatcher, which runs before the end is set to null here.
     */
    private void changeIconOfSearchButton(View view) {
        if (view.getTag() == null || !view.getTag().equals("empty")) {
            view.setTag("empty");
            if (view.getId() == R.id.imageButtonA) {
                TextView editTextA = abLayout.findViewById(R.id.editTextA);
                editTextA.setText("");
                if (placeMapA != null && selectedMapCode != null && selectedMapCode.equals(placeMapA.getMapcode())) {
                    mapView.clearColorized();
                }
                placeMapA = null;
            } else {
                TextView editTextB = abLayout.findViewById(R.id.editTextB);
                editTextB.setText("");
                if (placeMapB != null && selectedMapCode != null && selectedMapCode.equals(placeMapB.getMapcode())) {
                    mapView.clearColorized();
                }
                placeMapB = null;
            }
        } else {
            view.setTag("processing");
            ((ImageButton) view).setImageResource(R.drawable.ic_clear_search_api_holo_light);
        }
    }

    /**
     * Keeps each button's tag and icon in line with its text. An empty field clears the drawn
     * route, but only when neither end is set at that moment.
     */
    private class ABTextWatcher implements TextWatcher {
        private int buttonId;

        private ABTextWatcher(int buttonId) {
            this.buttonId = buttonId;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            ImageButton button = abLayout.findViewById(buttonId);
            if (charSequence.length() == 0) {
                button.setTag("empty");
                button.setImageResource(R.drawable.find_red);
                if (placeMapA == null && placeMapB == null) {
                    mapView.clearRoute();
                }
            } else {
                button.setTag("processing");
                button.setImageResource(R.drawable.ic_clear_search_api_holo_light);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * Runs the tag change first, so the picker opens only when the field was empty and has just
     * moved to "processing".
     */
    private class OnABSearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            View searchButton;
            if (view.getId() == R.id.layoutA) {
                searchButton = abLayout.findViewById(R.id.imageButtonA);
            } else {
                searchButton = abLayout.findViewById(R.id.imageButtonB);
            }
            changeIconOfSearchButton(searchButton);
            if (searchButton.getTag().equals("processing")) {
                boolean isFieldFrom = view.getId() == R.id.layoutA;
                startRoutePointActivity(isFieldFrom);
            }
        }
    }

    /**
     * The map shifts up 38 dp only when the fields open from the collapsed state, so repeated
     * calls do not shift it again. The fields are refilled from the current ends and
     * MODE_ROUTE_PREPARE is announced.
     */
    private void createRouteFieldsWindow() {
        ViewGroup.LayoutParams params = abLayout.getLayoutParams();
        if (params.height == 0) {
            //up move map
            mapView.setMove(0, density * -38);
        }
        params.height = abLayoutHeight;
        abLayout.setLayoutParams(params);
        TextView editTextA = abLayout.findViewById(R.id.editTextA);
        TextView editTextB = abLayout.findViewById(R.id.editTextB);
        editTextA.setText(placeMapA != null ? placeMapA.getTitle() : "");
        editTextB.setText(placeMapB != null ? placeMapB.getTitle() : "");

        this.listener.dataChanged(MapMode.MODE_ROUTE_PREPARE.name());
    }

    /**
     * Read by applyExternalParamsAndShow, which draws the route from currentRouteIndex.
     */
    public void setRoute(List<RoutePoint> route) {
        this.route = route;
    }

    public void showSearchResults(List<Place> items) {
        mapView.setSearchResults(items);
    }

    @OnClick(R.id.fabBubble)
    @Optional
    public void showOffers(View view) {
        view.setSelected(!view.isSelected());
        if (view.isSelected()) {
            showBubbles();
        } else {
            mapView.clearBubbles();
        }

        mapView.invalidate();
    }

    /**
     * Replaces the offers list with the bubbles of every place on the current floor and shows one
     * bubble per offer at its place.
     */
    private void showBubbles() {
        offers = new ArrayList<>();
        for (PlaceMap placeMap : data.getPlaces()) {
            offers.addAll(DaoUtils.readBubbles(placeMap.getId()));
        }

        for (Offer offer : offers) {
            mapView.showBubble(offer.getTitle(), offer.getPlaceId());
        }
    }
}
