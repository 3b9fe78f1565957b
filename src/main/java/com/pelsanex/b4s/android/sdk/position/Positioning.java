package com.pelsanex.b4s.android.sdk.position;

import android.util.Pair;

import com.pelsanex.b4s.android.sdk.CalibrationConstants;
import com.pelsanex.b4s.android.sdk.ibeacon.Distance;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>Positioning</code> class is performs positioning of a user based on trilateration, and
 * uses the <code>Trilateration</code> class for the inner workings. You need to provide it with
 * the beacons and their corresponding positions in a <code>Map<String, Position></code>
 * (keyed by the <code>String</code> beacon ID and having a <code>Position</code> as values). After
 * that, feed it every time you have received an advertisement package for a beacon, and call
 * <code>update()</code> when you wish for an updated position estimate.
 */
class Positioning {

    /**
     * Also caps the number of trilateration attempts in update().
     */
    private static final int MAX_BEACONS = 4;
    /**
     * 5000 ms. Observations not refreshed within this time may be discarded in update().
     */
    private static final long DISCARD_CUTOFF = 500 * 10;
    // Posts the beacons and distances used for every update, for debugging overlays
    private static final boolean DEBUG_POST_POSITION_UPDATES = true;
    private Map<String, Position> beacons;
    private Map<String, LinkedHashMap<String, Double>> beaconDistances;
    private Map<String, Distance> observations = new HashMap<>(MAX_BEACONS);
    private Position user;

    public Positioning() {}

    /**
     * Inserts the position of all the beacons and "sorts" them for optimized lookup
     *
     * @param beacons
     */
    void setBeacons(final Map<String, Position> beacons) {
        // The map is kept as passed, not copied.
        this.beacons = beacons;

        // Build lookup of all the other beacons for every beacon, nearest first
        this.beaconDistances = new HashMap<>();

        for (Map.Entry<String, Position> i : beacons.entrySet()) {
            List<Pair<String, Double>> beaconDistance = new ArrayList<>();
            for (Map.Entry<String, Position> j : beacons.entrySet()) {
                // Entries compare by key and value, so only the beacon itself is skipped.
                if (i.equals(j)) {
                    continue;
                }

                beaconDistance.add(Pair.create(j.getKey(), i.getValue().distanceTo(j.getValue())));
            }

            // Sort ascending by the distance (smaller distances first)
            Collections.sort(beaconDistance, new Comparator<Pair<String, Double>>() {
                @Override
                public int compare(Pair<String, Double> lhs, Pair<String, Double> rhs) {
                    return Double.compare(lhs.second, rhs.second);
                }
            });

            // Store the resulting lookup table in an (ordered) dictionary object and add it
            // to the beacon's key.
            LinkedHashMap<String, Double> beaconDistanceMap = new LinkedHashMap<>();
            for (Pair<String, Double> pair : beaconDistance) {
                beaconDistanceMap.put(pair.first, pair.second);
            }
            beaconDistances.put(i.getKey(), beaconDistanceMap);
        }
    }

    /**
     * Adds a new RSSI observation to the dataset
     *
     * @param beaconName
     * @param rssi
     */
    synchronized void feed(final String beaconName, final int rssi) {
        // Make sure it's a beacon we have declared
        if (beacons == null || !beacons.containsKey(beaconName)) {
            // Readings arriving before setBeacons, or from undeclared beacons, are dropped.
            return;
        }

        // Handle the observation itself
        if (observations.containsKey(beaconName)) {
            // A known beacon's distance is smoothed with the new reading. A new one starts from
            // offline calibration defaults.
            observations.get(beaconName).smooth(rssi);
        } else {
            observations.put(beaconName, Distance.build(CalibrationConstants.offlineDefaults(), rssi));
        }
    }

