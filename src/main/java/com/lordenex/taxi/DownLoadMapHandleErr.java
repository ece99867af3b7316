/*
 * Downloads an offline map archive to external storage, shows its progress and then extracts it
 * into a map folder. onCreate picks the high- or low-resolution archive from the screen size and
 * enables the download button only when enough storage is free. A click starts StartDownRunnable
 * on a worker thread; it builds a DownloadTask, which creates the DownloadService and runs the
 * download on a further thread. Progress and results come back as numbered messages to
 * StartDownHandler and UnZipHandler on the main thread; when the bar is full, UnzipRunnable is
 * started. The shared flags clickDown and isNoti decide whether leaving needs a confirmation and
 * whether the status-bar notification must be updated or cancelled.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import multithreaddownload.bean.DownloadListener;
import multithreaddownload.service.DownloadService;

/**
 * 离线地图下载。
 */
public class DownLoadMapHandleErr extends Activity {
	private UpdataInfo info;
	
	private EditText path;
	private Button downButton;
	private Button pauseButton;
	private Button btn_hide;
	private TextView progress;
	private ProgressBar progressBar;
	private DownloadService servcie;
	private TextView textView;
	private TextView tv;
	private TextView tvOffMap;
	private final Handler handler = new UIHandler();
	private boolean isDOWN = false;// 是否下载完成（包括解压缩是否完成）
	/**
	 * Set to true only by hideMe, which is also the only place that assigns downloadNM and
	 * downloadNotification, so every cancel or notify call checks this flag first; it is never set
	 * back to false.
	 */
	private boolean isNoti = false;
	/**
	 * True while a download is being prepared or running; ExitMe asks for confirmation only when
	 * it is set, and pause, failure and either unzip result clear it.
	 */
	private boolean clickDown = false;
	private boolean isStop = false;
	// 下载路径
	private String mapurl = "";
	private String UnZipFile = "";// 解压缩的文件名称
	public NotificationManager downloadNM;
	public Notification downloadNotification;
	// notify：notification的id
	public int downNotiID = 371102;
	public int lastdown = 0, allsize = 0;// 上次下载的文件大小、文件总大小
	/**
	 * System.nanoTime() of the previous progress update; it is set when a download starts and
	 * moved forward by LeftTime on each call.
	 */
	public long lasttime = 0;
	/**
	 * Created with the activity, so it runs on the main thread and can touch views: codes 1 and 2
	 * are the final unzip result from UnzipRunnable, while 1000 and 1001 show the entry name that
	 * Unzip stored in UnZipFile just before sending.
	 */
	Handler UnZipHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				tv.setText("解压缩数据包完成，请重新打开本程序即可载入离线地图");
				isDOWN = true;// 完成下载
				clickDown = false;
				break;
			case 2:
				tv.setText("解压缩数据包失败，请检查SD卡是否有足够空间(剩余空间大于200M)");

