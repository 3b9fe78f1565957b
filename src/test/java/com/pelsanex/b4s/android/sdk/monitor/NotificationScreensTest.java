package com.pelsanex.b4s.android.sdk.monitor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelsanex.b4s.android.sdk.DeviceConstants;
import com.pelsanex.b4s.android.sdk.ibeacon.Distance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {

    private void send(String extra, int id) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pelsanex.b4s.android.sdk.monitor.B4S_NOTIFICATION")
                .putExtra(extra, id).putExtra("b4s_intent_title", "Keys").putExtra("b4s_intent_message", "Your keys are near"));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void popupShowsAndRemovesNotificationsWhileResumed() {
        ActivityController<B4SNotificationActivity> controller = Robolectric.buildActivity(B4SNotificationActivity.class).setup();
        send("b4s_notification_show", 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Keys", shadowOf(dialog).getTitle());
        assertEquals("Your keys are near", shadowOf(dialog).getMessage());

        send("b4s_notification_remove", 0);
        assertFalse(dialog.isShowing());

        controller.pause();
        send("b4s_notification_show", 1);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void webInteractionScreenLoadsTheUrl() {
        String url = "http://127.0.0.1:8080/offer.html";
        WebViewInteractionActivity activity = Robolectric.buildActivity(WebViewInteractionActivity.class,
                WebViewInteractionActivity.newStartIntent(RuntimeEnvironment.getApplication(), url)).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void deviceModelPicksTheDistanceCalibration() {
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("Nexus 4");
        assertEquals(DeviceConstants.NEXUS_4, DeviceConstants.build());
        assertEquals(1.0, Distance.build(-54).getDistanceEstimate(), 1e-9);
        ShadowBuild.setModel("LGE Nexus 5"); // the manufacturer already leads the model
        assertEquals(DeviceConstants.NEXUS_5, DeviceConstants.build());
        ShadowBuild.setModel("Pixel 9");
        assertEquals(DeviceConstants.OTHER, DeviceConstants.build());
        assertEquals(1.0, Distance.build(-65).getDistanceEstimate(), 1e-9);
    }
}
