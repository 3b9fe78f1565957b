package com.pelsanex.b4s.android.sdk.server;

import java.util.List;

/**
 * The beacons and interactions of the place where a beacon was seen.
 */
public class Spot {
    public List<Beacon> beacons;
    public List<Interaction> interactions;
}
