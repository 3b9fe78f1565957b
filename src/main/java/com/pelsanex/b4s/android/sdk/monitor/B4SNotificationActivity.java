package com.pelsanex.b4s.android.sdk.monitor;

import android.app.Activity;
import android.os.Bundle;

/**
 * Boilerplate implementation of a notification popup Activity. The popup itself is handled by
 * a {@link B4SNotificationPopup} that follows the lifecycle of this Activity.
 */
public class B4SNotificationActivity extends Activity {

    private B4SNotificationPopup notificationPopup;

    /**
     * Default Android callback on Activity Create. This is the default UI created for the popup
     * window. You can replace this with your own Activity implementation.
     *
     * @param savedInstanceState used to restore state...
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onResume and onPause forward to the popup and expect it to be
        // non-null.
        notificationPopup = new B4SNotificationPopup(this);
    }

    /**
     * Android API callback for the activity onResume state loop
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded after super so the popup follows the Activity's own resume and pause state.
        notificationPopup.onResume();
    }

    /**
     * Android API callback for the activity onPause state loop
     */
    @Override
    protected void onPause() {
        super.onPause();
        notificationPopup.onPause();
    }

}
