// Stand-in for Vitamio's MediaPlayer (a native video renderer, not rebuilt here). It draws no
// picture: prepareAsync opens the address on a background thread and reads its first bytes, then
// reports the video size and onPrepared on the main looper, or onError when the address can't be
// read. start, stop, reset and release keep the player's state.
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class MediaPlayer {
	public static final int VIDEOQUALITY_HIGH = 16;
	public static final int MEDIA_ERROR_IO = -5;
	// the picture size the stand-in reports for any stream it could read
	public static final int VIDEO_WIDTH = 1280;
	public static final int VIDEO_HEIGHT = 720;

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnBufferingUpdateListener bufferingListener;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;
	private OnPreparedListener preparedListener;
	private OnVideoSizeChangedListener sizeListener;
	private final boolean hardwareDecoder;
	private int videoQuality;
	private SurfaceHolder display;
	private URL source;
	private volatile int generation;
	private boolean playing;
	private boolean released;

	public MediaPlayer(Context ctx, boolean preferHWDecoder) {
		hardwareDecoder = preferHWDecoder;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		bufferingListener = listener;
	}

	/**
	 * This stub stores the listener but never calls it, unlike Vitamio, which reports completion
	 * when playback reaches the end of the stream.
	 */
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		sizeListener = listener;
	}

	public void setVideoQuality(int quality) {
		videoQuality = quality;
	}

	public void setDisplay(SurfaceHolder holder) {
		display = holder;
	}

	public void setDataSource(String path) throws IOException {
		checkReleased();
		if (source != null) {
			throw new IllegalStateException("data source already set");
		}
		try {
			source = new URL(path);
		} catch (MalformedURLException e) {
			// Only an address with a protocol that URL knows gets past this point, unlike Vitamio,
			// which also plays a plain local file path.
			throw new IOException("not a playable address: " + path, e);
		}
	}

	public void prepareAsync() {
		checkReleased();
		if (source == null) {
			throw new IllegalStateException("no data source");
		}
		final URL url = source;
		final int gen = ++generation;
		new Thread("MediaPlayer-prepare") {
			@Override
			public void run() {
				boolean ok;
				try {
					InputStream in = url.openStream();
					ok = in.read(new byte[1024]) != -1;
					in.close();
				} catch (IOException e) {
					ok = false;
				}
				final boolean readable = ok;
				mainHandler.post(new Runnable() {
					public void run() {
						if (gen != generation) {
							return;
						}
						if (!readable) {
							if (errorListener != null) {
								errorListener.onError(MediaPlayer.this, MEDIA_ERROR_IO, 0);
							}
							return;
						}
						if (bufferingListener != null) {
							// A single report of 100 percent stands in for all buffering here,
							// where Vitamio reports rising percentages while it fills its buffer.
							bufferingListener.onBufferingUpdate(MediaPlayer.this, 100);
						}
						if (sizeListener != null) {
							sizeListener.onVideoSizeChanged(MediaPlayer.this, VIDEO_WIDTH, VIDEO_HEIGHT);
						}
						if (preparedListener != null) {
							preparedListener.onPrepared(MediaPlayer.this);
						}
					}
				});
			}
		}.start();
	}

	public void start() {
		checkReleased();
		playing = true;
	}

	public void stop() {
		checkReleased();
		playing = false;
	}

	public void reset() {
		checkReleased();
		generation++;
		playing = false;
		source = null;
	}

	public void release() {
		generation++;
		playing = false;
		released = true;
	}

	private void checkReleased() {
		if (released) {
			throw new IllegalStateException("player released");
		}
	}
}
