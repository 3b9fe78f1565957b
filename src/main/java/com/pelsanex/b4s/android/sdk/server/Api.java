/*
 * Posts JSON requests to the B4S server and reads JSON answers through one Jackson mapper.
 * getInstance keeps a single client and replaces it when the server address or app id in
 * B4SSettings changes, so changed settings start with empty caches. The load methods cache app
 * info, environment info and one Spot per beacon inner name until called with reload, while the
 * register methods send usage data and keep nothing. Every request goes through call, which adds
 * the app id, posts to serverUrl/name and throws IOException on a missing address or a non-200
 * status.
 */
package com.pelsanex.b4s.android.sdk.server;

import android.content.Context;

import com.pelsanex.b4s.android.sdk.B4SSettings;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the B4S server at the address in {@link B4SSettings}. Every call is a POST of a JSON
 * object that holds the app id and the call's values; the answer is JSON.
 */
public class Api {

    // Indices in B4SRANGE_DISTANCES
    public static final int B4SRANGE_PROXIMITY = 0;
    public static final int B4SRANGE_VICINITY = 1;
    public static final int B4SRANGE_PERIPHERY = 2;
    // Distance in metres of each range
    public static final double[] B4SRANGE_DISTANCES = new double[] { 1.0, 3.0, 10.0 };

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 10000;
    private static Api instance;

    private final String serverUrl;
    private final String appId;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Cached answers, null until the first successful load; only synchronized methods touch them.
     */
    private AppInfo appInfo;
    private EnvironmentInfo environmentInfo;
    /**
     * Spots by beacon inner name (B4S:XXXX:XXXX); entries stay until a reload replaces them, so
     * the map grows with each new beacon asked for.
     */
    private final Map<String, Spot> spots = new HashMap<String, Spot>();

    private Api(Context context) {
        // from restores the settings from preferences when this process has not been through init,
        // so a client can also be built in a service the system restarted.
        B4SSettings settings = B4SSettings.from(context);
        serverUrl = settings.getServerUrl();
        appId = settings.getAppId();
    }

    /**
     * @return the client of the server and app that the settings name now
     */
    public static synchronized Api getInstance(Context context) {
        B4SSettings settings = B4SSettings.from(context);
        if (instance == null || !equal(instance.serverUrl, settings.getServerUrl()) || !equal(instance.appId, settings.getAppId()))
            instance = new Api(context);
        return instance;
    }

    private static boolean equal(String a, String b) {
        // Null-safe equality: two nulls count as equal, so a client without an address is kept
        // until an address is set.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @param reload true to ask the server again rather than use the copy loaded before
     */
    public synchronized AppInfo loadAppInfo(boolean reload) throws IOException {
        // Only the first call and calls with reload reach the server; a failing call throws before
        // the assignment, leaving the previous copy (or null) in place.
        if (reload || appInfo == null)
            appInfo = call("appinfo", new LinkedHashMap<String, Object>(), AppInfo.class);
        return appInfo;
    }

    public synchronized EnvironmentInfo loadEnvironmentInfo(boolean reload) throws IOException {
        if (reload || environmentInfo == null)
            environmentInfo = call("environment", new LinkedHashMap<String, Object>(), EnvironmentInfo.class);
        return environmentInfo;
    }

    /**
     * @return the spot (beacons and interactions) of the given beacon
     */
    public synchronized Spot loadInteractions(boolean reload, Double longitude, Double latitude, int reason, String deviceUdId, String beaconInnerName) throws IOException {
        // The cache key is the inner name alone: a second call for the same beacon gets the first
        // answer, whatever the coordinates, reason or device id, unless reload is set.
        Spot spot = spots.get(beaconInnerName);
        if (reload || spot == null) {
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            // Null coordinates are put as they are and written by Jackson as JSON null.
            values.put("longitude", longitude);
            values.put("latitude", latitude);
            values.put("reason", reason);
            values.put("deviceUdId", deviceUdId);
            values.put("beaconInnerName", beaconInnerName);
            spot = call("interactions", values, Spot.class);
            spots.put(beaconInnerName, spot);
        }
        return spot;
    }

    public void registerHit(Date interactionDate, String interactionId, String beaconId, String categoryId,
                            String groupId, String shopId, String country, String customerRef,
                            String deviceId, String deviceModel, String deviceOs, String deviceOsVersion,
                            String appVersion, double longitude, double latitude, double distance) throws IOException {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        // With Jackson's default settings a Date is written as epoch milliseconds.
        values.put("interactionDate", interactionDate);
        values.put("interactionId", interactionId);
        values.put("beaconId", beaconId);
        values.put("categoryId", categoryId);
        values.put("groupId", groupId);
        values.put("shopId", shopId);
        values.put("country", country);
        values.put("customerRef", customerRef);
        values.put("deviceId", deviceId);
        values.put("deviceModel", deviceModel);
        values.put("deviceOs", deviceOs);
        values.put("deviceOsVersion", deviceOsVersion);
        values.put("appVersion", appVersion);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("distance", distance);
        // The answer is read as a map and dropped, so only a failure, as IOException, reaches the
        // caller.
        call("hit", values, Map.class);
    }

    /**
     * @return true when the server took the session
     */
    public boolean registerSession(String sessionId, int endCause, int sessionType, String globalSessionId,
                                   String customerRef, String customerId, String country, String groupId,
                                   String shopId, String zoneId, String beaconId, String categoryId,
                                   String interactionId, String acknowledgeData, int interactionCount,
                                   int duration, float distance, Date interactionDate) throws IOException {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("sessionId", sessionId);
        values.put("endCause", endCause);
        values.put("sessionType", sessionType);
        values.put("globalSessionId", globalSessionId);
        values.put("customerRef", customerRef);
        values.put("customerId", customerId);
        values.put("country", country);
        values.put("groupId", groupId);
        values.put("shopId", shopId);
        values.put("zoneId", zoneId);
        values.put("beaconId", beaconId);
        values.put("categoryId", categoryId);
        values.put("interactionId", interactionId);
        values.put("acknowledgeData", acknowledgeData);
        values.put("interactionCount", interactionCount);
        values.put("duration", duration);
        values.put("distance", distance);
        values.put("interactionDate", interactionDate);
        call("session", values, Map.class);
        // True whenever call returns: a refusal by the server shows only as an IOException, never
        // as false.
        return true;
    }

    public void registerSessionStatus(String sessionId, String beaconInnerName, String status) throws IOException {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("sessionId", sessionId);
        values.put("beaconInnerName", beaconInnerName);
        values.put("status", status);
        call("sessionstatus", values, Map.class);
    }

    private <T> T call(String name, Map<String, Object> values, Class<T> type) throws IOException {
        if (serverUrl == null)
            throw new IOException("No B4S server address in B4SSettings");
        // Adds appId to the caller's map, so it is sent last in the LinkedHashMap's order.
        values.put("appId", appId);
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/" + name).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Asking for output makes HttpURLConnection send a POST instead of a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Writing the body opens the connection; getResponseCode then waits for the server's
            // answer.
            mapper.writeValue(connection.getOutputStream(), values);
            int status = connection.getResponseCode();
            // Any status but 200, other 2xx codes included, counts as a failure.
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("B4S server answered " + status + " to " + name);
            return mapper.readValue(connection.getInputStream(), type);
        } finally {
            // Runs whether the answer parsed or an exception was thrown, so the connection is
            // released either way.
            connection.disconnect();
        }
    }
}
