/*
 * Static helpers the Robolectric tests share: one test API server per JVM, reset before each use;
 * a device id and an active network set on the shadowed system services; and ways to drive the
 * main looper in real time. idleUntil and click run queued main-thread work, exits turns a
 * System.exit into a boolean, and loggedInIntent builds the extras the start-up screen would pass
 * after a real login.
 */
package com.dradatro.hugotv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import com.dradatro.testing.ExitGuard;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.ApiServer;

// Shared by the tests: the API server stand-in, the device, the main looper and System.exit.
final class Harness {
	static final String DEVICE_ID = Launcher.DEVICE_ID;
	private static ApiServer server;

	// The server stand-in on 127.0.0.1:80, started once per JVM and reset to its data file.
	static ApiServer server() throws IOException {
		// Keeping one server means the port is bound once; the reset on every call lets each test
		// change accounts and settings freely.
		if (server == null) {
			server = ApiServer.start(Paths.get("stubs/server/data.txt"));
		}
		server.reset();
		return server;
	}

	static void stopServer() {
		// This leaves server null, so the next server() call starts a new one. Tests stop it to
		// make the API unreachable and call server() in finally to bring it back.
		server.stop();
		server = null;
	}

	static void giveDeviceId(String id) {
		Application app = RuntimeEnvironment.getApplication();
		// HttpUtil.getDeviceId goes through TelephonyManager, which needs READ_PHONE_STATE, so the
		// permission is granted before the id is set.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(id);
	}

	static void network(int type) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A negative type removes the active network, so HttpUtil sees no connection. Any other
		// value makes a connected network of that ConnectivityManager type, such as TYPE_WIFI, the
		// active one.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	// Runs the main looper until the condition holds, for at most millis of real time. Robolectric's
	// clock stands still in this package, so the time is counted in sleeps.
	static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		// Each pass drains the main looper before testing the condition, so results posted by
		// background threads get handled. millis 0 gives exactly one drain and one check, which
		// tests use to flush pending work.
		for (long waited = 0; ; waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (waited >= millis) {
				fail("condition not met within " + millis + " ms");
			}
			Thread.sleep(20);
		}
	}

	// Clicks a dialog button; the dialog hands the click on through the main looper.
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	interface Step {
		void run() throws Exception;
	}

	// True when the step calls System.exit, which is refused so that the test JVM lives on.
	static boolean exits(Step step) throws Exception {
		SecurityManager old = System.getSecurityManager();
		// ExitGuard refuses exit by throwing a SecurityException whose message starts with
		// ExitGuard.EXIT. Any other SecurityException gives false, and the old manager is restored
		// even when the step throws.
		System.setSecurityManager(new ExitGuard());
		try {
			step.run();
			return false;
		} catch (SecurityException e) {
			return e.getMessage().startsWith(ExitGuard.EXIT);
		} finally {
			System.setSecurityManager(old);
		}
	}

	static String get(String call) throws IOException {
		try (InputStream in = new URL(MainActivity.HUGOURL + call).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// The channel screen's intent as the start-up screen builds it, after this device logged in
	// with 30 trial days.
	static Intent loggedInIntent() throws IOException {
		// Account 10001 with flag 0 and 30 days is the trial login whose values the extras below
		// repeat. The Login request is really sent before the lists are fetched, as the start-up
		// screen does.
		server.setAccount(DEVICE_ID, 10001, 0, 30);
		get("Login?DeviceId=" + DEVICE_ID);
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("TvMId", "10001").putExtra("TvIsBuy", "试用用户").putExtra("TvBuyTime", "30")
				.putExtra("TvClass", get("GetClass")).putExtra("TvChannel", get("GetChannel"))
				.putExtra("ScrollText", HttpUtil.HJON(get("Server"), "ScrollText"));
	}
}
