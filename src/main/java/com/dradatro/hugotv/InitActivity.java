/*
 * Runs the startup sequence. It checks the server status, then either offers an update or logs the
 * device in, then fetches the class list and the channel list, with each request sent from the
 * previous one's success callback. While this runs, a 100 ms timer counts to five seconds, and
 * MainActivity starts with the results as extras only once both the five seconds have passed and
 * the channel list has arrived. Every failed request ends in a blocking alert that exits the
 * process. Accepting an update downloads the APK on 25 threads and passes the finished file to the
 * package installer.
 */
package com.dradatro.hugotv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class InitActivity extends Activity {
	/**
	 * Base for every request; each method appends its own query path.
	 */
	private String HUGOURL = "http://api.tvapp.example/Tv/" + "1.0.5" + "/";
	/**
	 * Compared as an exact string with the server's Edition value.
	 */
	private String EDITION = "1.0.5";
	private Timer timer1;
	/**
	 * Milliseconds counted by the timer task; TvGetChannel also reads it to decide whether it must
	 * start MainActivity itself.
	 */
	private int timerInt;
	private TextView textView1;
	private String TvMId;
	private String TvIsBuy;
	private String TvBuyTime;
	private String TvClass;
	/**
	 * Stays null until the channel response is accepted, so a non-null value is the "data ready"
	 * signal the timer checks.
	 */
	private String TvChannel;
	private String ScrollText;
	private String UpdateUrl;
	ProgressDialog m_pDialog;
	/**
	 * Kept in a field because mHandler rebuilds the same APK path from it when the download
	 * completes.
	 */
	int file_rand = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Loaded before anything else; a missing library throws UnsatisfiedLinkError and onCreate
		// goes no further.
		System.loadLibrary("p2pcore");
		System.loadLibrary("vjplayer_jni");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		textView1 = (TextView) this.findViewById(R.id.textView1);
		TvClass = null;
		TvChannel = null;
		TimerTask task1 = new TimerTask() {
			@Override
			public void run() {

				// Each 100 ms tick adds 100, so the 50th tick reaches 5000.
				timerInt = timerInt + 100;
				// after 5 seconds, move on once the channel list has arrived
				if (timerInt >= 5000) {
					// The timer stops at 5000 whether or not the data has arrived. After that,
					// timerInt stays at 5000, which lets a later channel response launch
					// MainActivity from TvGetChannel.
					timer1.cancel();
					timer1 = null;
					if (TvChannel != null) {
						Intent intent1 = new Intent(InitActivity.this,
								MainActivity.class);
						intent1.putExtra("TvMId", TvMId);
						intent1.putExtra("TvIsBuy", TvIsBuy);
						intent1.putExtra("TvBuyTime", TvBuyTime);
						intent1.putExtra("TvClass", TvClass);
						intent1.putExtra("TvChannel", TvChannel);
						intent1.putExtra("ScrollText", ScrollText);
						startActivity(intent1);
						finish();
					}
				}
			}
		};
		// A daemon Timer, so the task runs on the timer's thread, not the UI thread; the first
		// tick fires with no delay.
		timer1 = new Timer(true);
		timerInt = 0;
		timer1.schedule(task1, 0, 100);
		TvServer();
	}

	private void TvServer() {
		// The random t value, from 0 to 100000, gives each request URL a different query string.
		String purl = HUGOURL + "Server?t="
				+ Math.round(Math.random() * 100000);
		HttpUtil.get(purl, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Alert("无法连接到服务器");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String s = HttpUtil.HOutput(responseBody);
				// Status "Open" continues, "Close" shows the maintenance alert, and any other
				// value is treated as a connection failure.
				if (HttpUtil.HJON(s, "Status").equals("Open")) {
					ScrollText = HttpUtil.HJON(s, "ScrollText");
					// Any mismatch, older or newer, leads to the update offer; TvLogin runs only
					// on an exact match.
					if (HttpUtil.HJON(s, "Edition").equals(EDITION)) {
						TvLogin();
					} else {
						UpdateUrl = HttpUtil.HJON(s, "UpdateUrl");
						AlertDouble("发现新版本，现在更新？", "HugoTv"
								+ HttpUtil.HJON(s, "Edition") + "更新内容：\n"
								+ HttpUtil.HJON(s, "UpdateLog"));
					}
				} else if (HttpUtil.HJON(s, "Status").equals("Close")) {
					Alert("HugoTv服务器维护中");
				} else {
					Alert("无法连接到服务器");
				}

			}
		});
	}

	private void TvLogin() {
		String DeviceId = HttpUtil.getDeviceId(this);
		// An empty device id stops the sequence before any login request.
		if ("".equals(DeviceId)) {
			Alert("获取机器码失败！");
			return;
		}
		String purl = HUGOURL + "Login?DeviceId=" + DeviceId + "&t="
				+ Math.round(Math.random() * 100000);
		HttpUtil.get(purl, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Alert("无法连接到服务器");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String s = HttpUtil.HOutput(responseBody);
				// MId "0" shows the text and stops the chain, so TvChannel stays null and the
				// activity remains on this screen.
				if (HttpUtil.HJON(s, "MId").equals("0")) {
					textView1.setText("试用名额已满，请稍后再来");
				} else if (HttpUtil.HJON(s, "IsBuy").equals("0")) {
					// BuyTime "0" stops with an expiry message. Any other value stores the user's
					// id, type and remaining days, then fetches the class list.
					if (HttpUtil.HJON(s, "BuyTime").equals("0")) {
						textView1.setText("你好" + HttpUtil.HJON(s, "MId") + "，试用期已到");
					} else {
						textView1.setText("试用用户你好，试用剩余"
								+ HttpUtil.HJON(s, "BuyTime") + "天");
						TvMId = HttpUtil.HJON(s, "MId");
						if (HttpUtil.HJON(s, "IsBuy").equals("0")) {
							TvIsBuy = "试用用户";
						} else {
							TvIsBuy = "付费用户";
						}
						TvBuyTime = HttpUtil.HJON(s, "BuyTime");
						TvGetClass();
					}
				} else {
					if (HttpUtil.HJON(s, "BuyTime").equals("0")) {
						textView1.setText("你好" + HttpUtil.HJON(s, "MId") + "，付费期已到");
					} else {
						textView1.setText("付费用户你好，付费服务剩余"
								+ HttpUtil.HJON(s, "BuyTime") + "天");
						TvMId = HttpUtil.HJON(s, "MId");
						if (HttpUtil.HJON(s, "IsBuy").equals("0")) {
							TvIsBuy = "试用用户";
						} else {
							TvIsBuy = "付费用户";
						}
						TvBuyTime = HttpUtil.HJON(s, "BuyTime");
						TvGetClass();
					}
				}

			}
		});
	}

	private void TvGetClass() {
		String purl = HUGOURL + "GetClass?t="
				+ Math.round(Math.random() * 100000);
		HttpUtil.get(purl, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Alert("无法连接到服务器");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String s = HttpUtil.HOutput(responseBody);
				// "NoLogin" ends in the exit alert; any other response body is kept whole as
				// TvClass.
				if (HttpUtil.HJON(s, "Info").equals("NoLogin")) {
					Alert("网络登入超时");
				} else {
					TvClass = s;
					TvGetChannel();
				}

			}
		});
	}

	private void TvGetChannel() {
		String purl = HUGOURL + "GetChannel?t="
				+ Math.round(Math.random() * 100000);
		HttpUtil.get(purl, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Alert("无法连接到服务器");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String s = HttpUtil.HOutput(responseBody);
				if (HttpUtil.HJON(s, "Info").equals("NoLogin")) {
					Alert("网络登入超时");
				} else {
					TvChannel = s;
					// If the timer has already passed five seconds, it has stopped, so this
					// callback starts MainActivity. Otherwise the timer's next tick at or after
					// 5000 does.
					if (timerInt >= 5000) {
						Intent intent1 = new Intent(InitActivity.this,
								MainActivity.class);
						intent1.putExtra("TvMId", TvMId);
						intent1.putExtra("TvIsBuy", TvIsBuy);
						intent1.putExtra("TvBuyTime", TvBuyTime);
						intent1.putExtra("TvClass", TvClass);
						intent1.putExtra("TvChannel", TvChannel);
						intent1.putExtra("ScrollText", ScrollText);
						startActivity(intent1);
						finish();
					}
				}

			}
		});
	}

	/**
	 * Not cancelable, so the button is the only way out; it finishes and kills the process. Every
	 * failure path in this class ends here.
	 */
	public void Alert(String s1) {
		new AlertDialog.Builder(this).setTitle(s1).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
						System.exit(0);
					}
				}).show();
	}

	/**
	 * OK shows a non-cancelable horizontal progress dialog before doDownload, because the download
	 * thread and mHandler both write to m_pDialog. Cancel skips the update and continues with
	 * TvLogin.
	 */
	public void AlertDouble(String s1, String s2) {
		new AlertDialog.Builder(this).setTitle(s1).setMessage(s2)
				.setCancelable(false).setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						m_pDialog = new ProgressDialog(InitActivity.this);
						// 设置进度条风格，风格为长形
						m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						// 设置ProgressDialog 标题
						m_pDialog.setTitle("正在下载更新");
						// 设置ProgressDialog 的进度条是否不明确
						m_pDialog.setIndeterminate(false);
						// 设置ProgressDialog 是否可以按退回键取消
						m_pDialog.setCancelable(false);
						// 让ProgressDialog显示
						m_pDialog.show();
						doDownload(UpdateUrl);

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						TvLogin();
					}
				}).show();
	}

	@Override
	public void onBackPressed() {
		// OK exits the process; the other button only closes the dialog.
		new AlertDialog.Builder(this).setTitle("确认退出HugoTv？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
						System.exit(0);
					}
				}).setNegativeButton("返回", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();

	}

	private void doDownload(String url) {

		String path = Environment.getExternalStorageDirectory() + "/HugoTv/";
		File file = new File(path);
		if (!file.exists()) {
			// mkdir creates only this one directory level.
			file.mkdir();
		}
		m_pDialog.setProgress(0);
		// For example, 4217 gives HugoTv_4217.apk; an existing file with that name is deleted
		// first.
		file_rand = (int) Math.round(Math.random() * 100000);
		String filename = "HugoTv_" + file_rand + ".apk";
		int threadNum = 25;
		String filepath = path + filename;
		File file1 = new File(filepath);
		if (file1.exists()) {
			file1.delete();
		}
		Log.d("HugoDownload", "download file  path:" + filepath);
		downloadTask task = new downloadTask(url, threadNum, filepath);
		task.start();

	}

	/**
	 * Splits one download into threadNum ranges and polls the worker threads until all of them
	 * report completion.
	 */
	class downloadTask extends Thread {
		private String downloadUrl;// 下载链接地址
		private int threadNum;// 开启的线程数
		private String filePath;// 保存文件路径地址
		private int blockSize;// 每一个线程的下载量

		public downloadTask(String downloadUrl, int threadNum, String filePath) {
			this.downloadUrl = downloadUrl;
			this.threadNum = threadNum;
			this.filePath = filePath;
		}

		@Override
		public void run() {
			FileDownloadThread[] threads = new FileDownloadThread[threadNum];
			try {
				URL url = new URL(downloadUrl);
				Log.d("HugoDownload", "download file http path:" + downloadUrl);
				URLConnection conn = url.openConnection();
				// getContentLength returns -1 when the length is unknown, which sends the run to
				// the failure branch.
				int fileSize = conn.getContentLength();// 根据响应获取文件大小
				if (fileSize > 0) {
					m_pDialog.setMax(fileSize);
					// 计算每条线程下载的数据长度
					blockSize = (fileSize % threadNum) == 0 ? fileSize
							/ threadNum : fileSize / threadNum + 1;
					Log.d("HugoDownload", "fileSize:" + fileSize + "  blockSize:" + blockSize);
					File file = new File(filePath);
					for (int i = 0; i < threads.length; i++) {// 开启线程进行下载
						// The thread index passed is 1-based.
						threads[i] = new FileDownloadThread(url, file,
								blockSize, (i + 1));
						threads[i].setName("Thread:" + i);
						threads[i].start();
					}
					boolean isfinished = false;
					int downloadedAllSize = 0;
					// Each pass resets the total, re-sums every thread's downloaded length, and
					// keeps looping while any thread is unfinished.
					while (!isfinished) {// 循环判断所有线程是否完成下载
						isfinished = true;
						// 当前所有线程下载总量
						downloadedAllSize = 0;
						for (int i = 0; i < threads.length; i++) {
							downloadedAllSize += threads[i].getDownloadLength();
							if (!threads[i].isCompleted()) {
								isfinished = false;// 如果某个线程未完成下载
							}
						}
						// 通知handler去更新视图组件
						Message msg = new Message();
						msg.getData().putInt("size", downloadedAllSize);
						// Progress goes through mHandler so the dialog is updated on the thread
						// that owns it.
						mHandler.sendMessage(msg);

						Thread.sleep(250);// 休息250毫秒后再读取下载进度
					}
					Log.d("HugoDownload", " all of downloadSize:"
							+ downloadedAllSize);
					// All threads done but fewer bytes than the reported size still counts as a
					// failure.
					if (downloadedAllSize < fileSize) {
						downloadFailed();
					}
				} else {
					System.out.println("读取文件失败");
					downloadFailed();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				downloadFailed();
			} catch (IOException e) {
				e.printStackTrace();
				downloadFailed();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 下载失败：关闭进度条对话框，提示无法连接
		private void downloadFailed() {
			// Dialogs must be touched on the UI thread, so dismissal and the alert are posted
			// there.
			runOnUiThread(new Runnable() {
				public void run() {
					m_pDialog.dismiss();
					Alert("无法连接到服务器");
				}
			});
		}
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 处理消息更新进度条
			m_pDialog.setProgress(msg.getData().getInt("size"));
			float temp = (float) m_pDialog.getProgress()
					/ (float) m_pDialog.getMax();
			// The percentage is truncated, not rounded: 999 of 1000 bytes gives 99.9, which
			// becomes 99. It reaches 100 only when the progress hits the maximum.
			int progress = (int) (temp * 100);
			if (progress == 100) {
				m_pDialog.dismiss();// 结束掉进度条对话框
				// The same path that doDownload built, recovered through file_rand.
				openFile(new File(Environment.getExternalStorageDirectory()
						+ "/HugoTv/" + "HugoTv_" + file_rand + ".apk"));
				finish();
				System.exit(0);
			}
			m_pDialog.setMessage("下载进度:" + progress + " %");
		};
	};

	private void openFile(File file) {
		Log.e("HugoOpenFile", file.getName());
		Intent intent = new Intent();
		// NEW_TASK lets the installer start even though the process exits right after.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

}
