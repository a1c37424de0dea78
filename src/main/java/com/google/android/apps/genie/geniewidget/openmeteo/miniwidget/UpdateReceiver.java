package com.google.android.apps.genie.geniewidget.openmeteo.miniwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieRefreshService;

/**
 * Wakes up on a broadcast and starts a refresh of news and weather.
 */
public class UpdateReceiver extends BroadcastReceiver {

	private final boolean scheduled;

	/**
	 * The no-argument constructor, used when the system creates the receiver, treats the broadcast
	 * as a scheduled update.
	 */
	public UpdateReceiver() {
		// Default to a scheduled update
		scheduled = true;
	}
	
	public UpdateReceiver(boolean scheduled) {
		this.scheduled = scheduled;
	}

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Genie", "waking up to refresh News & Weather");
		// scheduled is passed for both of the last two flags; the other flags are fixed.
		GenieRefreshService.startService(context, true, true, true, false, scheduled, scheduled);
	}
}