    /**
     * Returns the most recent user position to the client. Expired observations are discarded
     * when more than three beacons have been observed. Only returns updated positions when at
     * least 3 beacons have been observed and trilateration succeeds. Otherwise, this method will
     * return the last position it successfully detected.
     */
    synchronized Position update() {
        // Ensure we've heard at least three beacons
        if (observations.size() < 3) {
            // May be null if no position has been computed yet.
            return user;
        }

        if (observations.size() > 3) {
            // Discard the beacons that are expired if we have more than three beacons
            Date expired = new Date(new Date().getTime() - DISCARD_CUTOFF);

            // Sort the newest first and discard expired observations from the end, keeping at
            // least the four newest ones
            List<Map.Entry<String, Distance>> toDiscard = new ArrayList<>(observations.entrySet());
            Collections.sort(toDiscard, new Comparator<Map.Entry<String, Distance>>() {
                @Override
                public int compare(Map.Entry<String, Distance> lhs, Map.Entry<String, Distance> rhs) {
                    // Negated so the newest observation comes first.
                    return 0 - lhs.getValue().getTimeUpdated().compareTo(rhs.getValue().getTimeUpdated());
                }
            });
            // Removes expired entries from the oldest end and stops at index 3, so the four newest
            // always stay. With six entries, indexes 5 and 4 go if expired, and index 3 stays even
            // if expired.
            for (int i = toDiscard.size() - 1; i > 3 && toDiscard.get(i).getValue().getTimeUpdated().before(expired); i--) {
                observations.remove(toDiscard.get(i).getKey());
            }
        }

        // Start with the nearest observed beacon and look for beacons close to it
        Map.Entry<String, Distance> nearest = null;
        for (Map.Entry<String, Distance> distance : observations.entrySet()) {
            // The smallest distance estimate wins; on a tie the first one seen is kept.
            if (nearest == null || nearest.getValue().getDistanceEstimate() > distance.getValue().getDistanceEstimate()) {
                nearest = distance;
            }
        }

        // Present for every observed beacon, since feed only accepts declared beacons.
        LinkedHashMap<String, Double> nearbyBeacons = beaconDistances.get(nearest.getKey());

        // Either 3 or 4 beacons, never more.
        int beaconsToUse = Math.min(observations.size(), MAX_BEACONS);
        Position[] positions = new Position[beaconsToUse];
        double[] recentDistances = new double[beaconsToUse];

        positions[0] = beacons.get(nearest.getKey());
        recentDistances[0] = observations.get(nearest.getKey()).getDistanceEstimate();

        // Find beacons nearest to this beacon and add them to the set
        int i = 1;
        Iterator<Map.Entry<String, Double>> iterator = nearbyBeacons.entrySet().iterator();
        // Every other observed beacon is in nearbyBeacons, so all slots are filled in order of
        // distance from the nearest beacon.
        while (iterator.hasNext() && i < beaconsToUse) {
            Map.Entry<String, Double> entry = iterator.next();
            if (observations.containsKey(entry.getKey())) {
                positions[i] = beacons.get(entry.getKey());
                recentDistances[i] = observations.get(entry.getKey()).getDistanceEstimate();
                i++;
            }
        }

        Position location = null;

        // Retry a few times, enlarging the distances on every attempt
        int attempts = 0;
        // Up to 4 attempts, each enlarging all distances by 10%. After four failures, 2.0 has
        // become about 2.93.
        while (location == null && attempts < MAX_BEACONS) {
            location = Trilateration.trilaterate3(positions, recentDistances);
            // Try again with more generous circle radiuses!
            if (location == null) {
                for (int j = 0; j < recentDistances.length; j++) {
                    recentDistances[j] *= 1.1;
                }
                attempts++;
            }
        }

        // Post the beacons and distances used, e.g. for the debugging overlay of the MapView
        if (DEBUG_POST_POSITION_UPDATES) {
            // Posted even when trilateration failed. The distances include any enlargement from
            // the retries.
            EventBus.getDefault().post(new PositioningUpdate(positions, recentDistances));
        }

        // Only store successfully calculated positions
        if (location != null) {
            // A failed attempt keeps the previous position.
            user = location;
        }
        return user;
    }
}
