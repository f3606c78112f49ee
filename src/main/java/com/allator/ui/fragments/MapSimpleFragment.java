/*
 * Shows one map in a MapView and lets the user pan, pinch-zoom and double-tap-zoom it through two
 * gesture detectors fed from a touch listener on the root view. The map object comes from the
 * inherited data field. showData loads it, fits it to the view and, half a second later, centres
 * and pins the selected place at a zoom relative to a default stored in shared preferences.
 * Zooming by pinch or double tap goes through scale(), which rejects any step that would leave the
 * allowed range. A pinch sets the scaling flag, which blocks panning until the next finger-down.
 */
package com.allator.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.allator.R;
import com.allator.beans.AMap;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.views.MapView;

public class MapSimpleFragment extends HelperFragment<AMap, String> {
    private static final String TAG = MapSimpleFragment.class.getName();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    protected MapView mapView;
    protected BaseActivity parentActivity;
    protected int placeId;
    protected int categoryId;
    private View rootView;
    /**
     * True from the first pinch step until the next ACTION_DOWN; while set, onScroll ignores
     * movement.
     */
    private boolean scaling = false;
    /**
     * Zero means not yet set; scale() sets it on first use.
     */
    private float minScale = 0;
    private float maxScale = 4;
    private int selectedPlaceId;
    /**
     * Protected, so a subclass can point it at another layout before onCreateView inflates it.
     */
    protected int layoutId = R.layout.fragment_map_simple;
    /**
     * Zoom passed to highlightAndShiftToPlace by showData; 2 unless setStartScale changes it.
     */
    private float startScale = 2f;

    public void setSelectedPlaceId(int selectedPlaceId) {
        this.selectedPlaceId = selectedPlaceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutId, container, false);
        mapView = rootView.findViewById(R.id.mapView);
        parentActivity = (BaseActivity) getActivity();

        scaleDetector = new ScaleGestureDetector(parentActivity, new ScaleListener());
        gestureDetector = new GestureDetector(parentActivity, new ScrollTapListener());

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each new gesture starts with panning allowed again.
                if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN){
                    scaling = false;
                }
                scaleDetector.onTouchEvent(motionEvent);
                gestureDetector.onTouchEvent(motionEvent);
                // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture
                // coming to this listener and both detectors.
                return true;
            }
        });
        mapView.setMap(data);
        mapView.setFit(true);

        return rootView;
    }

    private void highlightAndShiftToPlace(final float scale){
        if(data != null) {
            final float[] defMapMatrix = loadMapMatrixDefault();
            // Converts a scale relative to the stored default into a factor on the current matrix,
            // since setScale multiplies. Example: scale 2, default 0.5, current 0.25 gives 2 * 0.5
            // / 0.25 = 4. Until the map tab has stored a default (-1), the fitted matrix is taken
            // as the default.
            float resultScale = defMapMatrix[2] > 0 ? scale * defMapMatrix[2] / mapView.getMatrixScale() : scale;
            // If getPointByPlace returns null, the pin is still set but the view neither moves nor
            // zooms.
            mapView.setPinXY(selectedPlaceId);
            float[] xy = mapView.getPointByPlace(selectedPlaceId);
            if (xy != null) {
                // shift so that the place ends up in the middle of the view
                float dx = xy[0] - mapView.getWidth() * 0.5f;
                float dy = xy[1] - mapView.getHeight() * 0.5f;
                // The move happens before the zoom.
                mapView.setMoveWithoutCheck(dx, dy);
                mapView.setScale(resultScale);
            }
        }
    }

    protected float[] loadMapMatrixDefault(){
        SharedPreferences prefs = parentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Index 2 is the scale that highlightAndShiftToPlace reads; -1 in a slot means nothing was
        // stored.
        return new float[]{prefs.getFloat("defMapTx", -1), prefs.getFloat("defMapTy", -1), prefs.getFloat("defMapScale", -1)};
    }

    /**
     * Turns off all panning and zooming. It needs onCreateView to have run, or rootView is null.
     */
    public void removeOnTouchListener(){
        rootView.setOnTouchListener(null);
    }

    @Override
    public void showData() {
        if(data!=null){
            mapView.setMap(data);
            mapView.setFit(true);
            mapView.invalidate();
            // The centring reads the view's width and height, which are zero until layout; the
            // delay runs it after the fitted map is drawn.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Zero or a negative id means no place is selected; the map is only redrawn.
                    if(selectedPlaceId > 0){
                        highlightAndShiftToPlace(startScale);
                    }
                    mapView.invalidate();
                }
            }, 500);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mapView.setFit(true);
        mapView.invalidate();
    }


    private void scale(final float scale) {

        if(minScale == 0){
            // Example: if the fitted scale is 0.5, the minimum becomes 0.2; if it is 0.1, the
            // minimum is 0.1, so the first view's zoom-out level stays reachable.
            minScale = Math.min(mapView.getMatrixScale(), 0.2f);
        }
        final float newScale = mapView.getMatrixScale() * scale;
        // Out-of-range steps are dropped, not clamped. At scale 3, a factor of 1.5 gives 4.5,
        // which is over 4, so nothing changes.
        if (newScale >= minScale && newScale <= maxScale) {
            // Passes the factor, not newScale, since setScale multiplies the current matrix.
            mapView.setScale(scale);
        }
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            scaling = true;
            scale(factor);
            return true;
        }
    }

    private class ScrollTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            scale(1.5f);
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx,
                                float dy) {
            Log.i(getClass().getName(), "scaling= " + scaling);
            // Ignores drags for the rest of a gesture that contained a pinch, so lifting one
            // finger does not jerk the map.
            if (scaling) {
                return true;
            }
            if (e1 == null || e2 == null)
                return true;
            Log.i(getClass().getName(), "onScroll");

            // The scroll distances go straight to the move, with no bounds check.
            mapView.setMoveWithoutCheck(dx, dy);
            return true;
        }

    }

    public void setStartScale(float startScale) {
        this.startScale = startScale;
    }
}
