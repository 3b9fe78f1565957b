package com.pelsanex.b4s.android.sdk.position;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelsanex.b4s.android.sdk.B4SSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom view class that displays beacon positions, as well as optional debugging distances to
 * beacons directly on the screen.
 */
public class MapView extends View {

    // Sizes of the balls on the screen (in dp)
    private static final int SIZE_USER_RADIUS = 10;
    private static final int SIZE_USER_TEXT = 13;
    private static final int SIZE_BEACON_RADIUS = 10;
    private static final int SIZE_BEACON_TEXT = 12;

    // Colors
    private static final int COLOR_TEXT_USER = Color.WHITE;
    private static final int COLOR_BACK_USER = Color.BLUE;
    private static final int COLOR_TEXT_BEACON = Color.BLACK;
    private static final int COLOR_BACK_BEACON = Color.RED;
    private static final int COLOR_RADIUS_DEBUG = Color.BLACK;

    private Paint beaconBackPaint;
    private Paint beaconTextPaint;
    private float beaconBackRadius;
    private Paint userBackPaint;
    private Paint userTextPaint;
    private float userBackRadius;
    private Paint debugRadiusPaint;
    private PointF userTextOffset;
    private PointF beaconTextOffset;

    /**
     * Stays false in the layout editor, so no debug circles are drawn there.
     */
    private boolean logVerbose;

    private HashMap<String, Position> beaconPositions = new HashMap<>();
    private Position userPosition;

    private PositioningUpdate debugUpdate;

    // Since we can't calculate any relative positions on screen before the view is measured
    // by the layout, we build the lists lazily. In onSizeChanged(), they are set back to null.
    // They are calculated in onSizeChanged() already if the dimensions change, which (one would
    // hope) happens before onDraw() is called.
    private List<String> beaconNames;
    private List<PointF> beaconPoints;
    private PointF userPoint;

    // The following stores the distance circles to show when debugging. They are set to null in
    // onSizeChanged() and only calculated when verbose logging is enabled
    private List<PointF> debugPoints;
    private List<Float> debugRadii;

    public MapView(final Context context) {
        super(context);
        init();
    }

    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Build the paints that are used for background drawings
        beaconBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        beaconBackPaint.setStyle(Paint.Style.FILL);
        beaconBackPaint.setColor(COLOR_BACK_BEACON);

        beaconTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        beaconTextPaint.setColor(COLOR_TEXT_BEACON);
        beaconTextPaint.setTextSize(getSizeInPx(SIZE_BEACON_TEXT));

        beaconBackRadius = getSizeInPx(SIZE_BEACON_RADIUS);

        userBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        userBackPaint.setStyle(Paint.Style.FILL);
        userBackPaint.setColor(COLOR_BACK_USER);

        userTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        userTextPaint.setColor(COLOR_TEXT_USER);
        userTextPaint.setTextSize(getSizeInPx(SIZE_USER_TEXT));

        userBackRadius = getSizeInPx(SIZE_USER_RADIUS);

        debugRadiusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        debugRadiusPaint.setStyle(Paint.Style.STROKE);
        debugRadiusPaint.setColor(COLOR_RADIUS_DEBUG);

        if (!isInEditMode()) {
            logVerbose = B4SSettings.getInstance().shouldLogVerbose();
        }

        // Compute the offset once since we use it often in ondraw() (starts with B4S:XXXX:XXXX)
        Rect bounds = new Rect();
        // Beacon labels are centred by this sample's width; a label of another length is offset by
        // the difference.
        String beaconBounds = "B4S:0000:0000";
        // 13 is the length of the sample string.
        beaconTextPaint.getTextBounds(beaconBounds, 0, 13, bounds);
        beaconTextOffset = new PointF(bounds.width(), bounds.height());

        bounds = new Rect();
        String userBounds = "X";
        userTextPaint.getTextBounds(userBounds, 0, 1, bounds);
        userTextOffset = new PointF(bounds.width(), bounds.height());

