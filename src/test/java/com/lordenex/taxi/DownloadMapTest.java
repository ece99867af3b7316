/*
 * Drives the offline-map screen through a full download and unpack, refusals for a missing or
 * too-full card, pause and resume, a failed start, a card removed mid-download, and hiding the
 * download to the background. Each test opens the screen the way tab 5 does through openFromTab5
 * and reads its single status line through text. The gate semaphore is handed to the test server
 * before each test, so a test decides how much of the package flows by releasing permits. After
 * each test a large release unblocks any transfer still waiting.
 */
package com.lordenex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The offline map (tab 5 → DownLoadMap): download with progress and unzip into BaiduMapSdk, pause and resume,
 * hide to the background. The server's map gate plays a slow line: a kilobyte goes out per permit.
 */
public class DownloadMapTest extends AppTest {
	/**
	 * Root of the shadow external storage: the free-space stats, the partial zip and the unpacked
	 * BaiduMapSdk folder are all keyed on it.
	 */
	File SD;
	/**
	 * Starts with no permits, so the map transfer stalls from its first byte until a test releases
	 * some.
	 */
	Semaphore gate = new Semaphore(0);

	@Before
	public void sdCard() {
		SD = Environment.getExternalStorageDirectory();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(SD, 60000, 51200, 51200);	// 200 MB free
		// Gives the test server this test's gate, so releases here control when map bytes go out.
		server.mapGate = gate;
	}

	@After
	public void openGate() {
		// Lets any transfer a test left waiting run to its end, so no server thread stays blocked
		// after the test.
		gate.release(1000);
	}

	/** Tab 5's "offline map" row opens DownLoadMap with the intent it sends. */
	static DownLoadMap openFromTab5(EActivity tab5) {
		press(tab5, "离线地图");
		return start(DownLoadMap.class, nextStarted(tab5));
	}

	/**
	 * Every check on progress and outcome in this class goes through this one status view.
	 */
	static String text(DownLoadMap d) {
		return text(d, R.id.texitviewtv);
	}

