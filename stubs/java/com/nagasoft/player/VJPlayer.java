// Stand-in for the VJMS P2P stream client (native libraries p2pcore and vjplayer_jni, not rebuilt
// here). It joins no swarm: start turns vjms://host/path into the plain http://host/path that the
// stream is also served on and hands it on the main looper to UrlChanged, as the real client hands
// on the address of its local relay. An address with no vjms:// in it is reported to the error
// listener.
package com.nagasoft.player;

import android.os.Handler;
import android.os.Looper;

public class VJPlayer {
	public static final int ERROR_BAD_URL = 1;
	private static final String SCHEME = "vjms://";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final UrlChanged urlChanged;
	private OnVJMSErrorListener errorListener;
	private String url;
	private int bufferTimeout;
	private volatile int generation;
	private boolean released;

	public VJPlayer(UrlChanged urlChanged) {
		this.urlChanged = urlChanged;
	}

	public void setOnVJMSErrorListener(OnVJMSErrorListener listener) {
		errorListener = listener;
	}

	public void setVJMSBufferTimeout(int timeout) {
		bufferTimeout = timeout;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void start() {
		if (released) {
			throw new IllegalStateException("player released");
		}
		final int gen = ++generation;
		final boolean vjms = url != null && url.indexOf(SCHEME) != -1;
		final String relay = vjms ? "http://" + url.substring(url.indexOf(SCHEME) + SCHEME.length()) : null;
		mainHandler.post(new Runnable() {
			public void run() {
				if (gen != generation) {
					return;
				}
				if (vjms) {
					urlChanged.onUrlChanged(relay);
				} else if (errorListener != null) {
					errorListener.onVJMSError(ERROR_BAD_URL);
				}
			}
		});
	}

	public void stop() {
		generation++;
	}

	public void _release() {
		generation++;
		released = true;
	}
}
