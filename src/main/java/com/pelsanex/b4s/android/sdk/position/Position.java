package com.pelsanex.b4s.android.sdk.position;

/**
 * A position on the floor plan, in metres.
 */
public class Position {
    public final double x;
    public final double y;

    public Position(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    public double distanceTo(final Position other) {
        return Math.hypot(x - other.x, y - other.y);
    }
}
