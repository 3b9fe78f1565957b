/*
 * Covers the two screens that present interactions. B4SNotificationActivity receives the
 * B4S_NOTIFICATION broadcast and shows or dismisses an alert dialog for the id in the show or
 * remove extra. WebViewInteractionActivity loads the URL passed through newStartIntent into a
 * WebView. send builds that broadcast and drains the main looper so the receiver runs before the
 * assertions.
 */
package com.pelsanex.b4s.android.sdk.monitor;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {

    private void send(String extra, int id) {
        // The action and extra names must match what the activity's receiver filters on and reads.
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

        // A remove carrying the same id 0 dismisses the dialog that show 0 opened.
        send("b4s_notification_remove", 0);
        assertFalse(dialog.isShowing());

        controller.pause();
        send("b4s_notification_show", 1);
        // The only dialog shown is still the first one, so a broadcast that arrives while the
        // activity is paused opens nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void webInteractionScreenLoadsTheUrl() {
        String url = "http://127.0.0.1:8080/offer.html";
        WebViewInteractionActivity activity = Robolectric.buildActivity(WebViewInteractionActivity.class,
                WebViewInteractionActivity.newStartIntent(RuntimeEnvironment.getApplication(), url)).setup().get();
        // The WebView is the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
