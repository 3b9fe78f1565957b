package com.pelsanex.b4s.android.sdk.monitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelsanex.b4s.android.sdk.B4SLog;
import com.pelsanex.b4s.android.sdk.B4SSettings;
import com.pelsanex.b4s.android.sdk.DeviceConstants;
import com.pelsanex.b4s.android.sdk.ibeacon.Distance;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;
import com.pelsanex.b4s.android.sdk.server.Api;
import com.pelsanex.b4s.android.sdk.server.AppInfo;
import com.pelsanex.b4s.android.sdk.server.Beacon;
import com.pelsanex.b4s.android.sdk.server.EnvironmentInfo;
import com.pelsanex.b4s.android.sdk.server.Group;
import com.pelsanex.b4s.android.sdk.server.Interaction;
import com.pelsanex.b4s.android.sdk.server.PersistentRegisterSessionTask;
import com.pelsanex.b4s.android.sdk.server.Shop;
import com.pelsanex.b4s.android.sdk.server.Spot;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Publishes hits and matched interactions to the server.
 * For every match of a full interaction (ie. a "hit"), the handler will inform the server and start 2 synchronized sessions.
 * A "global session" is a session that will include all the beacons and interactions of a specific shop.
 * The session is ended when idle or when a beacon of another shop is matched. Ending it will register it on the server.
 * A "beacon session" is a session that will include a single beacon and a single interaction matched by the user.
 * The session is sent alongside the global session and references it.
 * The session is ended when idle or when another beacon or interaction is matched.
 * Ending it will register it on the server.
 *
 */
