package com.allator.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.HostTest;
import com.allator.R;
import com.allator.beans.PlaceMap;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.ui.activities.MainActivity;
import com.allator.ui.activities.PlaceDetailsActivity;
import com.allator.ui.activities.RoutePointActivity;
import com.allator.ui.activities.SearchActivity;
import com.allator.ui.utils.Utils;
import com.allator.ui.views.MapView;
import com.j256.ormlite.stmt.UpdateBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import kankan.wheel.widget.WheelView;

/**
 * The map jobs from the Map and Parking tabs, against the stub server: places 1-8 on floor 1,
 * 9-16 on floor 2, 17-24 on floor 3; lifts lift_1 and lift_2 on every floor.
 */
public class MapJobsTest extends HostTest {

    /** Long enough for the server and the app's delays on a busy machine. */
    private static final long WAIT = 30_000;
    private MainActivity main;
    private final BroadcastReceiver mapsLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            maps = true;
        }
    };
    private boolean maps;

    @Before
    public void start() {
        LocalBroadcastManager.getInstance(host.app).registerReceiver(mapsLoaded, new IntentFilter(ActionsEnum.LoadMap.name()));
        main = host.startApp();
        assertTrue(host.runUntil(() -> maps, 2 * WAIT));
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(mapsLoaded);
    }

    /**
     * Floors, the floor chooser, search by title and by tag, zoom, and a tapped place's panel
     * leading to its details.
     */
    @Test
    public void mapShowsFloorsSearchesZoomsAndOpensTappedPlace() {
        tab("Map");
        MapView map = main.findViewById(R.id.mapView);
        assertTrue(host.texts().contains("1 этаж"));
        assertNotNull(map.getPointByPlace(1));
        assertNull(map.getPointByPlace(9));

        main.findViewById(R.id.layoutFloorSpinner).performClick();
        shadowOf(host.app).getLatestListPopupWindow().performItemClick(1);
        assertTrue(host.runUntil(() -> host.texts().contains("2 этаж"), WAIT));
        assertNotNull(map.getPointByPlace(9));

        // a tag only ("роллы": place 19) shows the floor of the matches; a title match is offered
        // in a list, and picking it shows its floor with the place selected
        main.findViewById(R.id.imageButtonSearchMap).performClick();
        EditText search = main.findViewById(R.id.editTextSearch);
        search.setText("роллы");
        assertTrue(host.runUntil(() -> host.texts().contains("3 этаж"), WAIT));
        search.setText("Модный");
        shadowOf(host.app).getLatestListPopupWindow().performItemClick(0);
        assertTrue(host.runUntil(() -> host.texts().contains("2 этаж"), WAIT));
        assertEquals(9, ReflectionHelpers.<Object>getField(map, "selectedPlaceId"));
        main.findViewById(R.id.imageButtonSearchMapClose).performClick();
        host.step(); // ButterKnife takes one click per frame

        float scale = map.getMatrixScale();
        main.findViewById(R.id.buttonZoomIn).performClick();
        assertTrue(map.getMatrixScale() > scale);
        host.step(); // ButterKnife takes one click per frame
        main.findViewById(R.id.buttonZoomOut).performClick();
        assertTrue(map.getMatrixScale() < scale * 1.5f);

        float[] place = map.getPointByPlace(9);
        tap((View) map.getParent(), place[0], place[1]);
        assertTrue(host.runUntil(() -> host.texts().contains("Модный квартал"), WAIT));
        assertTrue(host.texts().contains("Одежда и обувь"));
        assertTrue(host.texts().contains("Ежедневно с 10:00 до 22:00"));
        tap(main.findViewById(R.id.slidingRoot), 5, 5);
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceDetailsActivity
                && host.texts().contains("Модный квартал"), WAIT));
    }

    /**
     * A place's details (reached by search, the map tab never shown) show it centred on its floor;
     * "On the map" centres the map tab on it, and the map's back button returns to the details.
     */
    @Test
    public void placeDetailsShowItsFloorAndItsMapReturnsThere() {
        main.openSearchActivity(null);
        assertTrue(host.runUntil(() -> host.top() instanceof SearchActivity, WAIT));
        ((EditText) host.top().findViewById(R.id.editTextSearch)).setText("Модный");
        ((ListView) host.top().findViewById(R.id.listViewSearch)).performItemClick(null, 0, 0);
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceDetailsActivity
                && centred(host.top().findViewById(R.id.mapView), 9), WAIT));
        MapView small = host.top().findViewById(R.id.mapView);
        assertTrue("upright", small.getMatrixScale() > 0);
        assertNull(small.getPointByPlace(1));

        host.click("На карте");
        assertTrue(host.runUntil(() -> host.top() == main && centred(main.findViewById(R.id.mapView), 9), WAIT));
        assertTrue(host.texts().contains("2 этаж"));
        main.findViewById(R.id.imageButtonBack).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof PlaceDetailsActivity
                && host.texts().contains("Модный квартал"), WAIT));
    }

    /**
     * A route from a place on floor 1 to one on floor 3: drawn, stepped floor by floor, and
     * cancelled by back, which brings the tab bar back.
     */
    @Test
    public void routeBetweenPlacesIsDrawnSteppedAndCancelled() {
        tab("Map");
        View tabBar = main.findViewById(R.id.navRootLayout);
        main.findViewById(R.id.fabRoute).performClick();
        assertFalse(tabBar.isShown());
        pick(R.id.layoutA, "кофе");
        pick(R.id.layoutB, "Ресторан");
        MapFragment map = (MapFragment) shown();
        assertTrue(host.runUntil(map::isRouteAnimationRunning, WAIT));
        assertTrue(host.texts().contains("Маршрут 1 этаж"));
        assertTrue(host.texts().contains("Следуйте к лифту далее на 3"));

        main.findViewById(R.id.routeNextButton).performClick();
        assertTrue(host.texts().contains("Маршрут 3 этаж"));
        assertTrue(host.texts().contains("Следуйте к месту назначения"));
        main.findViewById(R.id.routePrevButton).performClick();
        assertTrue(host.texts().contains("Маршрут 1 этаж"));

        main.onBackPressed();
        assertFalse(map.isRouteAnimationRunning());
        assertTrue(host.texts().contains("1 этаж"));
        assertTrue(tabBar.isShown());
    }

    /**
     * The spot C07-2 is remembered and shown with its time, is a route's start (by its lift on its
     * level), and is reset from the parking toolbar.
     */
    @Test
    public void parkingSpotIsSavedShownRoutedFromAndReset() {
        tab("Parking");
        ((WheelView) main.findViewById(R.id.liter)).setCurrentItem(2);
        ((WheelView) main.findViewById(R.id.num_second)).setCurrentItem(7);
        ((WheelView) main.findViewById(R.id.level)).setCurrentItem(1);
        main.findViewById(R.id.buttonRememberParking).performClick();
        assertTrue(host.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null, WAIT));
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.buttonOK).performClick();
        assertTrue(host.runUntil(() -> shown() instanceof ParkingSetFragment, WAIT));
        assertTrue(host.texts().contains("C07"));
        assertTrue(host.texts().contains("2"));
        assertTrue(host.texts().contains("0 час. 0 мин."));

        tab("Map");
        main.findViewById(R.id.fabRoute).performClick();
        main.findViewById(R.id.layoutA).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof RoutePointActivity, WAIT));
        host.click("Моя машина: место C07-2");
        assertTrue(host.runUntil(() -> host.top() == main && host.texts().contains("Маршрут 2 этаж"), WAIT));
        pick(R.id.layoutB, "Ресторан");
        MapFragment map = (MapFragment) shown();
        assertTrue(host.runUntil(map::isRouteAnimationRunning, WAIT));
        assertEquals("lift_2", map.route.get(0).getFrom());
        host.click("Закрыть");
        assertFalse(map.isRouteAnimationRunning());

        tab("Parking");
        assertTrue(shown() instanceof ParkingSetFragment);
        host.click("Сбросить");
        assertTrue(host.runUntil(() -> shown() instanceof ParkingFragment, WAIT));
        assertNull(Utils.loadString(main, "parkingNumber"));
    }

    private void tab(String name) {
        main.findViewById(R.id.navRootLayout).findViewWithTag(name).performClick();
        host.run(100);
        // 200 ms after it is made, the map stores its laid-out matrix and shows the place
        if (name.equals("Map")) {
            assertTrue(host.runUntil(() -> main.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                    .getFloat("defMapScale", -1) > 0, WAIT));
        }
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    /** Picks the route's end A or B: the first place found for the query. */
    private void pick(int field, String query) {
        main.findViewById(field).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof RoutePointActivity, WAIT));
        ((EditText) host.top().findViewById(R.id.editTextSearch)).setText(query);
        ((ListView) host.top().findViewById(R.id.listViewSearch)).performItemClick(null, 0, 0);
        assertTrue(host.runUntil(() -> host.top() == main, WAIT));
    }

    private static boolean centred(MapView map, int placeId) {
        float[] point = map.getPointByPlace(placeId);
        return point != null && Math.abs(point[0] - map.getWidth() / 2f) < 1 && Math.abs(point[1] - map.getHeight() / 2f) < 1;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A search with no match anywhere leaves the floor picked in the chooser. */
    @Test
    public void floorPickedDuringSearchWithNoMatchStays() {
        tab("Map");
        main.findViewById(R.id.imageButtonSearchMap).performClick();
        ((EditText) main.findViewById(R.id.editTextSearch)).setText("зонт");
        main.findViewById(R.id.layoutFloorSpinner).performClick();
        shadowOf(host.app).getLatestListPopupWindow().performItemClick(1);
        host.run(100);
        assertTrue(host.texts().contains("2 этаж"));
        assertNotNull(((MapView) main.findViewById(R.id.mapView)).getPointByPlace(9));
    }

    /** A saved spot shows again in the activity made anew (as on a turn of the screen). */
    @Test
    public void parkingSpotShowsAgainInTheRecreatedActivity() {
        tab("Parking");
        main.findViewById(R.id.buttonRememberParking).performClick();
        assertTrue(host.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null, WAIT));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.buttonOK).performClick();
        assertTrue(host.runUntil(() -> shown() instanceof ParkingSetFragment, WAIT));
        String number = ((TextView) main.findViewById(R.id.textViewNumber)).getText().toString();
        main.recreate();
        assertTrue(host.runUntil(() -> host.top() != main && host.texts().contains(number), WAIT));
    }

    /** A route start whose place has no mapcode (none on the plan) is cleared by a click on its field. */
    @Test
    public void routeStartWithoutMapcodeIsCleared() throws Exception {
        UpdateBuilder<PlaceMap, Integer> update = DaoUtils.getDbHelper().getPlaceMapDao().updateBuilder();
        update.updateColumnValue("mapcode", null).where().eq("id", 2);
        update.update();
        tab("Map");
        main.findViewById(R.id.fabRoute).performClick();
        pick(R.id.layoutA, "кофе");
        assertEquals("Кофейня «Бодрое утро»", ((TextView) main.findViewById(R.id.editTextA)).getText().toString());
        main.findViewById(R.id.layoutA).performClick();
        assertEquals("", ((TextView) main.findViewById(R.id.editTextA)).getText().toString());
    }
}
