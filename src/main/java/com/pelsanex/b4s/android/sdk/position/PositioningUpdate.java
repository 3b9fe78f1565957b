package com.pelsanex.b4s.android.sdk.position;

/**
 * A simple class that stores an update of the positions of the beacons and their
 * distance to the position of the device at a specific moment. Updated by
 * the Positioning class. Some applications may choose to display this information on
 * the UI to indicate the distance to and position of every beacon.
 */
public class PositioningUpdate {
    /**
     * Stored as given, not copied. beacons[i] pairs with distances[i], and both arrays have the
     * same length.
     */
    public final Position[] beacons;
    public final double[] distances;

    public PositioningUpdate(Position[] beacons, double[] distances) {
        this.beacons = beacons;
        this.distances = distances;
    }
}