				isDOWN = false;
				clickDown = false;
				break;
			case 1000:
				tv.setText("解压缩文件" + UnZipFile);// 显示当前正在解压缩的文件名称
				break;
			case 1001:
				tv.setText("创建文件" + UnZipFile);// 显示当前正在解压缩的文件名称
				break;
			}
			// The notification text is replaced only for a final result and only if hideMe has
			// built the notification; a success also stores the OFMap flag that onCreate reads to
			// say the map was already downloaded.
			if (isNoti && (msg.what == 1 || msg.what == 2)) {
				CharSequence contentTitle = "爱打的";
				CharSequence contentText = "";
				Intent notificationIntent = getIntent();
				// 得到contentIntent。用该Notification去创建通知的时候需要传入。
				// 这里传入的是getActivity。如果是getService或者getBroadCast则是响应中的处理
				PendingIntent contentIntent = PendingIntent.getActivity(
						DownLoadMapHandleErr.this, 0, notificationIntent, 0);
				if (msg.what == 1) {
					contentText = "离线地图下载完成";
					// set the details of the Notification and launch
					downloadNotification.setLatestEventInfo(
							DownLoadMapHandleErr.this, contentTitle,
							contentText, contentIntent);

					// 添加标志已在本地更新完成的代码
					android.content.SharedPreferences.Editor sharedata = getSharedPreferences(
							"awztaxi", MODE_PRIVATE).edit();
					sharedata.putBoolean("OFMap", true);
					sharedata.commit();// 提交数据
				} else {
					contentText = "离线地图未成功下载";
					downloadNotification.setLatestEventInfo(
							DownLoadMapHandleErr.this, contentTitle,
							contentText, contentIntent);
				}
				// 使用Notification启动
				downloadNM.notify(downNotiID, downloadNotification);
				clickDown = false;
				btn_hide.setVisibility(View.GONE);// 隐藏后台下载按钮
			}
		};
	};

	/**
	 * Speed is the bytes since the previous update divided by the seconds between updates, in
	 * KB/s; e.g. 512000 bytes in 2e9 ns gives 250 KB/s, and 15360000 bytes left gives 15000 KB /
	 * 250 = 60, shown as seconds because only values above 60 become whole minutes.
	 */
	public String LeftTime(int lastLength, int thisLength) {
		long temptime = System.nanoTime() - lasttime;// 距上次进度的纳秒数
		// Adding the elapsed time is the same as setting lasttime to now, so the next call
		// measures only from this update.
		lasttime += temptime;
		String timeLeft = "";
		int tempsize = thisLength - lastLength;// 下载的文件大小
		double speed = tempsize / 1024.0 / (temptime / 1e9);
		int step = (int) (speed);
		// Below 1 KB/s, or when no new bytes arrived, the speed truncates to 0; returning early
		// avoids the division by zero in the remaining-time step.
		if (step == 0) {
			return "";
		}
		int lefttime = (allsize - thisLength) / 1024 / step;

		if (lefttime > 60) {
			lefttime = lefttime / 60;
			timeLeft = lefttime + "分钟";
		} else {
			timeLeft = lefttime + "秒";
		}

		// 会刷屏的Log调试
		Log.v("jcc", " temptime=" + temptime + " tempsize" + tempsize
				+ " step=" + step + " lefttime=" + lefttime);

		return "下载速度" + step + "KB/秒,预计还需" + timeLeft + "下载完毕."
				+ "您可点击右上角的“后台下载”转到后台处理";
	}

	/**
	 * @Title: getFileName
	 * @Description: 根据url获取到文件名称
	 * @param @param pathandname
	 * @param @return 设定文件
	 * @return String 返回类型
	 */
	public String getFileName(String pathandname) {
		// Returns the text after the last slash when the string has both a slash and a dot
		// anywhere, e.g. a URL ending in "/RiZhao_h_baidu.zip" gives "RiZhao_h_baidu.zip"; without
		// either character it returns null.
		int start = pathandname.lastIndexOf("/");
		int end = pathandname.lastIndexOf(".");
		if (start != -1 && end != -1) {
			return pathandname.substring(start + 1, pathandname.length());
		} else {
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示手机屏幕最上方的程序名称
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.downloadmap);

		if (isNoti) {
			downloadNM.cancel(downNotiID);
		}
		Log.i("DownLoadMap", "onCreate");

		tv = (TextView) findViewById(R.id.texitviewtv);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		downButton = (Button) findViewById(R.id.downButton);
		pauseButton = (Button) findViewById(R.id.pauseButton);
		btn_hide = (Button) findViewById(R.id.btn_hide);
		// Stays hidden until StartDownHandler case 1 shows it when a download begins.
		btn_hide.setVisibility(View.GONE);// 隐藏后台下载按钮

		downButton.setOnClickListener(new DownloadButton());
		pauseButton.setOnClickListener(new PauseButton());

		try {
			boolean OFMap = this.getSharedPreferences("awztaxi", MODE_PRIVATE)
					.getBoolean("OFMap", false);// 是否下载了离线地图
			// 获取手机屏幕之分辨率
			WindowManager windowManager = this.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			String strFBL = "手机分辨率为" + screenHeight + "*" + screenWidth;// 当前手机分辨率
			// The high-resolution archive is chosen only if both sizes reach the threshold, e.g.
			// 854x480 gets it and 480x320 gets the low one; the two sizes depend on the current
			// orientation.
			if (screenHeight >= 800 && screenWidth >= 480) {// 下载高分辨率地图信息
				mapurl = "http://203.0.113.10:8001/download/map/RiZhao_h_baidu.zip";
				strFBL = strFBL + ",下载高分辨率离线地图.";

			} else {// 下载低分辨率地图信息
				mapurl = "http://203.0.113.10:8001/download/map/RiZhao_l_baidu.zip";
				strFBL = strFBL + ",下载低分辨率离线地图.";
			}
			// The value is in whole megabytes, or -1 when storage is not mounted; each branch
			// below replaces strFBL, so the screen shows the storage status instead of the
			// resolution text.
			long SDavailable = getAvailaleSize();

			if (SDavailable == -1) {
				strFBL = "SD卡不存在或写保护!";
				downButton.setEnabled(false);
			} else if (SDavailable < 130) {
				strFBL = "SD卡剩余空间:" + SDavailable + "M,无法下载";
				downButton.setEnabled(false);
			} else {
				strFBL = "存储卡剩余空间:" + SDavailable + "M,可以下载离线地图";
				downButton.setEnabled(true);
			}

			if (OFMap) {
				strFBL = "系统检测您已经下载过离线地图。" + strFBL;
			}
			tv.setText(strFBL);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes the ongoing notification when the user comes back, e.g. by tapping it.
	 */
	protected void onResume() {
		if (isNoti) {
			downloadNM.cancel(downNotiID);
		}
		super.onResume();
	};

	/**
	 * @Title: getAvailaleSize
	 * @Description: 获取SD卡的信息
	 * @param @return 设定文件
	 * @return long 返回类型
	 */
	public long getAvailaleSize() {
		// Free space is available blocks times block size, floored to megabytes; e.g. 51200 blocks
		// of 4096 bytes is 209715200 bytes, which is 200 MB.
		long size = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory(); // 获取存储卡的目录
			StatFs sf = new StatFs(path.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			size = availCount * blockSize / 1024 / 1024;// 存储卡大小M
														// availCount*blockSize
														// 字节Byte
		} else {
			// Shows a toast here as well, so onCreate's -1 branch adds only the on-screen text.
			Toast.makeText(getApplicationContext(), "SD卡不存在或写保护!", Toast.LENGTH_LONG).show();
			size = -1;
		}
		return size;
	}

	/**
	 * 
	 * 正准备下载为后台下载按钮
	 */
	public void hide(View view) {

		hideMe();
	}

	/**
	 * Posts an ongoing notification whose tap reopens this activity, then opens the home screen so
	 * the app goes to the background; the download and unzip threads are not stopped here.
	 */
	public void hideMe() {
		String ns = Context.NOTIFICATION_SERVICE;// 使用系统的通知
		downloadNM = (NotificationManager) getSystemService(ns);
		downloadNotification = new Notification();
		int icon = R.drawable.download;// 显示图片该图片放在drawable下面
		CharSequence tickerText = "离线地图下载";// 提示
		long when = System.currentTimeMillis();
		CharSequence contentTitle = "爱打的";
		CharSequence contentText = "离线地图正在下载";
		// 初始化downloadNotification，其实就是分别设置一些item
		downloadNotification.icon = icon;
		downloadNotification.tickerText = tickerText;
		downloadNotification.when = when;
		// FLAG_ONGOING_EVENT
		// 表示把自己放在“通知”这一项的最前面,当你点击后其他位置,列表中有一个是清除所有通知的,这些有clearable的通知会被清除,ongoing event仍然保留.
		downloadNotification.flags = Notification.FLAG_ONGOING_EVENT;
		Intent notificationIntent = new Intent(this,
				DownLoadMapHandleErr.class);
		// 得到contentIntent。用该Notification去创建通知的时候需要传入。
		// 这里传入的是getActivity。如果是getService或者getBroadCast则是响应中的处理
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		// set the details of the Notification and launch
		downloadNotification.setLatestEventInfo(this, contentTitle,
				contentText, contentIntent);
		// 使用Notification启动
		downloadNM.notify(downNotiID, downloadNotification);
		// Set only after downloadNM and downloadNotification exist, because other code uses this
		// flag as the check before touching them.
		isNoti = true;
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * 
	 * 返回
	 */
	public void btn_back(View view) {
		ExitMe();
	}

	/**
	 * While a download is active the dialog offers to stop it (set the service flags, drop the
	 * notification and return to Main) or to continue in the background through hideMe; otherwise
	 * it leaves at once.
	 */
	public void ExitMe() {
		if (clickDown) {
			new AlertDialog.Builder(this)
					.setTitle("下载确认")
					.setMessage(
							"您正在下载离线地图，如果此时关闭下载界面将停止下载离线地图，是否停止下载？")
					.setPositiveButton("停止下载",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 下载服务可能尚未创建成功
									if (servcie != null) {
										servcie.isPause = true;
										servcie.isStop = true;
									}

									if (isNoti) {
										downloadNM.cancel(downNotiID);
									}
									// 转到首页
									Intent Intent_Main = new Intent(
											DownLoadMapHandleErr.this, Main.class);
									// SINGLE_TOP reuses a Main instance that is already on top
									// instead of stacking another one.
									Intent_Main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

									startActivity(Intent_Main);

									finish();
								}
							})
					.setNegativeButton("后台下载",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									hideMe();
								}
							}).show();
		} else {
			if (isNoti) {
				downloadNM.cancel(downNotiID);
			}
			Log.i("400", "KEYCODE_BACK");
			// 转到首页
			Intent Intent_Main = new Intent(DownLoadMapHandleErr.this,
					Main.class);
			Intent_Main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(Intent_Main);
			finish();

		}
	}

	/**
	 * BACK goes only to ExitMe and skips the superclass, so ExitMe decides whether the screen
	 * closes; HOME events rely on the keyguard window type set in onAttachedToWindow.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {// BACK
			ExitMe();

		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.i("540onKeyDown ", "Home键");
			ExitMe();
			flag = super.onKeyDown(keyCode, event);

		} else {
			Log.i("578onKeyDown ", "其他键");
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * 将窗口类型设为TYPE_KEYGUARD（仅4.0以前：4.0起窗口加入后不能再改类型，改则抛异常）
	 */
	@Override
	public void onAttachedToWindow() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(
					android.view.WindowManager.LayoutParams.TYPE_KEYGUARD);
		super.onAttachedToWindow();
	}

	/**
	 * Uses the same 800x480 threshold as onCreate but only shows which archive suits this screen;
	 * it changes no state.
	 */
	public void testfbl(View v) {
		// 获取手机屏幕之分辨率
		WindowManager windowManager = this.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		String strFBL = "手机分辨率为" + screenHeight + "*" + screenWidth;// 当前手机分辨率
		if (screenHeight >= 800 && screenWidth >= 480) {// 下载高分辨率地图信息
			strFBL = strFBL + "，请下载高分辨率离线地图。";

		} else {// 下载低分辨率地图信息

			strFBL = strFBL + "，请下载低分辨率离线地图。";
		}
		new AlertDialog.Builder(this).setTitle("提示").setMessage(strFBL)
				.setNeutralButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
	}

	// 点击下载 label
	private final class DownloadButton implements View.OnClickListener {
		/**
		 * The delay runs on a Handler made on the main thread; the runnable then moves the
		 * download preparation to a new thread so the main thread is not blocked.
		 */
		public void onClick(View v) {

			// 开始下载
			Handler dd = new Handler();
			dd.postDelayed(new Runnable() {
				public void run() {
					Thread t = new Thread(new StartDownRunnable());
					t.start();
				}
			}, 800);
		}
	}

	// 开始下载label
	public class StartDownRunnable implements Runnable {

		/**
		 * Message 1 goes out first, so the prompt and the background button appear before the
		 * DownloadTask constructor runs.
		 */
		public void run() {
			Message m = new Message();
			m.what = 1;

			StartDownHandler.sendMessage(m);

			try {
				lasttime = System.nanoTime();
				clickDown = true;
				// The constructor throws if the service cannot be created, and the catch block
				// then turns the buttons back and sends message 3.
				DownloadTask task = new DownloadTask(mapurl);
				// On a first attempt servcie stays null when storage was not mounted, in which
				// case the constructor has already sent message 5.
				if (servcie == null) {// SD卡不存在或写保护，已提示
					clickDown = false;
					return;
				}
				// Clears the pause flag before the download thread starts.
				servcie.isPause = false;
				// 已发送的Message不能再次发送
				m = new Message();
				m.what = 2;
				StartDownHandler.sendMessage(m);
				new Thread(task).start();

			} catch (Exception e) {
				clickDown = false;
				m = new Message();
				m.what = 3;
				StartDownHandler.sendMessage(m);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 提示信息操作句柄
	 */
	Handler StartDownHandler = new Handler() {
		// Codes: 1 start prompt, 2 and 3 button state after start or failure, 4 archive size, 5
		// storage missing, 6 progress from the download listener.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(
						getApplicationContext(),
						"正准备下载离线地图数据包，请稍候...可在后台下载。",
						Toast.LENGTH_LONG).show();
				tv.setText("正准备下载离线地图数据包，请稍候...");

				btn_hide.setVisibility(View.VISIBLE);// 显示后台下载按钮

				break;
			case 2:
				downButton.setEnabled(false);
				pauseButton.setEnabled(true);
				break;
			case 3:
				downButton.setEnabled(true);
				pauseButton.setEnabled(false);
				Toast.makeText(
						getApplicationContext(),
						"无法下载离线地图数据包，请确保网络连接正常并稍候再试。",
						Toast.LENGTH_LONG).show();
				tv.setText("无法下载离线地图数据包，请确保网络连接正常并稍候再试。");
				break;
			case 4:
				tv.setText("获取到离线地图数据包" + servcie.fileSize + "字节");
				break;
			case 5:
				tv.setText("SD卡不存在或写保护!无法下载离线地图数据包。");
				Toast.makeText(getApplicationContext(), "SD卡不存在或写保护!",
						Toast.LENGTH_LONG).show();
				break;
			case 6:
				int length = msg.getData().getInt("size");
				progressBar.setProgress(length);

				// LeftTime reads allsize as the total when estimating the time left.
				allsize = progressBar.getMax();// 总数据量
				// E.g. 5242880 of 20971520 bytes gives 25% and "5120K/20480K".
				int result = (int) (((float) length / (float) progressBar
						.getMax()) * 100);
				String disMessage = result + "%已下载(" + (length / 1024) + "K/"
						+ (progressBar.getMax() / 1024) + "K) "
						+ LeftTime(lastdown, length);// 预计时间
				tv.setText(disMessage);
				Log.i("70downloaded_size:" + length,
						"getMax():" + progressBar.getMax() + "--getProgress()"
								+ progressBar.getProgress());
				// Extraction starts only when the reported size equals the maximum exactly, so the
				// last progress callback must report the full file size.
				if (progressBar.getMax() == progressBar.getProgress()) {
					tv.setText("下载完成，正在解压缩数据包...");
					downButton.setEnabled(true);
					pauseButton.setEnabled(false);
					Log.i("75:" + getFileName(mapurl),
							"Unzip:"
									+ Environment.getExternalStorageDirectory()
											.getPath() + "/BaiduMapSdk/");

					// 延迟2秒开始解压缩
					Handler dd = new Handler();
					dd.postDelayed(new Runnable() {
						public void run() {
							Thread t = new Thread(new UnzipRunnable());
							t.start();
						}
					}, 2000);
				}
				// Stored after LeftTime has used the old value, so the next update measures from
				// this size.
				lastdown = length;
				break;
			}
		}
	};

	/**
	 * 开始解压缩线程
	 */
	public class UnzipRunnable implements Runnable {
		/**
		 * Reads the archive from the storage root under the name taken from the URL and extracts
		 * it into the map folder there; the result goes to UnZipHandler as 1 or 2.
		 */
		public void run() {
			if (Unzip(
					Environment.getExternalStorageDirectory().getPath() + "/"
							+ getFileName(mapurl),
					Environment.getExternalStorageDirectory().getPath()
							+ "/BaiduMapSdk/")) {
				isDOWN = true;// 完成下载
				Message m = new Message();
				m.what = 1;
				UnZipHandler.sendMessage(m);
			} else {
				isDOWN = false;
				Message m = new Message();
				m.what = 2;
				UnZipHandler.sendMessage(m);
			}
		}
	}

	// 点击下载label
	public void downMap(View view) {

	}

	// 点击暂停 label
	public class PauseButton implements View.OnClickListener {
		/**
		 * Also called through performClick when a download fails, so failure leaves the same
		 * button state as a pause.
		 */
		public void onClick(View v) {
			servcie.isPause = true;
			btn_hide.setVisibility(View.GONE);// 隐藏后台下载按钮
			clickDown = false;
			v.setEnabled(false);
			downButton.setEnabled(true);
			tv.setText("暂停下载，可点击“下载”按钮继续下载");
		}

	}

	private final class DownloadTask implements Runnable {

		/**
		 * Runs on the StartDownRunnable thread; it creates the service with the storage root as
		 * destination and sizes the progress bar to the file size it reports.
		 */
		public DownloadTask(String path) throws Exception {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File destination = Environment.getExternalStorageDirectory(); // 获取存储卡的目录

				servcie = new DownloadService(path, destination, 3,
						getApplicationContext());
				clickDown = true;
				progressBar.setMax(servcie.fileSize);

				Message m = new Message();
				m.what = 4;
				StartDownHandler.sendMessage(m);
			} else {
				Message m = new Message();
				m.what = 5;
				StartDownHandler.sendMessage(m);
			}
		}

		/**
		 * Each listener call sends the downloaded total as "size" in message 6; on failure the UI
		 * work is sent to the main thread, and the notification reuses the content intent it
		 * already has.
		 */
		public void run() {
			try {
				servcie.download(new DownloadListener() {

					public void onDownload(int downloaded_size) {
						Message message = new Message();
						message.what = 6;
						Bundle data = message.getData();
						data.putInt("size", downloaded_size);
						StartDownHandler.sendMessage(message);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {// 下载中断：同暂停，已下载的部分留待继续
						pauseButton.performClick();
						tv.setText("离线地图下载中断，请检查网络和SD卡后点击“下载”按钮继续下载");
						if (isNoti) {
							downloadNotification.setLatestEventInfo(DownLoadMapHandleErr.this, "爱打的",
									"离线地图未成功下载", downloadNotification.contentIntent);
							downloadNM.notify(downNotiID, downloadNotification);
						}
					}
				});
			}
		}
	}

	// 响应地图UI线程
	private final class UIHandler extends Handler {
		/**
		 * Repeats the progress logic of StartDownHandler case 6 under code 1, so a change to one
		 * needs the same change in the other.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int length = msg.getData().getInt("size");
				progressBar.setProgress(length);
				allsize = progressBar.getMax();// 总数据量
				int result = (int) (((float) length / (float) progressBar
						.getMax()) * 100);
				String disMessage = result + "%已下载(" + (length / 1024) + "K/"
						+ (progressBar.getMax() / 1024) + "K) "
						+ LeftTime(lastdown, length);// 预计时间
				tv.setText(disMessage);
				Log.i("70downloaded_size:" + length,
						"getMax():" + progressBar.getMax() + "--getProgress()"
								+ progressBar.getProgress());
				if (progressBar.getMax() == progressBar.getProgress()) {
					tv.setText("下载完成，正在解压缩数据包...");
					downButton.setEnabled(true);
					pauseButton.setEnabled(false);
					Log.i("75:" + getFileName(mapurl),
							"Unzip:"
									+ Environment.getExternalStorageDirectory()
											.getPath() + "/BaiduMapSdk/");

					// 延迟2秒开始解压缩
					Handler dd = new Handler();
					dd.postDelayed(new Runnable() {
						public void run() {
							Thread t = new Thread(new UnzipRunnable());
							t.start();
						}
					}, 2000);
				}
				lastdown = length;
				break;
			}
		}
	}

	/**
	 * @Title: Unzip
	 * @Description: 解压缩
	 * @param @param zipFile
	 * @param @param targetDir
	 * @param @return 设定文件
	 * @return boolean 返回类型
	 */
	private boolean Unzip(String zipFile, String targetDir) {
		// Entries are read one after another; any failure closes the streams and returns false,
		// and an archive with no entries returns true without writing anything.
		int BUFFER = 8192;// 8K
		String strEntry; // 保存每个zip的条目名称
		boolean isDir = false;// 是否为目录
		try {
			BufferedOutputStream dest = null; // 缓冲输出流
			FileInputStream fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry; // 每个zip条目的实例

			while ((entry = zis.getNextEntry()) != null) {
				Log.i("Unzip： ", "=" + entry);
				isDir = false;
				try {
					// UnZipFile is written on this thread and read later by UnZipHandler, so the
					// text shown can already belong to a later entry.
					UnZipFile = entry.toString();
					Message m = new Message();
					m.what = 1000;
					UnZipHandler.sendMessage(m);

					int count;
					byte data[] = new byte[BUFFER];
					strEntry = entry.getName();
					File entryFile = new File(targetDir + strEntry);
					// 条目不得写到目标目录之外
					if (!entryFile.getCanonicalPath().startsWith(
							new File(targetDir).getCanonicalPath() + File.separator)) {
						zis.close();
						return false;
					}
					Log.i("298 entryFile： ", targetDir + strEntry);
					File entryDir = new File(entryFile.getParent());
					Log.i("300 entryDir： ", entryFile.getParent());
					if (!entryDir.exists()) {
						entryDir.mkdirs();
					}
					// Names ending in a slash or backslash are treated as directories; an empty
					// entry name makes substring throw, which the catch turns into false.
					if ("/".equals(strEntry.substring(
							strEntry.length() - 1, strEntry.length()))
							|| "\\".equals(strEntry.substring(
									strEntry.length() - 1, strEntry.length()))) {
						File files = new File(targetDir + strEntry);
						files.mkdir();
						isDir = true;
					}
					if (!isDir) {
						m = new Message();
						m.what = 1001;
						UnZipHandler.sendMessage(m);
						UnZipFile = strEntry;// 记录解压缩的文件名称
						FileOutputStream fos = new FileOutputStream(entryFile);
						dest = new BufferedOutputStream(fos, BUFFER);
						// read returns -1 at the end of the current entry, not of the archive, so
						// each file gets only its own bytes.
						while ((count = zis.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
						dest.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					zis.close();
					if (dest != null) {
						dest.close();
					}
					return false;
				}
			}
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
