/*
 * Runs in the background to register one session with the server through Api.registerSession,
 * passing along the values captured at construction. Each attempt waits for the next delay in
 * DELAYS, then calls the API. The loop stops once the API returns true or every delay has been
 * used. Failures and exceptions are swallowed, so run never reports whether registration
 * succeeded.
 */
package com.pelsanex.b4s.android.sdk.server;

import android.content.Context;

import de.greenrobot.event.util.AsyncExecutor;

import java.util.Date;

public class PersistentRegisterSessionTask implements AsyncExecutor.RunnableEx {

    private final Context context;
    private final String sessionId;
    private final int endCause;
    private final int sessionType;
    private final String globalSessionId;
    private final String customerRef;
    private final String customerId;
    private final String country;
    private final String groupId;
    private final String shopId;
    private final String zoneId;
    private final String beaconId;
    private final String categoryId;
    private final String interactionId;
    private final String acknowledgeData;
    private final int interactionCount;
    private final int duration;
    private final float distance;
    private final Date interactionDate;

    /**
     * Kept on the instance, so if the same instance is run again it resumes from the current
     * count; once it reaches DELAYS.length, a later run makes no attempt at all.
     */
    private int tryCount = 0;
    /**
     * Sleep times in milliseconds before each attempt (0, 5 s, 10 s, 1 min, 2 min, 10 min), which
     * allows six attempts in total; the last one starts after 795 s of cumulative sleep.
     */
    private static final int[] DELAYS = new int[]{
            0,
            5000,
            10000,
            60000,
            120000,
            600000
    };


    public PersistentRegisterSessionTask(Context ctx, final String sessionId, final int endCause, final int sessionType,
                                         final String globalSessionId,
                                         final String customerRef, final String customerId, final String country,
                                         final String groupId, final String shopId,
                                         final String zoneId, final String beaconId, final String categoryId,
                                         final String interactionId, final String acknowledgeData,
                                         final int interactionCount, final int duration,
                                         final float distance, final Date interactionDate) {

        // Keeps the application context rather than the caller's context, so a short-lived
        // Activity is not held while the task sleeps for minutes.
        context = ctx.getApplicationContext();

        this.sessionId = sessionId;
        this.endCause = endCause;
        this.sessionType = sessionType;
        this.globalSessionId = globalSessionId;
        this.customerRef = customerRef;
        this.customerId = customerId;
        this.country = country;
        this.groupId = groupId;
        this.shopId = shopId;
        this.zoneId = zoneId;
        this.beaconId = beaconId;
        this.categoryId = categoryId;
        this.interactionId = interactionId;
        this.acknowledgeData = acknowledgeData;
        this.interactionCount = interactionCount;
        this.duration = duration;
        this.distance = distance;
        this.interactionDate = interactionDate;
    }


    @Override
    public void run() throws Exception {

        boolean completed = false;

        // A false return and a thrown exception both count as one failed attempt.
        while (!completed && tryCount < DELAYS.length) {

            try {

                //delay task
                try {
                    // An interrupt during the sleep is ignored, and the attempt still runs.
                    Thread.sleep(DELAYS[tryCount]);
                } catch (Exception eee) {
                }

                //try to register the session
                Api api = Api.getInstance(context);
                completed = api.registerSession(sessionId, endCause, sessionType, globalSessionId, customerRef, customerId, country, groupId, shopId, zoneId, beaconId, categoryId, interactionId, acknowledgeData, interactionCount, duration, distance, interactionDate);
            } catch (Exception e) {
            }

            // Incremented outside the try, so an exception still uses up a retry and the loop
            // always ends.
            tryCount++;
        }
    }
}