        // Set sample beacon and user positions for the layout editor preview
        if (isInEditMode()) {
            beaconPositions.put("B4S:0000:0000", new Position(-2, -2));
            beaconPositions.put("B4S:0000:0001", new Position(2, -2));
            beaconPositions.put("B4S:0000:0002", new Position(2, 2));
            beaconPositions.put("B4S:0000:0003", new Position(-3, 3));

            userPosition = new Position(0, 0);
        }
    }

    /**
     * Updates the map with the new beacon positions and invalidates it
     *
     * @param beacons
     */
    public void updateBeaconPositions(final Map<String, Position> beacons) {
        // A copy, so later changes to the caller's map do not move the drawn beacons.
        this.beaconPositions = new HashMap<>(beacons); // Create a copy
        // Cleared so calculatePoints rebuilds them, with the user and debug points, at the new scale.
        beaconPoints = null;
        beaconNames = null;
        userPoint = null;
        debugPoints = null;
        debugRadii = null;

        // We need to manually recalculate since #onSizeChanged() is only called by the layout
        // manager if the size has actually changed.
        calculatePoints(getWidth(), getHeight());

        // Redraw the UI since the positions will have changed considerably
        postInvalidate();
    }

    /**
     * Updates the map with the new user position and invalidates it
     *
     * @param user
     */
    public void updateUserPosition(final Position user) {
        this.userPosition = user;
        // Only the user point is cleared; beacon points keep their current screen positions.
        userPoint = null;
        calculatePoints(getWidth(), getHeight());
        postInvalidate();
    }

    /**
     * Updates the debug object that holds the beacons used for the current user position and
     * their estimated distances. If verbose logging is enabled in the B4SSettings, this object
     * will be drawn and updated on the screen. Each of the circles has a center at the beacon's
     * position (same as on screen) and a radius equal to the estimated distance from the beacon,
     * scaled like the rest of the map.
     *
     * @param updatedEvent
     */
    public void updateDebugPosition(final PositioningUpdate updatedEvent) {
        debugUpdate = updatedEvent;
        // Both lists are cleared together because they are built together and read by matching
        // index.
        debugPoints = null;
        debugRadii = null;
        calculatePoints(getWidth(), getHeight());
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Clear the lists so that they are recalculated for the new size
        beaconPoints = null;
        beaconNames = null;
        userPoint = null;
        debugPoints = null;
        debugRadii = null;

        calculatePoints(w, h);
    }

    private void calculatePoints(final int w, final int h) {
        // With a zero size the lists stay null until a later call with a real size.
        if (w == 0 || h == 0) {
            return; // Not an error, if the layout needs to adjust size and passes 0 in
        }

        // Fits the bounding rectangle of the beacons (including the origin) into the drawing
        // area inside the padding and calculates the screen position of each beacon and of the
        // user. The y axis is flipped so that positive y points upwards on the screen.
        float paddingLeft = getPaddingLeft();
        float paddingTop = getPaddingTop();
        float boxWidth = w - (getPaddingLeft() + getPaddingRight());
        float boxHeight = h - (getPaddingTop() + getPaddingBottom());

        // Bounds start at 0, so the origin is always inside the fitted area. With the preview
        // beacons x spans -2..2 and y spans -2..3.
        float minx = 0, maxx = 0, miny = 0, maxy = 0;
        for (Position p : beaconPositions.values()) {
            minx = Math.min(minx, (float) p.x);
            maxx = Math.max(maxx, (float) p.x);
            maxy = Math.max(maxy, (float) p.y);
            miny = Math.min(miny, (float) p.y);
        }

        // We scale such that both the x and y directions are completely within the box and
        // anchor the shape at the top left corner of the drawing area.
        float factor = Math.min(boxWidth / (maxx - minx), boxHeight / (maxy - miny));
        // Worked example: a 400x500 box with x span 4 and y span 5 gives a factor of 100. minx -2
        // then maps to the left padding edge, and maxy 3 to the top padding edge.
        float originX = paddingLeft + -minx * factor;
        float originY = paddingTop + maxy * factor;

        // Rebuilt only after being cleared by onSizeChanged or updateBeaconPositions. beaconNames
        // is filled in the same loop, so both lists share indexes.
        if (beaconPoints == null) {
            beaconPoints = new ArrayList<>();
            beaconNames = new ArrayList<>();

            // Loop through all the loaded beacon positions and insert them as IDs and points
            for (Map.Entry<String, Position> i : beaconPositions.entrySet()) {
                Position beacon = i.getValue();
                // y is negated because screen y grows downwards.
                beaconPoints.add(new PointF(originX + (float) beacon.x * factor, originY + (float) -beacon.y * factor));
                beaconNames.add(i.getKey());
            }
        }

        // Make sure we can handle when we aren't yet connected to the positioning service
        if (userPoint == null && userPosition != null) {
            userPoint = new PointF(originX + (float) userPosition.x * factor, originY + (float) -userPosition.y * factor);
        }

        // Debug circles are built only when verbose logging is on. debugPoints[i] and
        // debugRadii[i] come from beacons[i] and distances[i] of the same update.
        if (logVerbose && debugRadii == null && debugUpdate != null) {
            debugPoints = new ArrayList<>();
            debugRadii = new ArrayList<>();
            for (int i = 0; i < debugUpdate.beacons.length; i++) {
                debugPoints.add(new PointF(originX + (float) debugUpdate.beacons[i].x * factor, originY + (float) -debugUpdate.beacons[i].y * factor));
                // Scaled by the same factor as the points, so each circle matches the map.
                debugRadii.add(((float) debugUpdate.distances[i] * factor));
            }
        }
    }

    /**
     * Redraws the user location and beacon positions as dots on the map.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // i walks beaconNames in step with beaconPoints.
        int i = 0;
        for (PointF b : beaconPoints) {
            // Draw red background circles and black text
            canvas.drawCircle(b.x, b.y, beaconBackRadius, beaconBackPaint);
            // The label is centred below the circle, with its baseline one text height under the
            // circle's bottom edge.
            canvas.drawText(beaconNames.get(i), b.x - beaconTextOffset.x / 2, b.y + beaconBackRadius + beaconTextOffset.y, beaconTextPaint);
            i++;
        }

        if (userPoint != null) {
            canvas.drawCircle(userPoint.x, userPoint.y, userBackRadius, userBackPaint);
            // Centres the "X" on the user dot using the measured glyph size.
            canvas.drawText("X", userPoint.x - userTextOffset.x / 2f, userPoint.y + userTextOffset.y / 2f, userTextPaint);
        }

        if (debugRadii != null) {
            for (int j = 0; j < debugRadii.size(); j++) {
                canvas.drawCircle(debugPoints.get(j).x, debugPoints.get(j).y, debugRadii.get(j), debugRadiusPaint);
            }
        }
    }

    /**
     * Converts a size in density independent pixels to pixels on the screen
     *
     * @param sizeInDp number of density independent pixels
     */
    private float getSizeInPx(final int sizeInDp) {
        // e.g. 10 dp on a display with density 2.0 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, getResources().getDisplayMetrics());
    }
}
