/*
 * Keeps one matrix as the only pan and zoom state: setFit, setMove and setScale edit it, onDraw
 * concatenates it before drawing the floor, and the screen-point queries map through it or its
 * inverse. Display state (selection, pin, coloured mapcodes, search hits, bubbles) lives in
 * separate fields that each setter changes and follows with invalidate, and onDraw reads them
 * every frame to choose colours. createRoute builds a Path with a PathMeasure, and a repeating
 * animator moves routeProgress from 0 to 1 to move the marker. Bubble hit rectangles are rebuilt
 * inside onDraw, so getBubbleByPoint only sees bubbles as they were last drawn.
 */
package com.allator.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.allator.R;
import com.allator.beans.AMap;
import com.allator.beans.MapOverlay;
import com.allator.beans.Place;
import com.allator.beans.PlaceMap;
import com.allator.beans.Point;
import com.allator.beans.RoutePoint;
import com.allator.ui.utils.GraphUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws one floor of an AMap: the overlays (lifts, WC, parking zones), then the places with their
 * logos or titles, then the route. Everything is drawn in the floor's own coordinates under a
 * matrix that pans and zooms; the pin and the offer bubbles are drawn on top in screen
 * coordinates. Points handed in and out (moves, taps, getPointBy...) are screen coordinates.
 * Moves take the scroll convention: a positive dx moves the plan to the left.
 */
