/*
 * Static helpers shared by the screens: one AsyncHttpClient, created with the class and reused for
 * every GET; decoding of answer bytes; lookup in the server's flat Key:Value text; and device and
 * network queries through system services. An answer handed to a get handler is meant to go
 * through HOutput and then HJON.
 */
package com.dradatro.hugotv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.StandardCharsets;

public class HttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, AsyncHttpResponseHandler responseHandler) {
		client.get(url, responseHandler);
	}

	// Answers are UTF-8 text.
	public static String HOutput(byte[] responseBody) {
		// A null body becomes "", so a later HJON call returns "" instead of throwing.
		if (responseBody == null) {
			return "";
		}
		return new String(responseBody, StandardCharsets.UTF_8);
	}

	// The value of key in "Key:Value,Key:Value" text; each pair splits at its first ':'.
	// "" when the key is absent.
	public static String HJON(String s, String key) {
		String[] pairs = s.split(",");
		for (int i = 0; i < pairs.length; i++) {
			int p = pairs[i].indexOf(':');
			// Keys must match whole: in "MIdx:7,MId:12" the key MId skips MIdx and returns 12. The
			// value keeps any further colons, as a URL does.
			if (p != -1 && pairs[i].substring(0, p).equals(key)) {
				return pairs[i].substring(p + 1);
			}
		}
		return "";
	}

	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs READ_PHONE_STATE. A null id becomes "", so callers only test for
		// emptiness.
		String id = tm.getDeviceId();
		return id == null ? "" : id;
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when no network is active, and both checks above then answer false.
		return cm.getActiveNetworkInfo();
	}
}
