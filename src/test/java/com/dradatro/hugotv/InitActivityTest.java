/*
 * Drives the start-up screen under Robolectric against the shared test server, with the device id
 * given in setUp. Each test sets the server's account or settings first, because the screen reads
 * them as it starts. It then starts InitActivity, runs the main looper until the expected text or
 * dialog appears, and checks what was sent to the server and which activity was started. Cases
 * cover login results, server status, the update offer and download, and the back key.
 */
package com.dradatro.hugotv;

import static com.dradatro.hugotv.Harness.click;
import static com.dradatro.hugotv.Harness.exits;
import static com.dradatro.hugotv.Harness.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = Harness.server();
		Harness.giveDeviceId(Harness.DEVICE_ID);
	}

	private InitActivity start() {
		return Robolectric.buildActivity(InitActivity.class).setup().get();
	}

	private static String text(InitActivity a) {
		return ((TextView) a.findViewById(R.id.textView1)).getText().toString();
	}

	private static AlertDialog awaitAlert(String title) throws Exception {
		// Waits for the latest alert to carry this title, so an earlier alert with another title
		// does not count.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 5000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newDeviceIsUnpaidAndStaysOnTheStartScreen() throws Exception {
		InitActivity a = start();
		idleUntil(() -> text(a).equals("你好10001，试用期已到"), 5000);
		// Sleeping past five seconds of real time and draining once more shows that an expired
		// trial never opens the channel screen and never fetches the lists.
		Thread.sleep(5500);
		idleUntil(() -> true, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(server.requests().toString().contains("GetClass"));
	}

	@Test
	public void daysLeftFetchListsAndOpenTheChannelScreenAfterFiveSeconds() throws Exception {
		server.setAccount(Harness.DEVICE_ID, 10001, 0, 30);
		InitActivity a = start();
		idleUntil(() -> text(a).equals("试用用户你好，试用剩余30天"), 5000);
		idleUntil(() -> server.requests().toString().contains("GetChannel"), 2000);
		// The sleep and the null check show the channel screen does not open as soon as the lists
		// arrive. The following wait of up to eight seconds catches the delayed start.
		Thread.sleep(2000);
		idleUntil(() -> true, 0);
		assertNull(shadowOf(a).peekNextStartedActivity());
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 8000);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("10001", i.getStringExtra("TvMId"));
		assertEquals("试用用户", i.getStringExtra("TvIsBuy"));
		assertEquals("30", i.getStringExtra("TvBuyTime"));
		// The extras carry the server's raw answers: classes as id:name pairs, and channels as one
		// "class;id:name,..." line per class, joined by CRLF.
		assertEquals("1:央视频道,2:卫视频道,3:地方频道", i.getStringExtra("TvClass"));
		assertTrue(i.getStringExtra("TvChannel").startsWith("1;11:CCTV-1 综合,12:CCTV-2 财经"));
		assertTrue(i.getStringExtra("TvChannel").contains("\r\n2;21:湖南卫视"));
		assertTrue(i.getStringExtra("ScrollText").startsWith("欢迎使用HugoTv"));
		// Once it has started the channel screen, the start-up screen finishes itself.
		idleUntil(a::isFinishing, 1000);
	}

	@Test
	public void paidDeviceIsNamedPaid() throws Exception {
		server.setAccount(Harness.DEVICE_ID, 10001, 1, 365);
		InitActivity a = start();
		idleUntil(() -> text(a).equals("付费用户你好，付费服务剩余365天"), 5000);
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 8000);
		assertEquals("付费用户", shadowOf(a).getNextStartedActivity().getStringExtra("TvIsBuy"));
	}

	@Test
	public void loginRefusalsStopAtTheirText() throws Exception {
		// Account id 0 gives the trial-full text. Paid flag 1 with 0 days gives the paid-expired
		// text.
		server.setAccount(Harness.DEVICE_ID, 0, 0, 0);
		InitActivity full = start();
		idleUntil(() -> text(full).equals("试用名额已满，请稍后再来"), 5000);

		server.setAccount(Harness.DEVICE_ID, 10001, 1, 0);
		InitActivity paidOver = start();
		idleUntil(() -> text(paidOver).equals("你好10001，付费期已到"), 5000);

		// An empty device id must stop at the alert before login, so no request carries an empty
		// DeviceId followed by another parameter.
		Harness.giveDeviceId("");
		start();
		awaitAlert("获取机器码失败！");
		assertFalse(server.requests().toString().contains("DeviceId=&"));
	}

	@Test
	public void serverStatusOtherThanOpenShowsItsAlert() throws Exception {
		server.set("Status", "Close");
		start();
		awaitAlert("HugoTv服务器维护中");

		server.set("Status", "Busy");
		start();
		AlertDialog busy = awaitAlert("无法连接到服务器");
		// On the busy alert the positive button ends the process.
		assertTrue(exits(() -> click(busy, AlertDialog.BUTTON_POSITIVE)));

		// With the server stopped the connection fails and shows the same alert. server() in
		// finally starts it again for later tests.
		Harness.stopServer();
		try {
			start();
			awaitAlert("无法连接到服务器");
		} finally {
			Harness.server();
		}
	}

	@Test
	public void newEditionOffersTheUpdateAndCancelGoesOnToLogin() throws Exception {
		server.set("Edition", "1.0.6");
		InitActivity a = start();
		AlertDialog offer = awaitAlert("发现新版本，现在更新？");
		// The message joins the new edition with its change list, and no Login request goes out
		// while the offer is open.
		assertEquals("HugoTv1.0.6更新内容：\n1.新增节点选择；2.修复播放卡顿", shadowOf(offer).getMessage().toString());
		assertFalse(server.requests().toString().contains("Login"));
		// Cancel goes on to login, which ends at the trial-expired text as for a new device.
		click(offer, AlertDialog.BUTTON_NEGATIVE);
		idleUntil(() -> text(a).equals("你好10001，试用期已到"), 5000);

		start();
		AlertDialog again = awaitAlert("发现新版本，现在更新？");
		// Stopping the server before accepting makes the download fail. That must show the
		// connection alert and close the progress dialog.
		Harness.stopServer();
		try {
			click(again, AlertDialog.BUTTON_POSITIVE);
			awaitAlert("无法连接到服务器");
			assertFalse("a failed download closes its progress dialog", ShadowDialog.getShownDialogs().stream()
					.anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		} finally {
			Harness.server();
		}
	}

	@Test
	public void updateDownloadsIn25RangesThenOpensTheInstallerAndExits() throws Exception {
		server.set("Edition", "1.0.6");
		InitActivity a = start();
		AlertDialog offer = awaitAlert("发现新版本，现在更新？");
		click(offer, AlertDialog.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在下载更新", shadowOf(progress).getTitle().toString());
		// The download runs on background threads, so the looper is run with a never-true
		// condition until the screen calls System.exit after opening the installer. exits reports
		// that call.
		assertTrue(exits(() -> idleUntil(() -> false, 20000)));

		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "HugoTv"), apk.getParentFile());
		assertArrayEquals(server.updatePackage(), Files.readAllBytes(apk.toPath()));
		// Scaled to percent, the progress must reach exactly 100, so every block's bytes were
		// counted.
		assertEquals(100, progress.getProgress() * 100 / progress.getMax());
		long ranges = server.requests().stream().filter(r -> r.startsWith("/Download/HugoTv_1.0.6.apk")).count();
		assertEquals(26, ranges);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backAsksBeforeExiting() throws Exception {
		InitActivity a = start();
		a.onBackPressed();
		AlertDialog ask = awaitAlert("确认退出HugoTv？");
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		// Cancel left the screen running; a second back press asks again, and OK then exits and
		// finishes.
		a.onBackPressed();
		AlertDialog again = awaitAlert("确认退出HugoTv？");
		assertNotNull(again);
		assertTrue(exits(() -> click(again, AlertDialog.BUTTON_POSITIVE)));
		assertTrue(a.isFinishing());
	}
}
