/*
 * Each thread asks the server for one HTTP Range of blockSize bytes and writes what arrives at the
 * same offset of a shared file, so threads with ids 1..n fill the file side by side. A caller
 * polls getDownloadLength for progress and isCompleted for the end. Both fields are volatile
 * because this thread writes them and another thread reads them.
 */
package com.dradatro.hugotv;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads block threadId (1-based) of the file, blockSize bytes, into its offset of the file.
public class FileDownloadThread extends Thread {
	private URL downloadUrl;
	private File file;
	private int blockSize;
	private int threadId;
	private volatile int downloadLength;
	private volatile boolean isCompleted;

	public FileDownloadThread(URL downloadUrl, File file, int blockSize, int threadId) {
		this.downloadUrl = downloadUrl;
		this.file = file;
		this.blockSize = blockSize;
		this.threadId = threadId;
	}

	@Override
	public void run() {
		// Thread 3 with blockSize 1000 asks for bytes 2000-2999. The long cast keeps the offset
		// from overflowing int on large files.
		long start = (long) blockSize * (threadId - 1);
		long end = start + blockSize - 1;
		try {
			HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
			conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			raf.seek(start);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				raf.write(buffer, 0, len);
				// The += is a read then a write, which holds only because this thread alone writes
				// the field.
				downloadLength += len;
			}
			raf.close();
			in.close();
		} catch (IOException e) {
			Log.e("HugoDownload", "thread " + threadId + ": " + e.getMessage());
		} finally {
			// This is set in finally, so it also turns true after an IOException or any other
			// throw. Only downloadLength shows how much actually arrived.
			isCompleted = true;
		}
	}

	public int getDownloadLength() {
		return downloadLength;
	}

	public boolean isCompleted() {
		return isCompleted;
	}
}
