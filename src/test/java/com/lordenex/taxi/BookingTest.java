/*
 * Robolectric tests of booking ahead and of the driver chat. They walk the booking screens with
 * simulated map taps and wheel drags, let ChatPostTag post the group to the local TaxiServer, and
 * play push broadcasts through the app's receiver to imitate driver replies. Each test starts
 * logged in as USER. Results are checked in the server's groups and messages, the awzdd order
 * prefs, the awzhistory ride slots, the awztaxi NewTag and the stored push tags.
 */
package com.lordenex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import taxiserver.TaxiServer;

/**
 * Booking ahead (YuDing → YuDing2 → YuDing3 → ChatPostTag → Chat), the chat with the drivers, their replies by push,
 * cancelling the order, and a system message.
 */
public class BookingTest extends AppTest {
	static final String USER = "13812345678";
	/**
	 * A driver's acceptance in the push text format: the car number follows Fr0M:, the text
	 * follows Ms9:, and the order id follows 0Th:.
	 */
	static final String ACCEPT = "Fr0M:鲁L10001-Ms9:我接单了,随车电话:13900000001 现在出发-0Th:1001";

	Application app = RuntimeEnvironment.getApplication();

	/** The user is logged in, as Login leaves it. */
	@Before
	public void loggedIn() {
		// Sets the stored user and the in-memory CARURL.USER together, matching the state a login
		// leaves.
		prefs("awztaxi").edit().putString("mUser", USER).commit();
		CARURL.USER = USER;
	}

	@Test
	public void bookAhead() {
		EActivity more = start(EActivity.class, intent(EActivity.class));
		press(more, "预约打车");
		YuDing yuding = next(more, YuDing.class);
		View map = yuding.findViewById(R.id.bmapView);
		// A tap at the map centre picks the pickup point; its address comes back later from the
		// server's geocoder.
		touch(map, map.getWidth() / 2f, map.getHeight() / 2f, 0);
		TextView place = yuding.findViewById(R.id.Place);
		waitFor(() -> "山东省日照市东港区海曲中路".equals(place.getText().toString()));

		press(yuding, "下一步");
		YuDing2 yuding2 = next(yuding, YuDing2.class);
		type(yuding2, R.id.editTextGotoPlace, "日照站");
		// Wheel drags move by whole items, and a positive dy scrolls back toward earlier entries.
		int item = 2 * YuDing2.hour.TEXT_SIZE;// one item is two text heights
		Calendar now = Calendar.getInstance();
		touch(YuDing2.days, 10, 10, item);// 明天 → 今天: the hours and minutes gone by are left out
		// For today, only the current hour and later remain, so at 9 o'clock there are 24 - 9 = 15
		// hour items and at minute 20 there are 39 minute items.
		assertEquals(24 - now.get(Calendar.HOUR_OF_DAY), YuDing2.hour.getAdapter().getItemsCount());
		assertEquals(59 - now.get(Calendar.MINUTE), YuDing2.mins.getAdapter().getItemsCount());
		touch(YuDing2.days, 10, 10, -2 * item);// 今天 → 后天: all of them again
		assertEquals(60, YuDing2.mins.getAdapter().getItemsCount());
		// Starting from hour 0, eight items forward and one back leave 7, and five minute items
		// forward give 05.
		touch(YuDing2.hour, 10, 10, -8 * item);
		touch(YuDing2.hour, 10, 10, item);// back to 7
		touch(YuDing2.mins, 10, 10, -5 * item);
		press(yuding2, "下一步");
		YuDing3 yuding3 = next(yuding2, YuDing3.class);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 2);
		// The day wheel ended on the day after tomorrow, so the expected time is two days ahead at
		// 07:05.
		String needTime = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 07:05:00";
		assertEquals(needTime, yuding3.getIntent().getStringExtra("NeedTime"));

		type(yuding3, R.id.editTextYuan, "5");
		((Spinner) yuding3.findViewById(R.id.SpinnerPinChe)).setSelection(2);
		press(yuding3, "下一步");
		ChatPostTag post = next(yuding3, ChatPostTag.class);
		// ChatPostTag posts the group on a background thread, so Chat can only be built once it
		// has been started.
		waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
		Chat chat = start(Chat.class, nextStarted(post));

