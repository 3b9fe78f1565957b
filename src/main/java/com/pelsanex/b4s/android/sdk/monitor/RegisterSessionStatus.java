package com.pelsanex.b4s.android.sdk.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelsanex.b4s.android.sdk.B4SLog;
import com.pelsanex.b4s.android.sdk.server.Api;

import java.io.IOException;

/**
 * Simple background task that stores the notification status of the current session locally
 * and reports it to the server through registerSessionStatus.
 */
class RegisterSessionStatus extends AsyncTask<Context, Void, Void> {

    private final String sessionId;
	private final String beaconInnerName;
	private final String interactionId;
	private final String status;

    public RegisterSessionStatus(final String sessionId, final String beaconInnerName, final String interactionId, final String status) {
        this.sessionId = sessionId;
        this.beaconInnerName = beaconInnerName;
        this.interactionId = interactionId;
        this.status = status;
    }

    @Override
    protected Void doInBackground(Context... params) {
        // Only the first Context given to execute() is used, so at least one must be passed.
        final Context context = params[0];

        try {
			B4SLog.i(this, "Update session notification status for beacon " + this.beaconInnerName + ": " + status);
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // One shared key, so each call replaces the status stored by the previous call.
            editor.putString("b4s_session_beacon_sessionstatus", status);
            // Lock the interaction once the notification has been opened ("O") or "A"
            if(status.equals("O") || status.equals("A")) {
                editor.putBoolean("b4s_locked_blockafteropening_" + interactionId, true);
            }
            // apply() stores the values before the server call, so the local status and lock stay
            // in place even if that call fails.
            editor.apply();

            // An IOException from this call is only logged and the local status is not rolled
            // back.
            Api.getInstance(context).registerSessionStatus(sessionId, beaconInnerName, status);
        } catch (IOException e) {
            // No interest on anything happening here
			B4SLog.e(this, "Unable to update session notification status right now (so ignore): " + e.toString());
		}
        return null;
    }
}