public class MapView extends View {
    /**
     * Null until setMap; while null, onDraw draws nothing and every query returns null.
     */
    private AMap map;
    private final Matrix matrix = new Matrix();
    /**
     * Read only by fitToView; while false, size changes keep the current pan and zoom.
     */
    private boolean fit;
    /**
     * The pin is drawn only for an id above 0, so 0 means no pin.
     */
    private int selectedPlaceId, pinPlaceId;
    /**
     * Matched against both overlay and place mapcodes in onDraw.
     */
    private final Set<String> colorized = new HashSet<>();
    private final Set<Integer> searchResults = new HashSet<>();
    /**
     * Insertion order is kept, so bubbles are drawn in the order they were offered and later ones
     * paint over earlier ones.
     */
    private final Map<Integer, String> bubbles = new LinkedHashMap<>();
    /**
     * Screen rectangles filled by the last onDraw, keyed by place id, for getBubbleByPoint.
     */
    private final Map<Integer, RectF> bubbleRects = new HashMap<>();
    /**
     * Decoded logos by place id; a failed decode is not stored, so logo() tries again on the next
     * draw.
     */
    private final Map<Integer, Bitmap> logos = new HashMap<>();
    private Path routePath;
    private PathMeasure routeMeasure;
    private ValueAnimator routeAnimator;
    /**
     * Fraction of the route length, 0 to 1, at which the marker is drawn.
     */
    private float routeProgress;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(color(R.color.text_secondary));
        textPaint.setTextAlign(Paint.Align.CENTER);
        routePaint.setStyle(Paint.Style.STROKE);
        // The route is drawn under the matrix, so this width is in floor units and grows as the
        // plan is zoomed in.
        routePaint.setStrokeWidth(6);
        routePaint.setStrokeCap(Paint.Cap.ROUND);
        routePaint.setStrokeJoin(Paint.Join.ROUND);
        routePaint.setColor(color(R.color.primary));
    }

    public void setMap(AMap map) {
        // No fitToView here, so a new floor keeps the current matrix until setFit or a size change
        // refits it.
        this.map = map;
        invalidate();
    }

    /**
     * While set, the whole floor is fitted and centred in the view, now and whenever the view's
     * size changes.
     */
    public void setFit(boolean fit) {
        this.fit = fit;
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    private void fitToView() {
        // Before layout the width is 0, and a floor of zero width or height would divide by zero
        // below.
        if (!fit || map == null || getWidth() == 0 || map.getWidth() == 0 || map.getHeight() == 0) {
            return;
        }
        // Example: view 1080×1920, floor 2000×1000: min(0.54, 1.92) = 0.54, the floor becomes
        // 1080×540 and the next line shifts it by (0, 690) to centre it.
        float scale = Math.min((float) getWidth() / map.getWidth(), (float) getHeight() / map.getHeight());
        // setScale replaces the whole matrix, discarding any earlier pan and zoom.
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - map.getWidth() * scale) / 2, (getHeight() - map.getHeight() * scale) / 2);
        invalidate();
    }

    /**
     * Moves the plan, but never so far that the view's centre leaves the floor.
     */
    public void setMove(float dx, float dy) {
        if (map != null) {
            RectF bounds = new RectF(0, 0, map.getWidth(), map.getHeight());
            // The floor's rectangle in screen coordinates as currently panned and zoomed.
            matrix.mapRect(bounds);
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            // After the move the floor spans left−dx to right−dx; keeping the centre inside needs
            // left−cx ≤ dx ≤ right−cx. Example: cx 500, left −200, right 800 gives dx in [−700,
            // 300], so dx 400 becomes 300 and the right edge lands on the centre.
            dx = Math.max(bounds.left - cx, Math.min(dx, bounds.right - cx));
            dy = Math.max(bounds.top - cy, Math.min(dy, bounds.bottom - cy));
        }
        // Without a map nothing is clamped.
        setMoveWithoutCheck(dx, dy);
    }

    public void setMoveWithoutCheck(float dx, float dy) {
        // postTranslate applies after the existing scale, so the shift is in screen pixels at any
        // zoom.
        matrix.postTranslate(-dx, -dy);
        invalidate();
    }

    private float matrixValue(int index) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[index];
    }

    public float getMatrixScale() {
        // The matrix only ever gets scales and translations here, so MSCALE_X is the zoom factor.
        return matrixValue(Matrix.MSCALE_X);
    }

    public float getTx() {
        return matrixValue(Matrix.MTRANS_X);
    }

    public float getTy() {
        return matrixValue(Matrix.MTRANS_Y);
    }

    /**
     * Zooms by factor around the view's centre.
     */
    public void setScale(float factor) {
        // Pivoting on the view's centre keeps the floor point under the centre in place.
        matrix.postScale(factor, factor, getWidth() * 0.5f, getHeight() * 0.5f);
        invalidate();
    }

    public void setMatrixScale(float scale) {
        // Turns an absolute zoom into a relative factor: from 0.5 to 2 the factor is 4.
        setScale(scale / getMatrixScale());
    }

    public float[] applyMatrix(float x, float y) {
        Point point = GraphUtils.MPoint.applyMatrix(matrix, new Point(x, y));
        return new float[]{point.getX(), point.getY()};
    }

    private float[] centre(int x, int y, int width, int height) {
        // The rectangle goes in as left, top, right, bottom in floor coordinates; the result is
        // mapped to the screen.
        float[] centre = GraphUtils.getWeightCenter(new float[]{x, y, x + width, y + height});
        return applyMatrix(centre[0], centre[1]);
    }

    private PlaceMap findPlace(int placeId) {
        if (map != null) {
            // Linear search; the first place with the id wins.
            for (PlaceMap place : map.getPlaces()) {
                if (place.getId() == placeId) {
                    return place;
                }
            }
        }
        return null;
    }

    /**
     * The screen point of the place's centre, or null when the place is not on this floor.
     */
    public float[] getPointByPlace(int placeId) {
        PlaceMap place = findPlace(placeId);
        return place == null ? null : centre(place.getX(), place.getY(), place.getWidth(), place.getHeight());
    }

    /**
     * The screen point of the centre of the place or overlay with this mapcode, or null.
     */
    public float[] getPointByMapcode(String mapcode) {
        if (map == null || mapcode == null) {
            return null;
        }
        // Places are searched before overlays, so a mapcode used by both resolves to the place.
        for (PlaceMap place : map.getPlaces()) {
            if (mapcode.equals(place.getMapcode())) {
                return centre(place.getX(), place.getY(), place.getWidth(), place.getHeight());
            }
        }
        for (MapOverlay overlay : map.getOverlay()) {
            if (mapcode.equals(overlay.getMapcode())) {
                return centre(overlay.getX(), overlay.getY(), overlay.getWidth(), overlay.getHeight());
            }
        }
        return null;
    }

    /**
     * The place drawn under the screen point, or null.
     */
    public PlaceMap getPlaceByPoint(float x, float y) {
        if (map == null) {
            return null;
        }
        Matrix inverse = new Matrix();
        // The inverse turns the tapped screen point back into floor coordinates, so the hit test
        // uses the same rectangles that drawing uses.
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        // Returns the first place in list order whose rectangle holds the point.
        for (PlaceMap place : map.getPlaces()) {
            if (new RectF(place.getX(), place.getY(), place.getX() + place.getWidth(), place.getY() + place.getHeight())
                    .contains(point[0], point[1])) {
                return place;
            }
        }
        return null;
    }

    public void setSelectedPlace(int placeId) {
        // Only changes the fill colour in onDraw.
        selectedPlaceId = placeId;
        invalidate();
    }

    public void setPinXY(int placeId) {
        // The pin's screen point is worked out again in every onDraw, so it follows pan and zoom.
        pinPlaceId = placeId;
        invalidate();
    }

    /**
     * One bubble per place; a second offer of the same place keeps the first title.
     */
    public void showBubble(String title, int placeId) {
        // A later title for the same place is ignored until clearBubbles.
        if (!bubbles.containsKey(placeId)) {
            bubbles.put(placeId, title);
        }
        invalidate();
    }

    public void clearBubbles() {
        bubbles.clear();
        // Clearing the rectangles too stops taps on bubbles that are no longer drawn.
        bubbleRects.clear();
        invalidate();
    }

    /**
     * The place id of the bubble under the screen point, or 0.
     */
    public int getBubbleByPoint(float x, float y) {
        // Only bubbles drawn by the last onDraw are here; one skipped there cannot be hit.
        for (Map.Entry<Integer, RectF> entry : bubbleRects.entrySet()) {
            if (entry.getValue().contains(x, y)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /**
     * Adds a mapcode (place or overlay) to the coloured ones; null is ignored.
     */
    public void setColorizedByMapCode(String mapcode) {
        if (mapcode != null) {
            colorized.add(mapcode);
        }
        invalidate();
    }

    public void clearColorized() {
        colorized.clear();
        invalidate();
    }

    public void setSearchResults(List<Place> places) {
        // The whole set is replaced; only the ids are kept.
        searchResults.clear();
        for (Place place : places) {
            searchResults.add(place.getId());
        }
        invalidate();
    }

    /**
     * Draws the step's path and runs a marker along it, over and over, until clearRoute. The
     * marker takes the route's walking time (GraphUtils.calcRouteTime) in ms, at least a second.
     */
    public void createRoute(RoutePoint routePoint) {
        // Cancels any earlier animator first, so one route animates at a time.
        clearRoute();
        List<Point> points = routePoint.getPathList();
        routePath = new Path();
        // The path is a polyline in floor coordinates and is drawn under the matrix.
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                routePath.moveTo(points.get(i).getX(), points.get(i).getY());
            } else {
                routePath.lineTo(points.get(i).getX(), points.get(i).getY());
            }
        }
        // Not forced closed, so the length runs along the open polyline with no segment back to
        // the start.
        routeMeasure = new PathMeasure(routePath, false);
        routeAnimator = ValueAnimator.ofFloat(0, 1);
        // A computed 400 gives 1000 ms; 5000 gives 5000 ms.
        routeAnimator.setDuration(Math.max(1000, GraphUtils.calcRouteTime(points)));
        // Each repeat starts again at 0, so the marker jumps back to the start of the route.
        routeAnimator.setRepeatCount(ValueAnimator.INFINITE);
        routeAnimator.addUpdateListener(animation -> {
            // Only the fraction is stored; onDraw turns it into a distance along the path.
            routeProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        routeAnimator.start();
    }

    public void clearRoute() {
        if (routeAnimator != null) {
            routeAnimator.cancel();
        }
        routeAnimator = null;
        // With the path null, onDraw skips the route and the marker.
        routePath = null;
        invalidate();
    }

    /**
     * True from createRoute until clearRoute: the route is on show.
     */
    public boolean isRouteAnimationRunning() {
        return routeAnimator != null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels without clearing the fields, so isRouteAnimationRunning stays true and, if
        // attached again, the route shows frozen at its last progress.
        if (routeAnimator != null) {
            routeAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (map == null) {
            return;
        }
        canvas.save();
        // Everything until restore is drawn in floor coordinates.
        canvas.concat(matrix);
        fillPaint.setColor(color(R.color.divider));
        canvas.drawRect(0, 0, map.getWidth(), map.getHeight(), fillPaint);
        // Overlays go first so places paint over them; overlays never get logos.
        for (MapOverlay overlay : map.getOverlay()) {
            drawShape(canvas, overlay.getTitle(), overlay.getX(), overlay.getY(), overlay.getWidth(), overlay.getHeight(),
                    color(colorized.contains(overlay.getMapcode()) ? R.color.accent : R.color.check_off), null);
        }
        for (PlaceMap place : map.getPlaces()) {
            // Selected or coloured wins over a search hit, which wins over the plain background.
            int color = place.getId() == selectedPlaceId || colorized.contains(place.getMapcode()) ? R.color.accent
                    : searchResults.contains(place.getId()) ? R.color.check_on : R.color.background;
            drawShape(canvas, place.getTitle(), place.getX(), place.getY(), place.getWidth(), place.getHeight(), color(color), logo(place));
        }
        if (routePath != null) {
            canvas.drawPath(routePath, routePaint);
            float[] position = new float[2];
            // The marker's distance is length × progress: a 300-unit route at 0.5 puts it at 150.
            routeMeasure.getPosTan(routeMeasure.getLength() * routeProgress, position, null);
            fillPaint.setColor(color(R.color.accent));
            // Radius 10 in floor units, so the marker scales with zoom, unlike the pin.
            canvas.drawCircle(position[0], position[1], 10, fillPaint);
        }
        // Restored before the pin and bubbles so they are drawn in screen pixels at a fixed size.
        canvas.restore();

        // Null when the pin's place is not on this floor, and then no pin is drawn.
        float[] pin = pinPlaceId > 0 ? getPointByPlace(pinPlaceId) : null;
        if (pin != null) {
            fillPaint.setColor(color(R.color.accent2));
            canvas.drawCircle(pin[0], pin[1], 8 * density, fillPaint);
        }
        bubbleRects.clear();
        textPaint.setTextSize(12 * density);
        textPaint.setColor(color(R.color.white));
        fillPaint.setColor(color(R.color.primary));
        for (Map.Entry<Integer, String> bubble : bubbles.entrySet()) {
            float[] point = getPointByPlace(bubble.getKey());
            if (point == null || bubble.getValue() == null) {
                continue;
            }
            // Example: text 100 px wide at density 2 gives a half width of 50 + 12 = 62, a bubble
            // 124 px wide.
            float halfWidth = textPaint.measureText(bubble.getValue()) / 2 + 6 * density;
            // The bubble spans 28 dp to 4 dp above the place's centre, 24 dp tall.
            RectF rect = new RectF(point[0] - halfWidth, point[1] - 28 * density, point[0] + halfWidth, point[1] - 4 * density);
            canvas.drawRoundRect(rect, 6 * density, 6 * density, fillPaint);
            // Adding 4 dp to the centre puts the baseline so the 12 dp text sits roughly in the
            // middle.
            canvas.drawText(bubble.getValue(), rect.centerX(), rect.centerY() + 4 * density, textPaint);
            bubbleRects.put(bubble.getKey(), rect);
        }
    }

    /**
     * A rectangle of the plan with its logo fitted inside, or else its title sized to fit
     * (upright in tall rectangles).
     */
    private void drawShape(Canvas canvas, String title, int x, int y, int width, int height, int color, Bitmap logo) {
        RectF rect = new RectF(x, y, x + width, y + height);
        fillPaint.setColor(color);
        canvas.drawRect(rect, fillPaint);
        // strokePaint has no width set, so the outline is a hairline of one pixel at any zoom.
        canvas.drawRect(rect, strokePaint);
        if (logo != null) {
            // Keeps the aspect ratio at 80% of the largest fit: a 100×50 rectangle and a 200×100
            // logo give 0.4, a 80×40 logo centred.
            float scale = Math.min(rect.width() / logo.getWidth(), rect.height() / logo.getHeight()) * 0.8f;
            RectF logoRect = new RectF(0, 0, logo.getWidth() * scale, logo.getHeight() * scale);
            logoRect.offset(rect.centerX() - logoRect.width() / 2, rect.centerY() - logoRect.height() / 2);
            canvas.drawBitmap(logo, null, logoRect, null);
        } else if (title != null && title.length() > 0) {
            Rect bounds = new Rect();
            // getTextDirection takes an integer Rect, so the floor rectangle is rounded.
            rect.round(bounds);
            int direction = GraphUtils.getTextDirection(bounds);
            // Direction 1 means the text runs up the rectangle, so its height becomes the length
            // along the text.
            float along = direction == 0 ? rect.width() : rect.height();
            float across = direction == 0 ? rect.height() : rect.width();
            textPaint.setColor(color(R.color.text_primary));
            // Passes 90% of the length along the text and 40% of the other side, capped at 24, as
            // the limits for textPaint's size.
            GraphUtils.setTextSizeForWidthHeight(textPaint, along * 0.9f, Math.min(across * 0.4f, 24f), title, direction);
            canvas.save();
            canvas.translate(rect.centerX(), rect.centerY());
            if (direction == 1) {
                // Turning by −90° makes the text read from bottom to top.
                canvas.rotate(-90);
            }
            // Ascent is negative and descent positive, so this offset centres the glyphs on the
            // rectangle's middle: ascent −10, descent 3 gives y = 3.5.
            canvas.drawText(title, 0, -(textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            canvas.restore();
        }
    }

    /**
     * The place's logo decoded once from its stored bytes; null while it has none.
     */
    private Bitmap logo(PlaceMap place) {
        Bitmap logo = logos.get(place.getId());
        if (logo == null && place.getImageBytes() != null) {
            logo = BitmapFactory.decodeByteArray(place.getImageBytes(), 0, place.getImageBytes().length);
            if (logo != null) {
                logos.put(place.getId(), logo);
            }
        }
        return logo;
    }

    private int color(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }
}
