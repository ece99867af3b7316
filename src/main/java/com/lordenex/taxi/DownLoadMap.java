/*
 * Downloads an offline map zip matched to the screen size, shows its progress with pause and
 * resume, then unpacks it under BaiduMapSdk on external storage. onCreate picks the URL and checks
 * free space and any partial progress. The download button builds a DownloadTask and runs it on a
 * new thread. Progress callbacks travel as messages to UIHandler, which shows percent and speed
 * and, once progress equals the maximum, starts UnzipRunnable 2 seconds later. Unzip reports
 * through UnZipHandler, and the shared flags clickDown, pauseDown and isNoti decide what hideMe,
 * ExitMe and the handlers do.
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
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.view.View.OnClickListener;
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

import multithreaddownload.bean.DBHelper;
import multithreaddownload.bean.DownloadListener;
import multithreaddownload.service.DownloadService;


/**
 * Screen that owns one DownloadService and one ongoing notification, both kept in fields shared by
 * the UI thread, the download thread and the unzip thread.
 */
public class DownLoadMap extends Activity {

	private TextView textView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.downloadmap);
		if (isNoti) downloadNM.cancel(downNotiID);

		Log.i("DownLoadMap", "onCreate");
		tv = (TextView) this.findViewById(R.id.texitviewtv);
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		downButton = (Button) this.findViewById(R.id.downButton);
		pauseButton = (Button) this.findViewById(R.id.pauseButton);
		btn_hide = (Button) this.findViewById(R.id.btn_hide);
		btn_hide.setVisibility(View.GONE);
		downButton.setOnClickListener(new DownloadButton());

		pauseButton.setOnClickListener(new PauseButton());
		try {
			SharedPreferences share = this.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
			// OFMap is written true by UnZipHandler after a successful unzip, so it only changes
			// the wording shown here.
			boolean OFMap = share.getBoolean("OFMap", false);

			WindowManager wm = this.getWindowManager();
			Display display = wm.getDefaultDisplay();
			int Width = display.getWidth();
			int Height = display.getHeight();
			String str = "手机分辨率为" + Height + "*" + Width;
			// Height and width follow the current orientation, so 800x480 in portrait picks the
			// high version, while the same phone in landscape reports 480x800 and gets the low
			// one.
			if (Height >= 800 && Width >= 480) { //高分辨率手机，下载高分辨率离线地图
				mapurl = "http://203.0.113.10:8001/download/map/RiZhao_h_baidu.zip";
				str += ",下载高分辨率离线地图.";
			} else { //低分辨率手机，下载低分辨率离线地图
				mapurl = "http://203.0.113.10:8001/download/map/RiZhao_l_baidu.zip";
				str += ",下载低分辨率离线地图.";
			}

			// A result of -1 means no mounted storage; otherwise it is whole megabytes, and
			// anything under 130 disables downloading.
			long SDavailable = getAvailaleSize();
			if (SDavailable == -1) {
				str = "SD卡不存在或写保护!";
				downButton.setEnabled(false);
			} else if (SDavailable < 130) {
				str = "SD卡剩余空间:" + SDavailable + "M,无法下载";
				downButton.setEnabled(false);
			}
			else {
				str += "存储卡剩余空间:" + SDavailable + "M,可以下载离线地图";
				downButton.setEnabled(true);
				// A positive sum means rows for this URL remain from an earlier run, so pressing
				// Download continues it.
				int iDownlength = getDownloadedLength(mapurl);
				if (iDownlength > 0)
					str = "系统检测到有未下载完成的离线地图，可点击“下载”按钮继续下载。" + str;
				else if (OFMap)
					str = "系统检测到您已经下载过离线地图。" + str;
			}

			tv.setText(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    }

	/**
	 * Adds downLength from every row saved for this path and returns 0 when none exist; the column
	 * index 1 is downLength in the SELECT.
	 */
	private int getDownloadedLength(String path) {
		int iLength = 0;
		dbHelper = new DBHelper(getBaseContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT threadId,downLength FROM fileDownloading WHERE downPath=?";
		Cursor cursor = db.rawQuery(sql, new String[] { path });
		while (cursor.moveToNext()) {
			iLength += cursor.getInt(1);
		}
		cursor.close();

		db.close();
		return iLength;
	}

	@Override
	protected void onResume() {
		// The notification is removed only when no download is running, so an active download
		// keeps its ongoing notification.
		if (isNoti && !clickDown) downloadNM.cancel(downNotiID);
		super.onResume();
	}

	/**
	 * Free bytes are available blocks times block size, integer-divided twice by 1024; for example
	 * 50,000 blocks of 4096 bytes give 204,800,000 bytes, which is 195 MB.
	 */
	public long getAvailaleSize() {
		long availableSize = 0;
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED); //判断sd卡是否存在
		if (sdCardExist) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long totalBlocks = stat.getBlockCount();
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			availableSize = availableBlocks * blockSize / 1024L / 1024L; //1024L同1024 ，强制转换为long型
		} else {
			// The toast appears on every call without a mounted card, including the one from
			// onCreate.
			Toast.makeText(getApplicationContext(), "SD卡不存在或写保护!", Toast.LENGTH_LONG).show();
			availableSize = -1;
		}

		return availableSize;
	}

	public void hide(View v) {
		hideMe();

		Intent intent = new Intent(this, Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public void hideMe() {
		// A paused download is resumed by clicking Download before the notification goes up;
		// DownloadButton sets clickDown first, so its own call to hideMe does not click again.
		if (pauseDown && !clickDown) downButton.performClick();

		String service = Context.NOTIFICATION_SERVICE;
		downloadNM = (NotificationManager) getSystemService(service);
		downloadNotification = new Notification();
		int icon = R.drawable.download;
		CharSequence tickerText = "离线地图下载";
		long when = System.currentTimeMillis();
		downloadNotification.icon = icon;
		downloadNotification.tickerText = tickerText;
		downloadNotification.when = when;
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away while the map
		// downloads.
		downloadNotification.flags = Notification.FLAG_ONGOING_EVENT;

		Intent intent = new Intent(this, DownLoadMap.class);
		// Tapping the notification reopens this activity.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		downloadNotification.setLatestEventInfo(this, "爱打的", "离线地图正在下载", pi);
		downloadNM.notify(downNotiID, downloadNotification);
		// Later code checks isNoti before touching downloadNM, which stays null until this method
		// has run.
		isNoti = true;
	}

	public void btn_back(View v) {
		ExitMe();
	}

	public void ExitMe() {
		// While a download runs, the user must choose between stopping it and sending the app to
		// the home screen; the second choice leaves this activity alive.
		if (clickDown) {
			new AlertDialog.Builder(this).setTitle("下载确认").setMessage(
					"您正在下载离线地图，如果此时关闭下载界面将停止下载离线地图，是否停止下载？\n点击“转至后台”按钮可让“爱打的”系统在后台运行。如果需要使用“爱打的”系统的其他功能，请按手机的返回键返回下载离线地图界面并点击“后台下载”按钮")
					.setPositiveButton("停止下载", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// Setting both service flags ends the download before the activity
							// finishes.
							servcie.isPause = true;
							servcie.isStop = true;

							if (isNoti) downloadNM.cancel(downNotiID);

							Intent intent = new Intent(DownLoadMap.this, Main.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);

							DownLoadMap.this.finish();
						}

					}).setNegativeButton("转至后台", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							hideMe();

							Intent intent2 = new Intent(Intent.ACTION_MAIN);
							intent2.addCategory(Intent.CATEGORY_HOME);
							intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent2);

						}
					}).show();
		} else {
			if (isNoti) downloadNM.cancel(downNotiID);
			Log.i("497", "ExitMe");
			Intent intent = new Intent(this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

			DownLoadMap.this.finish();
		}
	}

	public boolean onKeyDownBK(int keyCode, KeyEvent event) {
		// 是否触发按键为back键
		if (keyCode == KeyEvent.KEYCODE_BACK) ExitMe();

		return false;
	}

	@Override
	//虚拟键点击
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only calls ExitMe and never reaches super, so the default Back action is not run
		// here; Home also passes the key to super.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 是否触发按键为back键
			ExitMe();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// 是否触发按键为Home键
			Log.i("519onKeyDown ", "Home键");
			ExitMe();
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	//屏蔽HOME按键（仅4.0以前：4.0起窗口加入后不能再改类型，改则抛异常）
	@Override
	public void onAttachedToWindow() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		super.onAttachedToWindow();
	}

	/**
	 * Uses the same 800x480 test as onCreate, but only reports which version suits the phone.
	 */
	public void testfbl(View v) {
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int Width = display.getWidth();
		int Height = display.getHeight();
		String str = "手机分辨率为" + Height + "*" + Width;
		if (Height >= 800 && Width >= 480)
			str += "，请下载高分辨率离线地图。";
		else
			str += "，请下载低分辨率离线地图。";

		new AlertDialog.Builder(this).setTitle("提示").setMessage(str).setNeutralButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						dialog.dismiss();

					}

				}).create().show();

	}

	public void downMap(View v) {
	}

	/**
	 * Starts or resumes the download; flags change before the task is built so that hideMe and the
	 * pause logic see a running download.
	 */
	private final class DownloadButton implements OnClickListener {
		@Override
		public void onClick(View v) {
			tv.setText("正准备下载离线地图数据包，请稍候...");
			btn_hide.setVisibility(View.VISIBLE);

			try {
				lasttime = System.nanoTime();
				clickDown = true;
				pauseDown = false;

				DownloadTask task = new DownloadTask(mapurl);
				// servcie stays null only when no earlier task was built and storage was not
				// mounted, so the click is reverted.
				if (servcie == null) {// SD卡不存在或写保护，已提示
					clickDown = false;
					tv.setText("SD卡不存在或写保护!");
					return;
				}
				servcie.isPause = false;

				v.setEnabled(false);
				pauseButton.setEnabled(true);

				hideMe();
				//启动下载线程
				new Thread(task).start();

			} catch (Exception e) {
				clickDown = false;
				tv.setText("网络不给力，没有获取到离线地图信息，请点击“下载”按钮重试...");
				e.printStackTrace();
			}
		}
	}

	private final class DownloadTask implements Runnable {
		/**
		 * Runs on the UI thread from the click, so the service is created and the progress bar's
		 * maximum set to fileSize bytes before any progress message arrives.
		 */
		public DownloadTask(String target) throws Exception {
			//获取SDCard的路径
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED); //判断sd卡是否存在  
			if (sdCardExist) {
				File destination = Environment.getExternalStorageDirectory();

				servcie = new DownloadService(target, destination, 3, getApplicationContext());

				clickDown = true;
				progressBar.setMax(servcie.fileSize);
				tv.setText("获取到离线地图数据包" + servcie.fileSize + "字节");
			} else {
				Toast.makeText(getApplicationContext(), "SD卡不存在或写保护!", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		//执行下载线程
		public void run() {
			try {
				// The listener is called on the download thread; each cumulative byte count goes
				// in a what=1 message because views may only be changed on the UI thread.
				servcie.download(new DownloadListener() {
					//监听下载进度
					@Override
					public void onDownload(int downloaded_size) {
						Message message = new Message();
						message.what = 1;
						message.getData().putInt("size", downloaded_size);
						handler.sendMessage(message);
					}

				});
			} catch (Exception e) {
				e.printStackTrace();
				// A failed download is turned into a pause on the UI thread, and the notification
				// text changes if one is shown.
				runOnUiThread(new Runnable() {
					public void run() {// 下载中断：同暂停，已下载的部分留待继续
						pauseButton.performClick();
						tv.setText("离线地图下载中断，请检查网络和SD卡后点击“下载”按钮继续下载");
						if (isNoti) {
							downloadNotification.setLatestEventInfo(DownLoadMap.this, "爱打的", "离线地图未成功下载",
									downloadNotification.contentIntent);
							downloadNM.notify(downNotiID, downloadNotification);
						}
					}
				});
			}
		}
	}

	//更新UI的Handler
	private final class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// For example, 3,145,728 of 10,485,760 bytes gives 0.3, shown as 30% with
			// 3072K/10240K.
			switch (msg.what) {
			case 1:
				int downloaded_size = msg.getData().getInt("size");
				progressBar.setProgress(downloaded_size);
				// allsize copies the maximum so that LeftTime can compute the bytes still to come.
				allsize = progressBar.getMax();
				float result = (float) downloaded_size / progressBar.getMax();

				int percent = (int) (result * 100);
				tv.setText(percent + "%" + "已下载(" + (downloaded_size / 1024) + "K/"
						+ (progressBar.getMax() / 1024) + "K) "
						+ LeftTime(lastdown, downloaded_size));

				Log.i("70" + "downloaded_size:" + downloaded_size,
						"getMax():" + progressBar.getMax() + "--" + "getProgress()"
								+ progressBar.getProgress());
				// Completion means progress equals the maximum exactly; unzipping then starts on
				// its own thread 2000 ms later through a Handler on the UI thread.
				if (progressBar.getMax() == progressBar.getProgress()) {
					tv.setText("下载完成，正在解压缩数据包...");
					downButton.setEnabled(true);
					pauseButton.setEnabled(false);

					Log.i("75" + ":" + getFileName(mapurl), "Unzip:"
							+ Environment.getExternalStorageDirectory().getPath()
							+ "/BaiduMapSdk/");

					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							Thread t = new Thread(new UnzipRunnable());
							t.start();
						}
					}, 2000);

				}
				// Saved after LeftTime so the next message measures only the bytes since this one.
				lastdown = downloaded_size;
				break;
			}
		}
	}

	// 下载剩余时间
	public String LeftTime(int lastLength, int thisLength) {
		long temptime = System.nanoTime() - lasttime; //距上次进度的纳秒数
		lasttime += temptime;
		int tempsize = thisLength - lastLength;
		double speed = ((double) tempsize / 1024) / (temptime / 1e9);
		int step = (int) speed;//KB/second
		String strLeft = "";
		int lefttime = 0;
		if (step == 0)
			return "";
		else
			lefttime = (this.allsize - thisLength) / 1024 / step;

		if (lefttime > 60) {
			lefttime = lefttime / 60;
			strLeft = lefttime + "分钟";
		} else {
			strLeft = lefttime + "秒";
		}
		Log.v("jcc", " temptime=" + temptime + " tempsize" + tempsize + " step=" + step
				+ " lefttime=" + lefttime);
		return "下载速度" + step + "KB/秒" + " ," + "预计还需" + strLeft + "下载完毕" + "." + "下载或安装过程中不要关闭本程序.";

	}

	//分割地址获取文件名
	public String getFileName(String pathandname) {

		// Returns the text after the last slash, for example RiZhao_h_baidu.zip, but only when
		// both a slash and a dot occur; otherwise it returns null.
		int start = pathandname.lastIndexOf("/");
		int end = pathandname.lastIndexOf(".");
		if (start != -1 && end != -1) {
			return pathandname.substring(start + 1, pathandname.length());

		} else {
			return null;
		}
	}

	//暂停按钮被按下
	public class PauseButton implements OnClickListener {
		@Override
		public void onClick(View v) {
			servcie.isPause = true;
			btn_hide.setVisibility(View.GONE);
			clickDown = false;
			pauseDown = true;
			v.setEnabled(false);
			downButton.setEnabled(true);

			tv.setText("暂停下载，可点击“下载”按钮继续下载");
		}
	}

	public class UnzipRunnable implements Runnable {
		@Override
		public void run() {
			// The zip is expected at the storage root under its URL file name; the result goes to
			// UnZipHandler as 1 for success and 2 for failure.
			if (Unzip(Environment.getExternalStorageDirectory().getPath() + "/"
					+ getFileName(mapurl), Environment.getExternalStorageDirectory().getPath()
					+ "/BaiduMapSdk/")) {
				isDOWN = true;
				Message msg = new Message();
				msg.what = 1;
				UnZipHandler.sendMessage(msg);
			} else {
				isDOWN = false;
				Message msg = new Message();
				msg.what = 2;
				UnZipHandler.sendMessage(msg);
			}
		}
	}

	private boolean Unzip(String zipFile, String targetDir) {
		int BUFFER = 8192; //这里缓冲区我们使用8KB，  
		String outEntry;

		try {
			BufferedOutputStream dest = null; //缓冲输出流  
			// The trailing separator keeps a sibling such as BaiduMapSdkX from passing the prefix
			// test below.
			String targetBase = new File(targetDir).getCanonicalPath() + File.separator;
			FileInputStream fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry; //每个zip条目的实例  

			while ((entry = zis.getNextEntry()) != null) {
				try {
					Log.i("Unzip： ", "=" + entry);
					// UnZipFile is read later on the UI thread, so the text shown may already name
					// a later entry.
					UnZipFile = entry.toString();

					Message msg = new Message();
					msg.what = 1000;
					UnZipHandler.sendMessage(msg);

					int count;
					outEntry = entry.getName();

					byte data[] = new byte[BUFFER];
					//写入文件             
					File entryFile = new File(targetDir + outEntry);
					Log.i("597 entryFile： ", targetDir + outEntry);
					// Entry names that resolve outside the target, for example ../x, are skipped
					// and not written.
					if (!entryFile.getCanonicalPath().startsWith(targetBase)) {
						Log.i("Unzip： ", "skip entry outside target directory: " + outEntry);
						continue;
					}
					File entryDir = new File(entryFile.getParent());
					Log.i("599 entryDir： ", entryFile.getParent());

					if (!entryDir.exists()) {
						entryDir.mkdirs();
					}

					boolean bDir = false;
					// A name ending in a slash or backslash is a directory and only gets created;
					// an empty name throws here and ends the unzip with false.
					if ("/".equals(outEntry.substring(outEntry.length() - 1, outEntry.length()))
							|| "\\".equals(outEntry.substring(outEntry.length() - 1,
									outEntry.length()))) {
						File files = new File(targetDir + outEntry);
						files.mkdir();
						bDir = true;
					}

					if (!bDir) {
						Message msg2 = new Message();
						msg2.what = 1001;
						UnZipHandler.sendMessage(msg2);
						UnZipFile = outEntry;
						FileOutputStream fos = new FileOutputStream(entryFile);
						dest = new BufferedOutputStream(fos, BUFFER);
						// Reads until the current entry ends, since ZipInputStream returns -1 at
						// each entry's boundary.
						while ((count = zis.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
						dest.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// One failed entry stops the whole unzip; the streams are closed and false is
					// returned.
					zis.close();
					if (dest != null) dest.close();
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

	Handler UnZipHandler = new Handler() {
		@Override
		//Handler接收到消息后就会执行此方法  
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes 1 and 2 are final results, while 1000 and 1001 only show the entry being
			// processed.
			switch (msg.what) {
			case (1):
				tv.setText("解压缩数据包完成，请重新打开本程序即可载入离线地图");
				isDOWN = true;
				clickDown = false;
				break;
			case (2):
				tv.setText("解压缩数据包失败，请检查SD卡是否有足够空间(剩余空间大于200M)");
				isDOWN = false;
				clickDown = false;
				break;
			case (1000):
				tv.setText("解压缩文件" + UnZipFile);
				break;
			case (1001):
				tv.setText("创建文件" + UnZipFile);
				break;
			}

			// The notification text and the OFMap flag change only when a notification was posted,
			// which DownloadButton ensures through hideMe.
			if (isNoti && (msg.what == 1 || msg.what == 2)) {
				Intent intent = getIntent();
				PendingIntent contentIntent = PendingIntent.getActivity(DownLoadMap.this, 0,
						intent, 0);

				if (msg.what == 1) {
					downloadNotification.setLatestEventInfo(DownLoadMap.this, "爱打的",
							"离线地图下载完成", contentIntent);

					SharedPreferences share = getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
					Editor sharedata = share.edit();
					sharedata.putBoolean("OFMap", true);
					sharedata.commit();
				} else {
					downloadNotification.setLatestEventInfo(DownLoadMap.this, "爱打的", "离线地图未成功下载",
							contentIntent);
				}
				downloadNM.notify(downNotiID, downloadNotification);

				clickDown = false;
				btn_hide.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Null until the first DownloadTask is built with storage mounted; the UI thread sets its
	 * isPause and isStop while the download thread uses it.
	 */
	private DownloadService servcie;

	private ProgressBar progressBar;
	private Button downButton;
	private Button pauseButton;

	private UpdataInfo info;
	private TextView tv;
	private EditText path;
	private TextView progress;

	/**
	 * Created with the activity on the UI thread, so its messages are handled on the main looper.
	 */
	private final Handler handler = new UIHandler();
	private boolean isDOWN = false;
	private boolean isNoti = false;
	/**
	 * True from the Download click until a pause, failure or final unzip result; it controls
	 * whether leaving asks for confirmation.
	 */
	private boolean clickDown = false;
	/**
	 * True only after a pause, telling hideMe to resume before going to the background.
	 */
	private boolean pauseDown = false;
	private boolean isStop = false;

	private DBHelper dbHelper;
	private String mapurl = "";
	private String UnZipFile = "";

	public NotificationManager downloadNM;
	public android.app.Notification downloadNotification;
	private Button btn_hide;
	/**
	 * One fixed ID, so each notify replaces the same notification and cancel removes it.
	 */
	public int downNotiID = 371102;
	public int lastdown = 0;
	public int allsize = 0;
	private TextView tvOffMap;
	/**
	 * Time in System.nanoTime units, set when Download is clicked and moved forward by every
	 * LeftTime call.
	 */
	public long lasttime = 0;
}
