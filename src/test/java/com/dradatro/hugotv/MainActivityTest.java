/*
 * Exercises the channel screen under Robolectric. Each test starts MainActivity with the intent
 * from Harness.loggedInIntent, so a trial login and the server's class and channel lists are in
 * place. Helpers read the class label and list rows, click rows, send keys and read private fields
 * by reflection. Playback is judged from the stream requests the server logged and from the
 * loading and channel-name views. The settings file on external storage ties the saving and
 * reading-back cases together.
 */
package com.dradatro.hugotv;

import static com.dradatro.hugotv.Harness.click;
import static com.dradatro.hugotv.Harness.exits;
import static com.dradatro.hugotv.Harness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ApiServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity a;

	@Before
	public void setUp() throws Exception {
		server = Harness.server();
	}

	private void start() throws Exception {
		// The controller is kept so a test can walk the activity through pause, stop, restart and
		// resume.
		controller = Robolectric.buildActivity(MainActivity.class, Harness.loggedInIntent()).setup();
		a = controller.get();
	}

	private String label() {
		return ((TextView) a.findViewById(R.id.textView1)).getText().toString();
	}

	private View row(int position) {
		ListView list = (ListView) a.findViewById(R.id.listView1);
		// getView with no convertView builds a fresh row, so a row can be read whether or not the
		// list has laid it out.
		return list.getAdapter().getView(position, null, list);
	}

	private String rows() {
		ListView list = (ListView) a.findViewById(R.id.listView1);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View r = row(i);
			s.append(((TextView) r.findViewById(R.id.listitem_id)).getText()).append(':')
					.append(((TextView) r.findViewById(R.id.listitem_title)).getText()).append(' ');
		}
		return s.toString().trim();
	}

	private void clickRow(int position) {
		ListView list = (ListView) a.findViewById(R.id.listView1);
		// performItemClick hands the row to the list's item-click listener, as a user's click
		// would.
		list.performItemClick(row(position), position, position);
	}

	private int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}

	private long count(String request) {
		// Matching is by substring, so a fragment such as a stream path also counts its later
		// repeats; awaitPlayback relies on this to wait for the n-th open.
		return server.requests().stream().filter(r -> r.contains(request)).count();
	}

	// Waits until the stream has been opened and playback started: the loading view is gone.
	private void awaitPlayback(String stream, long times) throws Exception {
		idleUntil(() -> count(stream) >= times && visibility(R.id.PlayerLoadingView) == View.GONE
				&& visibility(R.id.ChannelNameView) == View.VISIBLE, 5000);
	}

	private void key(int keyCode) {
		a.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, so a field declared in a
		// superclass is not found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private File config() {
		return new File(Environment.getExternalStorageDirectory(), "HugoTv/config.hjon");
	}

	@Test
	public void browserShowsClassesWithTheirChannelsAndTheScrollText() throws Exception {
		start();
		assertEquals("央视频道", label());
		// Rows read as id:title; the id view exists but is hidden.
		assertEquals("11:CCTV-1 综合 12:CCTV-2 财经 13:CCTV-13 新闻", rows());
		assertEquals(View.GONE, row(0).findViewById(R.id.listitem_id).getVisibility());
		a.findViewById(R.id.button2).performClick();
		assertEquals("卫视频道 21:湖南卫视 22:浙江卫视", label() + " " + rows());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("地方频道 31:北京新闻 32:天津新闻", label() + " " + rows());
		// A second right on the last class leaves it there, and after button1 two lefts stop at
		// the first class.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("地方频道", label());
		a.findViewById(R.id.button1).performClick();
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("央视频道 11:CCTV-1 综合 12:CCTV-2 财经 13:CCTV-13 新闻", label() + " " + rows());
		// Back hides the overlay, and right then no longer changes the class.
		a.onBackPressed();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("央视频道", label());

		AutoScrollTextView stv = (AutoScrollTextView) a.findViewById(R.id.ScrollTextView);
		assertTrue(stv.getText().toString().startsWith("欢迎使用HugoTv"));
		assertEquals(View.VISIBLE, stv.getVisibility());
		// Browsing alone writes no settings file; the first row click does, as the next test
		// shows.
		assertFalse(config().exists());
	}

	@Test
	public void rowClickSavesThenPlaysThroughTheNodeAndShowsTheNameFiveSeconds() throws Exception {
		start();
		clickRow(0);
		// The settings file is written at the click, before playback starts.
		assertTrue(config().exists());
		awaitPlayback("/Live/1/11", 1);
		assertEquals("CCTV-1 综合", ((TextView) a.findViewById(R.id.ChannelNameView)).getText().toString());
		// The stream request comes after exactly one PlayChannel call for channel 11 at Point 0.
		assertEquals(1, count("PlayChannel?ChannelId=11&Point=0&t="));
		// The channel name hides again after about five seconds; six are allowed.
		idleUntil(() -> visibility(R.id.ChannelNameView) == View.GONE, 6000);

		a.findViewById(R.id.button2).performClick();
		clickRow(1);
		awaitPlayback("/Live/1/22", 1);
		assertEquals("P2P client turns vjms://host/path into a stream from host", 1, count("/Live/1/22"));

		// the surface goes, then the same player is set up again and plays the P2P stream
		HugoPlayer player = (HugoPlayer) field(a, "mPlayer");
		SurfaceView sfv = (SurfaceView) a.findViewById(R.id.surfaceView1);
		// Calling the fake holder's callbacks by hand destroys the surface as the system would.
		// Init and play on the same HugoPlayer must then work again.
		for (SurfaceHolder.Callback c : shadowOf(sfv).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceDestroyed(sfv.getHolder());
		}
		assertTrue(player.Init(a, sfv, false, false));
		player.play("vjms://api.tvservice.example/Live/1/22");
		awaitPlayback("/Live/1/22", 2);
	}

	@Test
	public void loadingAnimationStepsThroughItsFramesAndAPlayErrorShowsItsToast() throws Exception {
		start();
		MainActivity.HPOE_OnPlay();
		ImageView plv = (ImageView) a.findViewById(R.id.PlayerLoadingView);
		assertEquals(View.VISIBLE, plv.getVisibility());
		Set<Integer> frames = new HashSet<Integer>();
		// frames.add runs on every looper pass and records the drawable resource shown. The wait
		// ends once 21 different frames have been seen.
		idleUntil(() -> frames.add(shadowOf(plv.getDrawable()).getCreatedFromResId()) && frames.size() == 21, 5000);
		assertTrue(frames.contains(R.drawable.live_control_main_bufgif_21));

		// Two rights reach the third class, whose second row fails to play with this data. The
		// error toast appears and the loading view is hidden.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		clickRow(1);
		idleUntil(() -> "无法播放地址，请重试".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(View.GONE, visibility(R.id.PlayerLoadingView));
	}

	@Test
	public void heartbeatCountsPlayMinutesShownInUserInfo() throws Exception {
		start();
		clickRow(0);
		awaitPlayback("/Live/1/11", 1);
		// One GetUpdate heartbeat within seven seconds of playing makes the user info report one
		// minute of play.
		idleUntil(() -> count("GetUpdate") == 1, 7000);
		a.onOptionsItemSelected(new RoboMenuItem(105));
		idleUntil(() -> "用户信息".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 5000);
		assertEquals("类型：试用用户\n机器码：10001\n总播放时长：1分钟\n服务剩余30天",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void menuSwitchesNodeDecoderCompatModeAndScrollText() throws Exception {
		start();
		clickRow(0);
		awaitPlayback("/Live/1/11", 1);
		a.onOptionsItemSelected(new RoboMenuItem(2));
		awaitPlayback("/Live/2/11", 1);
		// Picking node 2 replays the channel through Point 2. Picking it again while already on
		// node 2 sends no new PlayChannel request.
		assertEquals(1, count("ChannelId=11&Point=2&"));
		a.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(1, count("ChannelId=11&Point=2&"));

		Object player = field(a, "mPlayer");
		// Items 5 and 7 each replace the player: 5 with a hardware decoder and an RGBX_8888
		// surface, 7 with an RGB_565 surface. Each replacement fetches the stream once more.
		a.onOptionsItemSelected(new RoboMenuItem(5));
		assertNotSame(player, field(a, "mPlayer"));
		assertEquals(true, field(field(field(a, "mPlayer"), "mMediaPlayer"), "hardwareDecoder"));
		awaitPlayback("/Live/2/11", 2);
		SurfaceView sfv = (SurfaceView) a.findViewById(R.id.surfaceView1);
		assertEquals(PixelFormat.RGBX_8888, shadowOf(sfv).getFakeSurfaceHolder().getRequestedFormat());
		player = field(a, "mPlayer");
		a.onOptionsItemSelected(new RoboMenuItem(7));
		assertNotSame(player, field(a, "mPlayer"));
		assertEquals(PixelFormat.RGB_565, shadowOf(sfv).getFakeSurfaceHolder().getRequestedFormat());
		awaitPlayback("/Live/2/11", 3);

		AutoScrollTextView stv = (AutoScrollTextView) a.findViewById(R.id.ScrollTextView);
		Canvas canvas = new Canvas(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
		// step is read by reflection. One draw while scrolling advances it; after item 9 hides the
		// view, a draw leaves it unchanged.
		float step = (Float) field(stv, "step");
		stv.onDraw(canvas);
		assertTrue((Float) field(stv, "step") > step);
		a.onOptionsItemSelected(new RoboMenuItem(9));
		assertEquals(View.GONE, visibility(R.id.ScrollTextView));
		step = (Float) field(stv, "step");
		stv.onDraw(canvas);
		assertEquals(step, (Float) field(stv, "step"), 0f);
		// The settings file holds one encrypted line. Decrypted, it lists the node, the scroll
		// flag, the channel name and the channel id under TvUrl.
		assertEquals("TvPoint:2,TvScroll:0,TvName:CCTV-1 综合,TvUrl:11", DESCoder.decrypt(
				new String(Files.readAllBytes(config().toPath()), StandardCharsets.UTF_8)));
		a.onOptionsItemSelected(new RoboMenuItem(8));
		assertEquals(View.VISIBLE, visibility(R.id.ScrollTextView));
	}

	@Test
	public void savedSettingsAreReadBackAndOnWifiTheSavedChannelPlays() throws Exception {
		start();
		a.findViewById(R.id.button2).performClick();
		clickRow(0);
		awaitPlayback("/Live/1/21", 1);
		a.onOptionsItemSelected(new RoboMenuItem(3));
		awaitPlayback("/Live/3/21", 1);
		a.onOptionsItemSelected(new RoboMenuItem(9));
		List<String> lines = Files.readAllLines(config().toPath());
		assertEquals(1, lines.size());
		// The file is a single line, and the channel name cannot be read in it because the line is
		// encrypted.
		assertFalse(lines.get(0).contains("湖南卫视"));

		// On a mobile network the saved settings apply, with the scroll text hidden, but the saved
		// channel is not played and the overlay stays open. On Wi-Fi the saved class is shown and
		// its channel plays at once through node 3.
		Harness.network(ConnectivityManager.TYPE_MOBILE);
		start();
		assertEquals("央视频道", label());
		assertEquals(View.GONE, visibility(R.id.ScrollTextView));
		assertEquals(View.VISIBLE, visibility(R.id.frameLayout1));

		Harness.network(ConnectivityManager.TYPE_WIFI);
		start();
		assertEquals("卫视频道", label());
		assertEquals(View.GONE, visibility(R.id.frameLayout1));
		awaitPlayback("/Live/3/21", 2);
		assertEquals("湖南卫视", ((TextView) a.findViewById(R.id.ChannelNameView)).getText().toString());
		assertEquals(2, count("ChannelId=21&Point=3&"));

		// channel lines in another order than the classes: the saved channel's class is named
		Intent reordered = Harness.loggedInIntent();
		String[] channels = reordered.getStringExtra("TvChannel").split("\r\n");
		// Swapping the first two channel lines means the saved class must be found by the id
		// before ';' and not by line position.
		reordered.putExtra("TvChannel", channels[1] + "\r\n" + channels[0] + "\r\n" + channels[2]);
		a = Robolectric.buildActivity(MainActivity.class, reordered).setup().get();
		assertEquals("卫视频道 21:湖南卫视 22:浙江卫视", label() + " " + rows());

		// a damaged settings file leaves the defaults
		Files.write(config().toPath(), "TvPoint:x".getBytes(StandardCharsets.UTF_8));
		start();
		assertEquals("央视频道", label());
		assertEquals(View.VISIBLE, visibility(R.id.ScrollTextView));
		assertEquals(View.VISIBLE, visibility(R.id.frameLayout1));
	}

	@Test
	public void backHidesTheOverlayThenAsksAndKeysOrTouchShowIt() throws Exception {
		start();
		// The first back hides the overlay; the second asks before exiting.
		a.onBackPressed();
		assertEquals(View.GONE, visibility(R.id.frameLayout1));
		a.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出HugoTv？", shadowOf(ask).getTitle().toString());
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());

		// DPAD_CENTER, ENTER and a touch each bring the hidden overlay back.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.VISIBLE, visibility(R.id.frameLayout1));
		a.onBackPressed();
		key(KeyEvent.KEYCODE_ENTER);
		assertEquals(View.VISIBLE, visibility(R.id.frameLayout1));
		a.onBackPressed();
		long now = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, visibility(R.id.frameLayout1));

		a.onBackPressed();
		// From the shown overlay, two backs reach the exit question again, and OK exits and
		// finishes.
		a.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exits(() -> click(exit, AlertDialog.BUTTON_POSITIVE)));
		assertTrue(a.isFinishing());
	}

	@Test
	public void homeReleasesThePlayerAndResumeOnWifiReplays() throws Exception {
		start();
		clickRow(0);
		awaitPlayback("/Live/1/11", 1);
		HugoPlayer player = (HugoPlayer) field(a, "mPlayer");
		// A homekey broadcast reaches the screen's HomeWatcher receiver, and the player's media
		// player is released.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idleUntil(() -> true, 0);
		assertNull(field(player, "mMediaPlayer"));

		Harness.network(ConnectivityManager.TYPE_WIFI);
		// Stopping unregisters the receiver and restarting registers it again. On Wi-Fi, resume
		// replays the channel with a new player.
		controller.pause().stop();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		controller.restart().resume();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		awaitPlayback("/Live/1/11", 2);
		assertNotSame(player, field(a, "mPlayer"));

		// Home again, back on a mobile network: the picked channel plays
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idleUntil(() -> true, 0);
		Harness.network(ConnectivityManager.TYPE_MOBILE);
		controller.pause().stop().restart().resume();
		// After Home on a mobile network, a row click still plays that row's channel.
		clickRow(1);
		awaitPlayback("/Live/1/12", 1);
	}

	@Test
	public void noNetworkShowsItsToastAndNoLoginItsAlert() throws Exception {
		start();
		// With no network, a click shows the network toast and sends no PlayChannel.
		Harness.network(-1);
		clickRow(0);
		assertEquals("网络连接错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("PlayChannel"));

		Harness.network(ConnectivityManager.TYPE_MOBILE);
		// After the reset, the next play ends in the login-timeout alert, whose OK exits.
		server.reset();
		clickRow(0);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络登入超时", shadowOf(alert).getTitle().toString());
		assertTrue(exits(() -> click(alert, AlertDialog.BUTTON_POSITIVE)));
	}
}
