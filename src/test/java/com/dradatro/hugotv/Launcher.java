/*
 * Runs the app's start-up under Robolectric and prints what the screens show, as a manual check
 * against a server that is already running. It gives the device id, starts InitActivity, runs the
 * main looper for ten seconds of real time, and prints every visible text, open alert and the
 * latest toast. If the start-up screen opened the channel screen, that screen is started with the
 * same intent, and its class label and channel rows are printed.
 */
package com.dradatro.hugotv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Starts the app as Android would, under Robolectric, against the running server stand-in
// (README: "Start the app"). Not a test: surefire's plain run leaves it out.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Harness.DEVICE_ID reads this value, so the tests and the launcher log in as the same device.
	 */
	static final String DEVICE_ID = "867530900012345";

	@Test
	public void start() throws Exception {
		Harness.giveDeviceId(DEVICE_ID);
		System.out.println("== InitActivity (device id " + DEVICE_ID + ")");
		Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		// Ten seconds leaves time for the server round trips and for the start-up screen's delay
		// before it opens the channel screen.
		runMainLooper(10000);
		printScreen(init);
		// This is null when the start-up screen stopped at a message, and then only that screen
		// was printed.
		Intent next = shadowOf(init).getNextStartedActivity();
		if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
			System.out.println("== MainActivity");
			Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			runMainLooper(1000);
			System.out.println("class: " + ((TextView) main.findViewById(R.id.textView1)).getText());
			ListView list = (ListView) main.findViewById(R.id.listView1);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Rows are built from the adapter with no convertView, so rows that are not laid
				// out on screen are printed too.
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("row: " + ((TextView) row.findViewById(R.id.listitem_title)).getText()
						+ " (id " + ((TextView) row.findViewById(R.id.listitem_id)).getText() + ")");
			}
		}
	}

	// Robolectric's clock stands still in this package, so the time is counted in sleeps.
	static void runMainLooper(long millis) throws InterruptedException {
		// Unlike Harness.idleUntil, this always runs the full time, draining the looper every 20
		// ms.
		for (long waited = 0; waited < millis; waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static void printScreen(Activity activity) {
		printTexts(activity.getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog) {
				ShadowAlertDialog s = shadowOf((AlertDialog) d);
				System.out.println("dialog: " + s.getTitle() + (s.getMessage() == null ? "" : " / " + s.getMessage()));
			}
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	static void printTexts(View v) {
		// Walks the view tree depth first. A hidden TextView is not printed, but a hidden group's
		// children are still visited.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			System.out.println("text: " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