	/**
	 * Reads the download notification by the fixed id the screen posts it under; it returns null
	 * once the notification is cancelled, which the stop-download test asserts.
	 */
	static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(371102);
	}

	/**
	 * Waits for the download-finished text, then moves the main looper on two seconds so the
	 * delayed unpack step starts, then waits for the unpacking text; without the idleFor the
	 * second wait would not see it.
	 */
	static void unzipAfterTwoSeconds(DownLoadMap d) {
		waitFor(() -> text(d).startsWith("下载完成"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> text(d).startsWith("解压缩数据包"));
	}

	@Test
	public void downloadUnzipsPackage() throws Exception {
		EActivity tab5 = start(EActivity.class, intent(EActivity.class));
		assertEquals("未下载", text(tab5, R.id.tvMap));
		DownLoadMap d = openFromTab5(tab5);
		assertTrue(text(d), text(d).contains("下载低分辨率离线地图") && text(d).contains("剩余空间:200M"));

		click(d, R.id.downButton);
		// The package info is already shown right after the click even though the gate holds no
		// permits, so that request does not wait on the gate.
		assertTrue(text(d).startsWith("获取到离线地图数据包"));
		// Two permits let exactly 2 KB through, and the bar counts bytes, so progress stops at
		// 2048.
		gate.release(2);
		ProgressBar bar = (ProgressBar) d.findViewById(R.id.progressBar);
		waitFor(() -> bar.getProgress() == 2048);
		// Sizes are bytes divided by 1024 with integer division: 2048 shows as 2K, and the total
		// is bar.getMax()/1024.
		assertTrue(text(d), text(d).contains("已下载(2K/" + bar.getMax() / 1024 + "K)") && text(d).contains("KB/秒")
				&& text(d).contains("预计还需"));

		gate.release(1000);
		unzipAfterTwoSeconds(d);
		assertEquals("解压缩数据包完成，请重新打开本程序即可载入离线地图", text(d));
		// The zip unpacks into BaiduMapSdk under the card root, in a folder named after the
		// package.
		File readme = new File(SD, "BaiduMapSdk/RiZhao_l_baidu/readme.txt");
		assertEquals("Offline map package RiZhao_l_baidu.zip\n", Files.readString(readme.toPath()));
		assertEquals(8192, new File(SD, "BaiduMapSdk/RiZhao_l_baidu/tiles.dat").length());
		// Success sets OFMap, and the reopened screen and a newly started tab 5 then report the
		// map as downloaded.
		assertTrue(prefs("awztaxi").getBoolean("OFMap", false));
		assertEquals("离线地图下载完成", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		d = openFromTab5(tab5);
		assertTrue(text(d).startsWith("系统检测到您已经下载过离线地图。"));
		tab5 = start(EActivity.class, intent(EActivity.class));
		assertEquals("已下载", text(tab5, R.id.tvMap));
	}

	@Test
	public void refusesWithoutRoomAndReportsFailedUnzip() throws Exception {
		EActivity tab5 = start(EActivity.class, intent(EActivity.class));
		// With the card removed the screen refuses at once, on screen and as a toast, and download
		// stays disabled.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DownLoadMap d = openFromTab5(tab5);
		assertEquals("SD卡不存在或写保护!", text(d));
		assertEquals("SD卡不存在或写保护!", ShadowToast.getTextOfLatestToast());
		assertFalse(d.findViewById(R.id.downButton).isEnabled());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 33279 blocks of 4096 bytes is 136,310,784 bytes, which divides down to 129 whole
		// megabytes, below what the screen accepts.
		ShadowStatFs.registerStats(SD, 60000, 33279, 33279);	// just under 130 MB
		d = openFromTab5(tab5);
		assertEquals("SD卡剩余空间:129M,无法下载", text(d));
		assertFalse(d.findViewById(R.id.downButton).isEnabled());

		// 33280 blocks is exactly 130 MB (136,314,880 bytes), and at this size download is
		// allowed.
		ShadowStatFs.registerStats(SD, 60000, 33280, 33280);
		assertTrue(new File(SD, "BaiduMapSdk").createNewFile());	// a file where the folder goes: nothing unpacks
		// Permits go out before the click so the transfer runs straight through to the unpack
		// step.
		gate.release(1000);
		d = openFromTab5(tab5);
		click(d, R.id.downButton);
		unzipAfterTwoSeconds(d);
		assertEquals("解压缩数据包失败，请检查SD卡是否有足够空间(剩余空间大于200M)", text(d));
		// A failed unpack leaves OFMap unset and the notification reports the download as
		// unsuccessful.
		assertFalse(prefs("awztaxi").getBoolean("OFMap", false));
		assertEquals("离线地图未成功下载", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void pauseKeepsPartsAndDownloadGoesOn() throws Exception {
		EActivity tab5 = start(EActivity.class, intent(EActivity.class));
		DownLoadMap d = openFromTab5(tab5);
		// Pause stays disabled until a download is running.
		assertFalse(d.findViewById(R.id.pauseButton).isEnabled());
		click(d, R.id.downButton);
		gate.release(2);
		waitFor(() -> ((ProgressBar) d.findViewById(R.id.progressBar)).getProgress() == 2048);
		// Pausing after 2 KB re-enables download and leaves the partial zip on the card.
		click(d, R.id.pauseButton);
		assertEquals("暂停下载，可点击“下载”按钮继续下载", text(d));
		assertTrue(d.findViewById(R.id.downButton).isEnabled());
		gate.release(1000);

		// A new screen finds the partial zip and offers to continue it.
		DownLoadMap again = openFromTab5(tab5);
		assertTrue(text(again).startsWith("系统检测到有未下载完成的离线地图，可点击“下载”按钮继续下载。"));
		click(again, R.id.downButton);
		unzipAfterTwoSeconds(again);
		assertEquals("解压缩数据包完成，请重新打开本程序即可载入离线地图", text(again));
		assertEquals(8192, new File(SD, "BaiduMapSdk/RiZhao_l_baidu/tiles.dat").length());
		// after the three parts of the first session, only what they had not fetched is asked for again
		long fetchedAgain = 0;
		for (String r : server.mapRanges.subList(3, server.mapRanges.size())) {
			String[] fromTo = r.substring("bytes=".length()).split("-");
			// Each recorded Range header "bytes=from-to" covers to-from+1 bytes, so
			// "bytes=2048-4095" adds 2048.
			fetchedAgain += Long.parseLong(fromTo[1]) - Long.parseLong(fromTo[0]) + 1;
		}
		// The resumed session must ask for fewer than 8666 bytes in all.
		assertTrue(fetchedAgain < 8666);
	}

	/** The line is down when 下载 is pressed: the screen says so, and back leaves it as when nothing downloads. */
	@Test
	public void failedStartLeavesNothingToStop() {
		DownLoadMap d = openFromTab5(start(EActivity.class, intent(EActivity.class)));
		// Stopping the server before the click makes the package-info request fail, so no transfer
		// starts.
		server.stop();
		click(d, R.id.downButton);
		assertEquals("网络不给力，没有获取到离线地图信息，请点击“下载”按钮重试...", text(d));
		// With nothing downloading, back shows no confirm dialog, goes straight to Main and
		// finishes the screen.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(dialog());
		assertEquals(Main.class.getName(), nextStarted(d).getComponent().getClassName());
		assertTrue(d.isFinishing());
	}

	/** The card is taken out while downloading: the screen and the notification say the download broke off. */
	@Test
	public void lostCardEndsDownloadAndSaysSo() {
		DownLoadMap d = openFromTab5(start(EActivity.class, intent(EActivity.class)));
		click(d, R.id.downButton);
		gate.release(2);
		waitFor(() -> ((ProgressBar) d.findViewById(R.id.progressBar)).getProgress() == 2048);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Dropping the card state and deleting the partial zip and the card directory makes the
		// transfer fail once the gate opens.
		assertTrue(new File(SD, "RiZhao_l_baidu.zip").delete() && SD.delete());
		gate.release(1000);
		// Download becoming enabled again is the sign the transfer has given up.
		waitFor(() -> d.findViewById(R.id.downButton).isEnabled());
		assertEquals("离线地图下载中断，请检查网络和SD卡后点击“下载”按钮继续下载", text(d));
		assertFalse(d.findViewById(R.id.pauseButton).isEnabled());
		assertEquals("离线地图未成功下载", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// After the break-off, back behaves as when idle: no dialog, straight to Main.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(dialog());
		assertEquals(Main.class.getName(), nextStarted(d).getComponent().getClassName());
	}

	/** Both versions of the screen open as ordinary app windows: from Android 4.0 a window's type can't change once added. */
	@Test
	public void screensKeepTheirWindowType() {
		DownLoadMap d = openFromTab5(start(EActivity.class, intent(EActivity.class)));
		assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, d.getWindow().getAttributes().type);
		DownLoadMapHandleErr h = start(DownLoadMapHandleErr.class, intent(DownLoadMapHandleErr.class));
		assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, h.getWindow().getAttributes().type);
	}

	/** DownLoadMapHandleErr, the screen's other version: a key other than back, as volume, leaves it be. */
	@Test
	public void handleErrStaysOnOtherKeys() {
		DownLoadMapHandleErr h = start(DownLoadMapHandleErr.class, intent(DownLoadMapHandleErr.class));
		// A volume-up key-down starts no activity and leaves the screen running.
		h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNull(nextStarted(h));
		assertFalse(h.isFinishing());
	}

	@Test
	public void hideToBackgroundAndBackWhileDownloading() {
		DownLoadMap d = openFromTab5(start(EActivity.class, intent(EActivity.class)));
		click(d, R.id.downButton);
		// Hiding posts the in-progress notification, whose tap reopens DownLoadMap, and sends the
		// user to Main.
		press(d, "后台下载");
		Notification n = notification();
		assertEquals("离线地图正在下载", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(DownLoadMap.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Main.class.getName(), nextStarted(d).getComponent().getClassName());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back during a running download asks for confirmation instead of leaving.
		d.dispatchKeyEvent(back);
		assertEquals("下载确认", title());
		// The negative button sends a HOME intent and leaves the download running.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);	// 转至后台
		assertTrue(nextStarted(d).hasCategory(Intent.CATEGORY_HOME));

		d.dispatchKeyEvent(back);
		// Confirming the stop cancels the notification, goes to Main and finishes the screen.
		ok();	// 停止下载
		assertNull(notification());
		assertEquals(Main.class.getName(), nextStarted(d).getComponent().getClassName());
		assertTrue(d.isFinishing());
	}
}
