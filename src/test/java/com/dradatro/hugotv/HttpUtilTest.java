/*
 * Checks how HttpUtil reads the server's Key:Value text, and that a download thread whose range
 * starts past the end of the package still finishes without counting any bytes. The second test
 * uses the shared test server and a file in Robolectric's external storage.
 */
package com.dradatro.hugotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
	@Test
	public void hjonSplitsEachPairAtItsFirstColonAndMatchesWholeKeys() {
		String s = "Status:Open,UpdateUrl:http://host/a.apk,MIdx:7,MId:12";
		assertEquals("Open", HttpUtil.HJON(s, "Status"));
		assertEquals("http://host/a.apk", HttpUtil.HJON(s, "UpdateUrl"));
		assertEquals("12", HttpUtil.HJON(s, "MId"));
		assertEquals("", HttpUtil.HJON(s, "Info"));
		// A channel list has no Info key. Its pairs have the keys "1;11" and "12", and the latter
		// keeps "B\r\n2;21:C" as its value, so the lookup returns "".
		assertEquals("", HttpUtil.HJON("1;11:A,12:B\r\n2;21:C", "Info"));
		assertEquals("欢迎", HttpUtil.HJON(HttpUtil.HOutput("ScrollText:欢迎".getBytes(StandardCharsets.UTF_8)), "ScrollText"));
	}

	@Test
	public void downloadThreadPastTheEndOfTheFileStillCompletes() throws Exception {
		ApiServer server = Harness.server();
		int size = server.updatePackage().length;
		File file = new File(Environment.getExternalStorageDirectory(), "part.apk");
		// blockSize is the whole package and threadId is 2, so the range starts at size, one past
		// the last byte. The thread must still complete, with 0 bytes counted.
		FileDownloadThread last = new FileDownloadThread(new URL("http://api.tvapp.example/Download/HugoTv.apk"), file, size, 2);
		last.start();
		last.join(5000);
		assertTrue(last.isCompleted());
		assertEquals(0, last.getDownloadLength());
	}
}