		String tag = chat.getIntent().getStringExtra("TAG");
		TaxiServer.Group group = server.groups.get(tag);
		// Place, destination, time, fee, the spinner's position and the caller must all reach the
		// server in one group record.
		assertEquals("山东省日照市东港区海曲中路|日照站|" + needTime + "|5|2|" + USER, group.place + "|" + group.gotoPlace + "|"
				+ group.needTime + "|" + group.fee + "|" + group.pinChe + "|" + group.mob);
		assertTrue(group.carNos.contains("鲁L10001"));
		SharedPreferences dd = prefs("awzdd");
		// Before any driver accepts, DD0 holds 0 and the order's details are kept under the DD0
		// keys.
		assertEquals("0", dd.getString("DD0", null));
		assertEquals(tag, dd.getString("DD0Tag", null));
		assertEquals(needTime, dd.getString("DD0NeedTime", null));
		assertEquals("2", dd.getString("DD0PinChe", null));
		assertTrue(lines(chat).get(0).startsWith("系统:您已进入临时打车群" + tag + ",创建时间:"));
		assertEquals(tag, prefs("awztaxi").getString("NewTag", null));
		// Joining adds the group tag to the stored push tags, next to CHENGKE and 138.
		assertEquals(Set.of("CHENGKE", "138", tag), prefs("jpush").getStringSet("tags", null));
	}

	@Test
	public void bookAheadChecks() {
		YuDing yuding = start(YuDing.class, intent(YuDing.class));
		// Without a chosen position the button only shows a toast; nothing is posted and no screen
		// is started.
		click(yuding, R.id.btn_go);
		assertEquals("请先选定您的位置,或者返回找车界面用其他方式确定您的位置", ShadowToast.getTextOfLatestToast());
		assertTrue(server.groups.isEmpty() && shadowOf(yuding).peekNextStartedActivity() == null);

		// The geocoder knows no place here: the user types the address.
		server.places.clear();
		View map = yuding.findViewById(R.id.bmapView);
		touch(map, map.getWidth() / 2f, map.getHeight() / 2f, 0);
		TextView place = yuding.findViewById(R.id.Place);
		waitFor(() -> "请输入地址".equals(place.getText().toString()));
		place.setText("泰安路口");

		// No driver near: the dialog leads back to YuDing3 with the values kept.
		server.taxis.clear();
		press(yuding, "下一步");
		YuDing2 yuding2 = next(yuding, YuDing2.class);
		press(yuding2, "下一步");
		YuDing3 yuding3 = next(yuding2, YuDing3.class);
		type(yuding3, R.id.editTextYuan, "8");
		((Spinner) yuding3.findViewById(R.id.SpinnerPinChe)).setSelection(3);
		press(yuding3, "下一步");
		ChatPostTag post = next(yuding3, ChatPostTag.class);
		// The progress dialog is replaced by the failure dialog once the server reports no taxis.
		waitFor(() -> !(dialog() instanceof ProgressDialog));
		assertEquals("查找周围司机失败", title());
		// The neutral button reopens YuDing3 with the entered place, fee and spinner position
		// kept.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		YuDing3 again = start(YuDing3.class, nextStarted(post));
		assertEquals("泰安路口", again.getIntent().getStringExtra("Place"));
		assertEquals("8", text(again, R.id.editTextYuan));
		assertEquals(3, ((Spinner) again.findViewById(R.id.SpinnerPinChe)).getSelectedItemPosition());
		assertTrue(server.groups.isEmpty());

		// No pickup point: nothing is sent.
		start(ChatPostTag.class, intent(ChatPostTag.class));
		// Opened with no coordinates, ChatPostTag shows an error dialog and sends nothing.
		assertEquals("错误", title());
		assertTrue(server.groups.isEmpty());
	}

	@Test
	public void leaveBeforeNoDriverAnswer() throws InterruptedException {
		server.taxis.clear();
		Thread call = null;
		synchronized (server) {// the server answers once the user has left
			ActivityController<ChatPostTag> post = Robolectric.buildActivity(ChatPostTag.class,
					intent(ChatPostTag.class).putExtra("Lat", 35422769).putExtra("Lng", 119533325)).setup();
			// The request thread is found by its type among all live threads, so the test can wait
			// for it to end.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof ChatPostTag.ExcuteRunnable) {
					call = t;
				}
			}
			post.get().myDialog.cancel();// Back closes the spinner, Back again leaves
			post.get().onBackPressed();
			post.pause().stop().destroy();
		}
		// Joining the request thread and then running the looper delivers the late reply; no
		// dialog may be showing for a screen that is already destroyed.
		call.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog().isShowing());
	}

	@Test
	public void chatWithDrivers() {
		Chat chat = groupChat();
		String tag = prefs("awztaxi").getString("NewTag", null);
		send(chat, "我在路口等");
		assertEquals("乘客:我在路口等", last(chat));
		TaxiServer.Msg m = server.messages.get(0);
		// The sent text is wrapped in the push format with sender 乘客 plus the last four digits of
		// the number (5678), and it is numbered 1.
		assertEquals(tag + "|Fr0M:乘客5678-Ms9:我在路口等-0Th:|1", m.tag + "|" + m.txt + "|" + m.sendno);

		int shown = lines(chat).size();
		// An empty message is neither shown nor sent.
		send(chat, "");
		assertEquals(shown, lines(chat).size());
		assertEquals(1, server.messages.size());

		server.groups.clear();// the group has expired
		send(chat, "还有车吗");
		// The server's error appears as a system line in the chat, and the failed message is not
		// stored.
		assertEquals("系统:消息发送失败,错误原因:err-打车群不存在或已过期", last(chat));
		assertEquals(1, server.messages.size());
	}

	@Test
	public void driverAcceptsByPush() {
		groupChat();
		// The first acceptance opens Chat, which finds its group under NewTag.
		ActivityController<Chat> opened = Robolectric.buildActivity(Chat.class, push(ACCEPT)).setup();
		Chat chat = opened.get();
		assertTrue(chat.getIntent().getBooleanExtra("NEW", false));
		assertEquals("鲁L10001:我接单了,随车电话:13900000001 现在出发", last(chat));
		SharedPreferences dd = prefs("awzdd");
		// Acceptance moves DD0 to the order id and stores the car, driver phone and destination
		// under the DD1001 keys; the phone is the one in the message text.
		assertEquals("1001|鲁L10001|13900000001|日照站", dd.getString("DD0", null) + "|" + dd.getString("DD1001CarNo", null)
				+ "|" + dd.getString("DD1001Mob", null) + "|" + dd.getString("DD1001GotoPlace", null));
		assertEquals("乘车记录已保存", ShadowToast.getTextOfLatestToast());
		// The ride goes into history slot 0, with the date compacted from the need time
		// (2030-01-02 becomes 20300102).
		assertEquals("海曲中路|20300102|13900000001|鲁L10001", ride(0));

		// A second reply on the same order reaches the open Chat and finds the order under its id.
		opened.newIntent(push("Fr0M:鲁L10001-Ms9:我到了,随车电话:13900000001 现在在楼下-0Th:1001"));
		assertEquals("鲁L10001:我到了,随车电话:13900000001 现在在楼下", last(chat));
		assertEquals("1001", dd.getString("DD0", null));
		// A second reply on the same order fills a new history slot instead of replacing the
		// first.
		assertEquals("海曲中路|20300102|13900000001|鲁L10001", ride(1));
	}

	@Test
	public void driverChatsByPush() {
		groupChat();
		// A driver's chat line names no order: it is shown, and no order or ride is saved.
		Chat chat = start(Chat.class, push("Fr0M:鲁L10001-Ms9:请问几位乘客"));
		assertEquals("鲁L10001:请问几位乘客", last(chat));
		assertEquals("0", prefs("awzdd").getString("DD0", null));
		assertEquals(null, prefs("awzhistory").getString("plc0", null));
	}

	@Test
	public void cancelOrder() {
		// With PushSrvAutoRun set, cancelling leaves the push service running; without it, push is
		// stopped.
		prefs("awztaxi").edit().putBoolean("PushSrvAutoRun", true).commit();
		cancel(groupChat());
		assertFalse(prefs("jpush").getBoolean("stopped", false));

		prefs("awztaxi").edit().putBoolean("PushSrvAutoRun", false).commit();
		Chat chat = groupChat();
		assertFalse(prefs("jpush").getBoolean("stopped", true));
		cancel(chat);
		assertTrue(prefs("jpush").getBoolean("stopped", false));
		// Cancelling clears NewTag and removes the group tag from the push tags.
		assertEquals("", prefs("awztaxi").getString("NewTag", null));
		assertEquals(Set.of("CHENGKE", "138"), prefs("jpush").getStringSet("tags", null));
	}

	@Test
	public void systemMessage() {
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "春节约车通知")
				.putExtra(JPushInterface.EXTRA_ALERT, "春节期间请提前一天预约。")
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"From\":\"客服中心\",\"MsgDate\":\"2030-01-20\"}")
				.putExtra(JPushInterface.EXTRA_MSG_ID, "9"));
		shadowOf(Looper.getMainLooper()).idle();
		Sys_Msg msg = start(Sys_Msg.class, nextStarted(app));
		assertEquals("春节约车通知", text(msg, R.id.display_title));
		// The screen puts the sender and date from the JSON extras in front of the alert text.
		assertEquals("来自:客服中心\n日期:2030-01-20\n春节期间请提前一天预约。", text(msg, R.id.display_info));
		press(msg, "确定");
		assertTrue(msg.isFinishing());
	}

	/** A group call as YuDing3 sends it, answered by the server; returns the Chat that ChatPostTag opens. */
	Chat groupChat() {
		Intent i = intent(ChatPostTag.class).putExtra("Lat", 35422769).putExtra("Lng", 119533325)
				.putExtra("Lat2", 35416800).putExtra("Lng2", 119527300).putExtra("Place", "海曲中路")
				.putExtra("GotoPlace", "日照站").putExtra("NeedTime", "2030-01-02 07:05:00").putExtra("Fee", "0")
				.putExtra("PinChe", "0").putExtra("isGPS", false);
		ChatPostTag post = start(ChatPostTag.class, i);
		// Waits until ChatPostTag has started Chat, which happens after the server answers the
		// group post.
		waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
		return start(Chat.class, nextStarted(post));
	}

	/** Plays the push service's broadcast of a custom message; returns the intent the app's receiver starts. */
	Intent push(String message) {
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, message).putExtra(JPushInterface.EXTRA_MSG_ID, "7"));
		// The receiver runs on the main looper; after that, the activity it started is read from
		// the app's queue.
		shadowOf(Looper.getMainLooper()).idle();
		return nextStarted(app);
	}

	static void send(Chat chat, String text) {
		type(chat, R.id.et_sendmessage, text);
		click(chat, R.id.btn_send);
		// The progress bar is hidden when the send completes, whether or not it succeeded.
		waitFor(() -> chat.findViewById(R.id.pb).getVisibility() == View.GONE);
	}

	static void cancel(Chat chat) {
		// The right button in the title bar asks for confirmation; confirming returns to Main and
		// closes the chat.
		click(chat, R.id.right_btn);
		assertEquals("确认撤单?撤单后将收不到任何司机回复的消息。", title());
		ok();
		assertEquals(Main.class.getName(), nextStarted(chat).getComponent().getClassName());
		assertTrue(chat.isFinishing());
	}

	/** The chat lines as the list shows them, "name:text". */
	static List<String> lines(Chat chat) {
		ListView list = chat.findViewById(R.id.listview);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter, so every line is read even if the list has
			// not laid it out.
			View v = list.getAdapter().getView(i, null, list);
			out.add(text(v, R.id.tv_username) + ":" + text(v, R.id.tv_chatcontent));
		}
		return out;
	}

	static String last(Chat chat) {
		List<String> l = lines(chat);
		return l.get(l.size() - 1);
	}

	String ride(int i) {
		SharedPreferences h = prefs("awzhistory");
		// History slot i keeps its place, date, driver phone and car number under separate keys.
		return h.getString("plc" + i, null) + "|" + h.getString("his" + i + "_date", null) + "|"
				+ h.getString("driver" + i + "_mob", null) + "|" + h.getString("taxi" + i, null);
	}
}