public class InteractionHandler implements MonitorHandler, GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    private Context context;
    private B4SSettings settings;
    private Api api;
    private NotificationManager notificationManager;
    private AppInfo appInfo;
    private EnvironmentInfo clientInfo;
    private String deviceId, deviceModel, deviceOs, deviceOsVersion, appVersion;
    private AsyncTask<Void, Void, Void> loadInteractionsTask = null;
    private ObjectMapper mapper;
    private LocationClient locationClient;
    protected Location lastLocation = null;
    private ConcurrentHashMap<IBeaconID, Integer> lastMatchRange = new ConcurrentHashMap<IBeaconID, Integer>();
    private Map<String, Long> lastMatchTimeouts = new HashMap<String, Long>();
    private Map<String, Integer> lastMatchCounts = new HashMap<String, Integer>();
    private FinishSessionTask globalSession;
    private FinishSessionTask beaconSession;
    private Timer globalSessionTimeout;
    private Timer beaconSessionTimeout;
    private int globalSessionMatchCount = 0;
    private int beaconSessionMatchCount = 0;

    /** Time in ms that is required to pass until a user exits an idle global session */
    private final static long SESSION_GLOBALTIMEOUT = 60000;
    /** Time in ms that is required to pass until a user exits an idle beacon session */
    private final static long SESSION_BEACONTIMEOUT = 20000;
    /** Time in ms that, if a session is quitted before, will be considered too short to be registered to the server */
    private final static long SESSION_MINTIME = 2000;

    private class MatchInteractionTask extends AsyncTask<Void, Void, Void> {
        private final Map<IBeaconID, Distance> observations;
        private final IBeaconID id;
        /**
         * Both callbacks stop doing work once the reference has been cleared.
         */
        private final WeakReference<InteractionHandler> handler;
        private final String deviceUdId;

        public MatchInteractionTask(InteractionHandler handler, Map<IBeaconID, Distance> observations, IBeaconID id, String deviceUdId) {
            this.handler = new WeakReference<InteractionHandler>(handler);
            this.observations = observations;
            this.id = id;
            this.deviceUdId = deviceUdId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing to do if the handler is gone
            if (handler == null || handler.get() == null) return null;
            try {
                handler.get().appInfo = api.loadAppInfo(false);
                handler.get().clientInfo = api.loadEnvironmentInfo(false);
                Spot data = null;
                // Load cause sent to the server: 4 for a plain update, 1 for a displacement
                int reason = 4;
                if (locationClient != null && locationClient.isConnected() && locationClient.getLastLocation() != null) {
                    Location newLocation = locationClient.getLastLocation();
                    // distanceTo returns metres, so this compares against geofencingRadius as
                    // metres.
                    if (lastLocation != null && handler.get().lastLocation.distanceTo(newLocation) > appInfo.geofencingRadius) {
                        // If we moved outside our radius since our last location, this is a displacement. Otherwise it's just an update.
                        reason = 1;
                    }
                    handler.get().lastLocation = newLocation;
                    data = handler.get().api.loadInteractions(false, newLocation.getLongitude(), newLocation.getLatitude(), reason, deviceUdId, id.getInnerName()); // Fetch interactions near user
                } else {
                    // Without a location client or a fix, interactions are loaded with null
                    // coordinates.
                    B4SLog.w(this, "Location Services not connected! Using null location to force data retrieval. Session will not be ended due to user displacement.");
                    data = handler.get().api.loadInteractions(false, null, null, reason, deviceUdId, id.getInnerName()); // Fetch interactions near user
                }
                if (data == null) return null;

                // Clear outdated beacons that are not in range anymore
                synchronized (data) {
                    // Remove matched major/minor that are now out of scope
                    Iterator<Map.Entry<IBeaconID, Integer>> iter = lastMatchRange.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<IBeaconID, Integer> beacon = iter.next();
                        IBeaconID id = beacon.getKey();
                        // Out-of-range check in centimetres: a beacon stays in lastMatchRange only
                        // while it is still observed and its estimate times 100 does not exceed
                        // the stored range-out value. For example, 3.5 m gives 350, which is more
                        // than a range-out of 300, so the entry is dropped.
                        if (!observations.containsKey(id) || (observations.get(id).getDistanceEstimate() * 100 > beacon.getValue())) {
                            B4SLog.d(this, beacon.getKey().toString() + " went out of range");
                            iter.remove();
                        }
                    }
                }

                // Try to match all the beacons
                for (Map.Entry<IBeaconID, Distance> observation : observations.entrySet()) {
                    handler.get().matchBeacon(data, observation.getKey(), observation.getValue());
                }
            } catch (IOException e) {
                B4SLog.w(this, "Could not load interactions for beacon " + id + "! No handling of observations.");
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            if (handler == null || handler.get() == null) return;
            handler.get().interactionHandlingDone();
        }
    }

    public InteractionHandler(Context context) {
        super();

        this.context = context;
        settings = B4SSettings.from(context);
        api = Api.getInstance(context);
        deviceId = DeviceConstants.getDeviceId(context);
        deviceModel = DeviceConstants.getDeviceModel();
        deviceOs = "ANDROID";
        deviceOsVersion = android.os.Build.VERSION.RELEASE;
        appVersion = settings.getAppVersion();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mapper = new ObjectMapper();

        // Without Play Services, locationClient stays null. Every location read in this class
        // checks for null first.
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (isAvailable != ConnectionResult.SUCCESS) {
            B4SLog.e(this, "Google Play Location Services are unavailable, so the user location can not be tracked! (Error " + isAvailable + ")");
        } else {
            locationClient = new LocationClient(context, this, this);
        }
    }

    /**
     * (Re)connect to dependant resources
     */
    public void connect() {
        new AsyncTask<Void, Void, Void>() {
            private EnvironmentInfo loadedClientInfo;
            private AppInfo loadedAppInfo;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    loadedAppInfo = api.loadAppInfo(true);
                    loadedClientInfo = api.loadEnvironmentInfo(true);
                } catch (IOException e) {
                    B4SLog.e(this, "Cannot start because the app info could not be loaded: " + e.toString());
                }
                return null;
            }

            // Runs on the main thread. If the load failed, both fields become null, which keeps
            // handle() inactive until a later connect() succeeds.
            protected void onPostExecute(Void result) {
                clientInfo = loadedClientInfo;
                appInfo = loadedAppInfo;
            }
        }.execute();
        // A second connect() does not restart a client that is already connected or connecting.
        if (locationClient != null && !locationClient.isConnected() && !locationClient.isConnecting()) {
            locationClient.connect();
        }
        // The registration is also what delivers NoSubscriberEvent to onEvent. Alerts posted after
        // disconnect() therefore reach no handler here.
        EventBus.getDefault().register(this);
    }

    /**
     * Handle a list of observations.
     * Interactions are only matched if at least one observation is one of our beacons.
     */
    @Override
    public MonitorFrequency handle(Map<IBeaconID, Distance> observations) {
        // Do nothing, our app info has not yet loaded
        if (appInfo == null) return null;

        // Check if there is at least one of our beacons to know if we need to start the handling process at all
        for (Map.Entry<IBeaconID, Distance> observation : observations.entrySet()) {
            // The UUID is compared case-insensitively. Only the first of our beacons is passed as
            // the trigger id, but the task receives the whole observations map.
            if (observation.getKey().getUuid().equalsIgnoreCase(appInfo.beaconsUdid)) {
                // Only one matching task runs at a time. Observations that arrive while it runs
                // are not queued, but Ranging is still returned. The field is cleared in
                // interactionHandlingDone from onPostExecute.
                if (loadInteractionsTask == null) {
                    loadInteractionsTask = new MatchInteractionTask(this, observations, observation.getKey(), deviceId);
                    loadInteractionsTask.execute();
                }
                return MonitorFrequency.Ranging;
            }
        }
        return MonitorFrequency.Background;
    }

    /** Called when the whole asynchronous handling of interactions is done for a set of beacon observations */
    public void interactionHandlingDone() {
        loadInteractionsTask = null;
    }

    /**
     * Disconnect from dependant resources
     */
    @Override
    public void disconnect() {
        if (locationClient != null && locationClient.isConnected()) locationClient.disconnect();
        EventBus.getDefault().unregister(this);
    }

    /** Match an interaction for a single beacon; the session timeouts end sessions under the same lock */
    protected synchronized void matchBeacon(Spot data, IBeaconID id, Distance distance) {
        // Load the beacon from the loaded interactions
        Beacon beacon = null;
        for (Beacon b : data.beacons) {
            if (id.getInnerName().equals(b.sInnerName)) {
                beacon = b;
                break;
            }
        }
        // Beacons unknown to the loaded spot data are ignored.
        if (beacon == null) return; // Not found

        // Load the beacon's shop from the global shop and group lists
        Shop shop = null;
        for (Shop s : clientInfo.shops) {
            if (beacon.sShopId.equals(s.sShopId)) {
                shop = s;
                break;
            }
        }
        // Load the beacon's group from the global shop and group lists
        Group group = null;
        for (Group g : clientInfo.groups) {
            if (beacon.sGroupId.equals(g.sGroupId)) {
                group = g;
                break;
            }
        }
        // Check if we were able to load out shop/group for the beacon and discard if not
        if (shop == null || group == null) {
            return;
        }

        B4SLog.v(this,"In " + String.format("%1$.2f", distance.getDistanceEstimate()) + "m of beacon " + id);

        // Get last location in order to add it for session start and end
        Location interactionLocation = locationClient != null && locationClient.isConnected() ? locationClient.getLastLocation() : null;

        // If we need to cancel the previous session because of a new shop
        if (globalSessionTimeout != null) globalSessionTimeout.cancel();
        // A beacon of another shop ends the current global session. An AsyncTask can run only
        // once, so the reference is cleared right after execute().
        if (globalSession != null && !globalSession.shopId.equals(shop.sShopId)) {
            // End cause 1: replaced by a new session
            globalSession.prepare(1, globalSessionMatchCount, interactionLocation);
            globalSession.execute(this);
            globalSession = null;
        }

        // Create new global session (session type 0)
        if (globalSession == null) {
            B4SLog.i(this, "Start global session for shop " + shop.sName + " as we matched beacon " + beacon.sInnerName);
            globalSession = new FinishSessionTask(0, null, shop, beacon, null, null, interactionLocation);
            globalSessionMatchCount = 0;
        }

        // Start session timeout
        final Timer globalTimer = globalSessionTimeout = new Timer();
        globalSessionTimeout.schedule(new TimerTask() {
            public void run() {
                synchronized (InteractionHandler.this) {
                    // A match that took the lock first has restarted the timeout
                    if (globalSessionTimeout != globalTimer) return;
                    Location endLocation = locationClient != null && locationClient.isConnected() ? locationClient.getLastLocation() : null;
                    // End cause 2: global session timed out
                    globalSession.prepare(2, globalSessionMatchCount, endLocation);
                    globalSession.execute(InteractionHandler.this);
                    globalSession = null;
                }
            }
        }, SESSION_GLOBALTIMEOUT);

        // Find the first interaction that matches
        Interaction interaction = null;
        // The first interaction, in server order, that passes every criterion and the timeout
        // check wins. Later ones are not tried.
        for (Interaction i : data.interactions) {
            if (matchRange(id, i, distance.getDistanceEstimate()) &&
                    matchWeekday(i) &&
                    matchTimeOfDay(i) &&
                    matchCategory(i, beacon.sCategoryId) &&
                    matchGroup(i, beacon.sGroupId)) {
                // The range is recorded as soon as the criteria match, even if the notification
                // timeout then refuses the match. A range-out of zero or less becomes
                // Integer.MAX_VALUE, so that beacon is dropped only when it is no longer observed,
                // never by distance.
                lastMatchRange.put(id, i.nRangeOut>0?i.nRangeOut:Integer.MAX_VALUE);
                if (matchNotificationTimeout(id, i)) {
                    B4SLog.d(this, "Matched interaction " + i.sName + " to " + id);
                    interaction = i;
                    break;
                }
            }
        }

        // No interaction found that has all the right criteria
        if (interaction == null) { // No interaction found
            B4SLog.d(this, "No valid interaction at the moment for " + id);
            return;
        }

        // Finally notify the user!
        String sendText = interaction.sPushText;
        String sendData = interaction.sPushData;

        // Custom text priority is beacon, then shop, then group. Empty strings fall through to the
        // next level, and finally to the interaction's own text.
        if (interaction.bCustomPushEnabled) {
            // Get the message text to send with priority beacon -> shop -> group
            if (!TextUtils.isEmpty(beacon.sPushText)) {
                sendText = beacon.sPushText;
            } else if (shop != null && !TextUtils.isEmpty(shop.sPushText)) {
                sendText = shop.sPushText;
            } else if (group != null && !TextUtils.isEmpty(group.sPushText)) {
                sendText = group.sPushText;
            }
            // Get the message data to send; only the beacon can override it
            if (!TextUtils.isEmpty(beacon.sPushData)) {
                sendData = beacon.sPushData;
            }
        } else {
            if (group != null && !TextUtils.isEmpty(group.sPushText)) { // The only custom message is the group's message
                sendText = group.sPushText;
            }
        }

        // Broadcast the match event
        globalSessionMatchCount++;
        beaconSessionMatchCount++;
        lastMatchTimeouts.put(interaction.sInteractionId, System.currentTimeMillis());
        broadcastMatch(interaction, sendText, sendData, beacon.sName, id, distance.getDistanceEstimate(), shop.sName, group.sName);
        new RegisterHitTask(shop, beacon, interaction, interactionLocation, distance.getDistanceEstimate()).execute(this);

        // If we start a new beacon session because of a new beacon/interaction match, send the old one
        if (beaconSession != null && (!beaconSession.beaconId.equals(beacon.sInnerName) || !beaconSession.interactionId.equals(interaction.sInteractionId))) {
            // End cause 1: replaced by a new session
            beaconSession.prepare(1, beaconSessionMatchCount, interactionLocation);
            beaconSession.execute(this);
            beaconSession = null;
        }

        // Wheter we already had a session or not, cancel the timeout
        if (beaconSessionTimeout != null) beaconSessionTimeout.cancel();

        // Create new session (session type 2) for this beacon if we don't have one already
        if (beaconSession == null) {
            B4SLog.i(this, "Start beacon session for matched beacon " + beacon.sInnerName + " in global session " +
                    globalSession.sessionId);
            // globalSession was created or kept earlier in this call, so its id is available to
            // reference here.
            beaconSession = new FinishSessionTask(2, globalSession.sessionId, shop, beacon, interaction, sendData, interactionLocation);
            beaconSessionMatchCount = 0;
        }

        // Start session timeout
        final Timer beaconTimer = beaconSessionTimeout = new Timer();
        // Restarted on every broadcast match of this pair. After 20 s without one, the session
        // ends with cause 0.
        beaconSessionTimeout.schedule(new TimerTask() {
            public void run() {
                synchronized (InteractionHandler.this) {
                    // A match that took the lock first has restarted the timeout
                    if (beaconSessionTimeout != beaconTimer) return;
                    Location endLocation = locationClient != null && locationClient.isConnected() ? locationClient.getLastLocation() : null;
                    // End cause 0: beacon session idle
                    beaconSession.prepare(0, beaconSessionMatchCount, endLocation);
                    beaconSession.execute(InteractionHandler.this);
                    beaconSession = null;
                }
            }
        }, SESSION_BEACONTIMEOUT);
    }

    /** Broadcast an interaction match event for the given interaction */
    private void broadcastMatch(Interaction interaction, String text, String data, String beaconSName, IBeaconID beaconId, double distance, String shopName, String groupName) {
        // Replace text placeholders if they are available
        text = text.replace("<BEACON>", beaconSName);
        if (shopName != null) text = text.replace("<SHOP>", shopName);
        if (groupName != null) text = text.replace("<GROUP>", groupName);
        if (settings.getPushTextLastName() != null) text = text.replace("<NAME>", settings.getPushTextLastName());
        if (settings.getPushTextFirstName() != null) text = text.replace("<FIRSTNAME>", settings.getPushTextFirstName());

        JsonNode jsonData = null;
        String actionId = null;
        try {
            // Push data is expected to be JSON. Null, unparsable data or a missing "action" leaves
            // jsonData and/or actionId null, and the exception is ignored.
            jsonData = mapper.readTree(data);
            actionId = jsonData.get("action").asText();
        } catch (Exception e) {
        }

        // Handle match internally and return without system notification
        if (handleMatchInternally(jsonData, interaction.sInteractionId.hashCode(), interaction.sName, text)) {
            B4SLog.i(this, "Notified internally for interaction match " + interaction.sName + " with " +
                    "text '" + text + "' and data '" + data + "'");
            return;
        }

        // Send system broadcasts
        B4SLog.i(this, "Send interaction match broadcast for " + interaction.sName + " with " +
                "text '" + text + "' and data '" + data + "'");
        // The broadcast is sent only when the data has no webaction or extwebaction. It carries
        // the raw data and the resolved text.
        context.sendBroadcast(new Intent("com.pelsanex.b4s.android.sdk.monitor.B4S_NOTIFICATION")
                .putExtra("b4s_notification_show", interaction.sInteractionId.hashCode())
                .putExtra("b4s_intent_interaction", interaction.sInteractionId)
                .putExtra("b4s_intent_title", interaction.sName)
                .putExtra("b4s_intent_data", data)
                .putExtra("b4s_intent_message", text)
                .putExtra("b4s_intent_beaconname", beaconSName)
                .putExtra("b4s_intent_beaconid", beaconId)
                .putExtra("b4s_intent_distance", distance)
                .putExtra("b4s_intent_shopname", shopName)
                .putExtra("b4s_intent_groupname", groupName)
                .putExtra("b4s_intent_actionid", actionId)
        );
    }

    public class InteractionMatchedEvent {
        private final int id;
        private final String title;
        private final String message;
        private final String actionButton;
        private final String cancelButton;
        private final Intent action;

        public InteractionMatchedEvent(int id, String title, String message, String actionButton, String cancelButton, Intent action) {
            this.id = id;
            this.title = title;
            this.message = message;
            this.actionButton = actionButton;
            this.cancelButton = cancelButton;
            this.action = action;
        }

        public int getId() {
            return id;
        }
        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getActionButton() {
            return actionButton;
        }

        public String getCancelButton() {
            return cancelButton;
        }

        public Intent getAction() {
            return action;
        }
    }

    /** Handles the given action internally */
    private boolean handleMatchInternally(JsonNode action, int id, String title, String message) {
        // No parsable push data, so nothing to handle internally
        if (action == null) {
            return false;
        }
        Intent intent = null;
        // webaction takes precedence over extwebaction. Any other data returns false, so the
        // caller falls back to the broadcast.
        if (action.has("webaction")) {
            intent = WebViewInteractionActivity.newStartIntent(context, action.get("webaction").asText());
        } else if (action.has("extwebaction")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.get("extwebaction").asText()));
        } else {
            return false;
        }

        String actionText = action.has("actionbutton") ? action.get("actionbutton").asText() : null;
        String cancelText = action.has("cancelbutton") ? action.get("cancelbutton").asText() : null;
        InteractionMatchedEvent interactionMatchedEvent = new InteractionMatchedEvent(id, title, message, actionText, cancelText, intent);

        // With alert == 1 the event goes to EventBus subscribers. If there are none, EventBus
        // posts NoSubscriberEvent, and onEvent turns that into a system notification.
        if (action.has("alert") && action.get("alert").asInt() == 1) {
            EventBus.getDefault().post(interactionMatchedEvent);
        } else {
            notifyMatchInternally(interactionMatchedEvent);
        }

        return true;
    }

    /** Show a system notification for the given interaction match */
    private void notifyMatchInternally(InteractionMatchedEvent interactionMatchedEvent) {
        // Request code and FLAG_UPDATE_CURRENT reuse one PendingIntent per interaction id. A later
        // match updates its intent extras.
        PendingIntent actionIntent = PendingIntent.getActivity(context, interactionMatchedEvent.getId(), interactionMatchedEvent.getAction(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder nBuilder = new Notification.Builder(context)
                .setContentTitle(interactionMatchedEvent.getTitle())
                .setContentIntent(actionIntent)
                .setContentText(interactionMatchedEvent.getMessage())
                .setSmallIcon(context.getApplicationInfo().icon)
                .setStyle(new Notification.BigTextStyle().bigText(interactionMatchedEvent.getMessage()))
                .setAutoCancel(true)
                .setVibrate(new long[] { 0, 500 });
        notificationManager.notify(interactionMatchedEvent.getId(), nBuilder.build());
    }

    /** Shows a system notification for matched events that no subscriber (e.g. foreground app) handled */
    public void onEvent(NoSubscriberEvent noSubscriberEvent){
        Object event = noSubscriberEvent.originalEvent;
        // Other unhandled events are ignored.
        if (event instanceof InteractionMatchedEvent){
            notifyMatchInternally((InteractionMatchedEvent)event);
        }
    }

    /** Checks wether or not the last observed distance for a beacon is not too low or high to be matched */
    private boolean matchRange(IBeaconID id, Interaction i, double distance) {
        Integer lastRangeOut = lastMatchRange.get(id);
        // Range bounds are in centimetres, with the minimum inclusive and the maximum exclusive.
        // For example, 1.2 m gives 120, which matches min 100 / max 200; exactly 2.0 m gives 200,
        // which does not match.
        return i.nRangeMin <= distance * 100 && i.nRangeMax > distance * 100;
    }

    /** Checks whether or not the current weekday is matched for the interaction */
    private boolean matchWeekday(Interaction i) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        return (
                (day == Calendar.MONDAY && i.bMondayEnabled) ||
                        (day == Calendar.TUESDAY && i.bTuesdayEnabled) ||
                        (day == Calendar.WEDNESDAY && i.bWednesdayEnabled) ||
                        (day == Calendar.THURSDAY && i.bThursdayEnabled) ||
                        (day == Calendar.FRIDAY && i.bFridayEnabled) ||
                        (day == Calendar.SATURDAY && i.bSaturdayEnabled) ||
                        (day == Calendar.SUNDAY && i.bSundayEnabled)
        );
    }

    /** Checks whether or not the current time of day is matched for the interaction */
    private boolean matchTimeOfDay(Interaction i) {
        Calendar calendar = Calendar.getInstance();
        int time = calendar.get(Calendar.HOUR_OF_DAY);
        // Both ends are inclusive whole hours from 0 to 23. A window from 9 to 17 matches until
        // 17:59.
        return i.nHoursFrom <= time && i.nHoursTo >= time;
    }

    /** Checks whether or not the beaconCategoryId is matched by the interaction */
    private boolean matchCategory(Interaction i, String beaconCategoryId) {
        for (String categoryId : i.aCategoryIds) {
            // "none" matches every category. An empty list matches none.
            if (categoryId.equals("none") || categoryId.equals(beaconCategoryId))
                return true;
        }
        return false;
    }

    /** Checks whether or not the beaconGroupId is matched by the interaction */
    private boolean matchGroup(Interaction i, String beaconGroupId) {
        for (String groupId : i.aGroupIds) {
            // "none" matches every group. An empty list matches none.
            if (groupId.equals("none") || groupId.equals(beaconGroupId))
                return true;
        }
        return false;
    }

    /** Checks whether or not the last message was send too long ago and the maximum message count is not reached for the interaction to be matched */
    private boolean matchNotificationTimeout(IBeaconID id, Interaction i) {
        Long lastMatch = lastMatchTimeouts.get(i.sInteractionId);
        // nAfterScanTimeout is in seconds and lastMatch in ms. A value of 30 blocks the
        // interaction for 30000 ms after its last broadcast. lastMatchTimeouts is written only
        // when a match is actually broadcast.
        if (lastMatch != null && i.nAfterScanTimeout > 0 && lastMatch + i.nAfterScanTimeout * 1000 > System.currentTimeMillis()) {
            B4SLog.d(this, "No match for interaction " + i.sName + ": waiting until " + new Date(lastMatch+i.nAfterScanTimeout*1000) + " for next message");
            return false;
        }
        // Check for notification max count
        Integer lastCount;
        // The first check stores 0 and passes. Each later check increments the count before
        // comparing it. With nNotificationsMaxCount 3, checks one to three pass (counts 0, 1, 2)
        // and the fourth fails (count 3). The count is kept per interaction id, across all
        // beacons, and it also grows on refused checks.
        if ((lastCount = lastMatchCounts.get(i.sInteractionId)) == null) {
            lastMatchCounts.put(i.sInteractionId, 0);
            return true;
        } else {
            lastMatchCounts.put(i.sInteractionId, ++lastCount);
            if (i.nNotificationsMaxCount > 0 && lastCount >= i.nNotificationsMaxCount) {
                B4SLog.d(this, "No match for interaction " + i.sName + ": already send maximum of " + i.nNotificationsMaxCount + " messages");
                return false;
            }
        }
        return true;
    }

    /** Task that registers a B4S user session in the background */
    private static class FinishSessionTask extends AsyncTask<InteractionHandler, Void, Void> {
        /**
         * Captured at construction, which is the start of the session.
         */
        private long startDate = System.currentTimeMillis();
        private String sessionId, globalSessionId, shopId, groupId, beaconId, interactionId, categoryId, country, acknowledgeData;
        private int endCause, interactionCount, duration, sessionType;
        private Location startLocation;
        private float distance;

        public FinishSessionTask(int type, String globalSessionId, Shop shop, Beacon beacon, Interaction interaction, String acknowledgeData, Location startLocation) {
            this.sessionId = UUID.randomUUID().toString();
            this.shopId = shop.sShopId;
            this.groupId = shop.sGroupId;
            this.country = shop.sCountry;
            this.sessionType = type;
            this.globalSessionId = globalSessionId;
            this.beaconId = beacon.sInnerName;
            this.categoryId = beacon.sCategoryId;
            this.interactionId = interaction == null ? null : interaction.sInteractionId;
            this.acknowledgeData = acknowledgeData;
            this.startLocation = startLocation;
        }

        public void prepare(int endCause, int interactionCount, Location endLocation) {
            this.endCause = endCause;
            this.interactionCount = interactionCount;
            // Truncated to whole seconds: 59999 ms becomes 59.
            this.duration = (int)((System.currentTimeMillis() - startDate) / 1000);
            // Metres between the start and end fixes. It is 0 whenever either location is unknown.
            this.distance = (startLocation != null && endLocation != null ? endLocation.distanceTo(startLocation) : 0);
        }

        @Override
        protected Void doInBackground(InteractionHandler... params) {
            InteractionHandler handler = params[0];

            // Cancel session if it has been too short
            if (duration*1000 < SESSION_MINTIME) {
                B4SLog.d(this, "Cancel session for beacon " + beaconId + " as it is shorter than " + SESSION_MINTIME + "ms");
                return null;
            }

            B4SLog.i(this, "Register session for beacon " + beaconId + " that lasted " + duration + "s and matched " +
            		interactionCount + " times");

            // The registration runs on AsyncExecutor's own thread. This task returns without
            // waiting for it.
            AsyncExecutor.create().execute(
            		new PersistentRegisterSessionTask(
            				handler.context, sessionId, endCause, sessionType,
                            globalSessionId, null, handler.deviceId, country,
                            groupId, shopId, null, beaconId, categoryId,
                            interactionId, acknowledgeData, interactionCount,
                            duration, distance, new Date(startDate)
            ));
            return null;
        }
    }

    /** Task that registers a B4S hit in the background */
    private static class RegisterHitTask extends AsyncTask<InteractionHandler, Void, Void> {
        private long interactionDate = System.currentTimeMillis();
        private String shopId, groupId, beaconId, interactionId, categoryId, country;
        private Location location;
        private double distance;

        public RegisterHitTask(Shop shop, Beacon beacon, Interaction interaction, Location location, double distance) {
            this.shopId = shop.sShopId;
            this.groupId = shop.sGroupId;
            this.country = shop.sCountry;
            this.beaconId = beacon.sInnerName;
            this.categoryId = beacon.sCategoryId;
            this.interactionId = interaction.sInteractionId;
            this.location = location;
            this.distance = distance;
        }

        @Override
        protected Void doInBackground(InteractionHandler... params) {
            InteractionHandler handler = params[0];
            try {
                B4SLog.i(this, "Register hit for beacon " + beaconId + " (at " + distance + "m)");
                handler.api.registerHit(
                        new Date(interactionDate),
                        interactionId, beaconId,
                        categoryId, groupId, shopId,
                        country, null,
                        handler.deviceId, handler.deviceModel, handler.deviceOs, handler.deviceOsVersion, handler.appVersion,
                        location == null ? 0 : location.getLongitude(), location == null ? 0 : location.getLatitude(),
                        distance
                );
            } catch (IOException e) {
                B4SLog.w(this, "Could not register hit for beacon " + beaconId + ": " + e);
            }
            return null;
        }
    }

    @Override
    public void onDisconnected() {
        B4SLog.v(this, "Disconnected from Location Services; user location updates no longer available");	// Automatically called by LocationClient
    }

    @Override
    public void onConnected(Bundle arg0) {
        B4SLog.v(this, "Connected to Location Services for user position updates");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        B4SLog.e(this, "Could not connect to Location Services: " + result.toString());
    }
}
