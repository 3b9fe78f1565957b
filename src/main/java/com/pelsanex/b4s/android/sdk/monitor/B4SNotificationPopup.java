/*
 * Turns the SDK's notification broadcasts into dialogs over one Activity. Between onResume and
 * onPause the receiver listens for ACTION. An intent with the extra b4s_notification_show builds a
 * dialog from its title, message and url extras, and one with b4s_notification_remove closes the
 * dialog of that id. Dialogs are kept by id, so a new show for the same id replaces the old
 * dialog.
 */
package com.pelsanex.b4s.android.sdk.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the SDK's notification broadcasts as dialogs over an Activity while it is resumed.
 * Follow the Activity's lifecycle by calling {@link #onResume()} and {@link #onPause()}.
 */
public class B4SNotificationPopup {

	static final String ACTION = "com.pelsanex.b4s.android.sdk.monitor.B4S_NOTIFICATION";

	private final Activity activity;
	// Dialogs on screen, by notification id
	private final Map<Integer, AlertDialog> dialogs = new HashMap<Integer, AlertDialog>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When an intent carries both extras, show wins and the remove is ignored.
			if (intent.hasExtra("b4s_notification_show"))
				show(intent.getIntExtra("b4s_notification_show", 0), intent);
			else if (intent.hasExtra("b4s_notification_remove"))
				dismiss(intent.getIntExtra("b4s_notification_remove", 0));
		}
	};

	public B4SNotificationPopup(Activity activity) {
		this.activity = activity;
	}

	public void onResume() {
		IntentFilter filter = new IntentFilter(ACTION);
		// The broadcasts come from this app's own SDK
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			activity.registerReceiver(receiver, filter);
	}

	public void onPause() {
		// Must follow a matching onResume: unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		activity.unregisterReceiver(receiver);
	}

	private void dismiss(int id) {
		AlertDialog dialog = dialogs.remove(id);
		if (dialog != null)
			dialog.dismiss();
	}

	private void show(int id, Intent intent) {
		// Closes an earlier dialog of the same id first, so it does not stay on screen without an
		// entry in the map.
		dismiss(id);
		final String url = intent.getStringExtra("b4s_intent_url");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(intent.getStringExtra("b4s_intent_title"))
				.setMessage(intent.getStringExtra("b4s_intent_message"))
				.setNegativeButton(android.R.string.cancel, null);
		// Without a url the dialog has only Cancel.
		if (url != null) {
			builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			});
		}
		dialogs.put(id, builder.show());
	}
}
