/*
 * Wraps a BroadcastReceiver for the close-system-dialogs broadcast and maps its reason extra to
 * the listener's two callbacks. setOnHomePressedListener must come first because it creates the
 * receiver; until then startWatch and stopWatch do nothing. The two watch calls go in pairs, since
 * Android throws IllegalArgumentException when a receiver that is not registered is unregistered.
 */
package com.dradatro.hugotv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

// Tells when Home is pressed (reason homekey) or held (reason recentapps), through the
// close-system-dialogs broadcast.
public class HomeWatcher {
	private Context mContext;
	private IntentFilter mFilter;
	private OnHomePressedListener mListener;
	private InnerReceiver mReceiver;

	public interface OnHomePressedListener {
		public void onHomePressed();

		public void onHomeLongPressed();
	}

	public HomeWatcher(Context context) {
		mContext = context;
		mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
		mReceiver = new InnerReceiver();
	}

	public void startWatch() {
		if (mReceiver != null) {
			mContext.registerReceiver(mReceiver, mFilter);
		}
	}

	public void stopWatch() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
		}
	}

	class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra("reason");
			// Broadcasts without a reason, and reasons other than the two below, are ignored.
			if (reason == null || mListener == null) {
				return;
			}
			if (reason.equals("homekey")) {
				mListener.onHomePressed();
			} else if (reason.equals("recentapps")) {
				mListener.onHomeLongPressed();
			}
		}
	}
}
