/*
 * Seeds rides and favourite taxis straight into shared preferences with ride and taxi, then drives
 * the history and favourites screens through row taps and long-press menu items picked by index.
 * Each test checks the intents started, the preference keys written and what the test server
 * received. In the ride lists, item 0 searches again, 1 renames, 2 saves the taxi, 3 saves the
 * place and 4 rates; in Drivers, item 1 shows reviews and 2 deletes. Rows are listed newest date
 * first, so a row index need not equal the ride's slot.
 */
package com.lordenex.taxi;

import static com.lordenex.taxi.PlacesTest.assertSearch;
import static com.lordenex.taxi.PlacesTest.longPressRow;
import static com.lordenex.taxi.PlacesTest.nameField;
import static com.lordenex.taxi.PlacesTest.row;
import static com.lordenex.taxi.PlacesTest.rows;
import static com.lordenex.taxi.PlacesTest.tapRow;
import static com.lordenex.taxi.PlacesTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import taxiserver.TaxiServer;

/**
 * Ride history (J8, J12 from a ride, J15-J17) in CActivity (tab 3) and Call_History, and the favourite taxis
 * (J18-J20) in Drivers and Driver_Post. Rides are seeded in "awzhistory" the way the app records them.
 */
public class HistoryTest extends AppTest {
	/**
	 * The three preference files the screens share: rides, saved places and favourite taxis.
	 */
	final SharedPreferences history = prefs("awzhistory"), places = prefs("awzchooseplc"), drivers = prefs("awzdrivers");

	@Test
	public void searchAgainFromRide() {
		ride(0, "请修改打车地点", 35400000, 119500000, true, "20240301", "13900001111", "鲁L-T0001");
		ride(1, "火车站", 35420000, 119520000, false, "20240315", "13900002222", "鲁L-T0002");
		ActivityController<CActivity> cc = Robolectric.buildActivity(CActivity.class, intent(CActivity.class)).setup();
		CActivity c = cc.get();
		// Slot 1 has the later date and is shown as row 0.
		assertEquals("火车站", row(c, 0, R.id.listitem_plc));
		assertEquals("车号:鲁L-T0002", row(c, 0, R.id.listitem_carno));

		// A tap toasts and searches at the ride's stored point with its own gps flag.
		tapRow(c, 0);
		assertEquals("正在查找附近车辆", ShadowToast.getTextOfLatestToast());
		assertSearch(nextStarted(c), 35420000, 119520000, false);

		// menu item 0 dates the ride today, which puts it first
		longPressRow(c, 1, 0);
		assertSearch(nextStarted(c), 35400000, 119500000, true);
		// The ride keeps slot plc1 and only his1_date changes; the pause and resume reload then
		// moves it to row 0.
		assertEquals("请修改打车地点", history.getString("plc1", ""));
		assertEquals(today(), history.getString("his1_date", ""));
		cc.pause().resume();
		assertEquals("请修改打车地点", row(c, 0, R.id.listitem_plc));

		BActivity b = start(BActivity.class, intent(BActivity.class));
		press(b, "记录添加");
		Call_History h = start(Call_History.class, nextStarted(b));
		// Call_History, opened from BActivity's record-add button, lists in the same order and
		// searches the tapped row.
		tapRow(h, 1);
		assertSearch(nextStarted(h), 35420000, 119520000, false);
	}

	@Test
	public void renameRide() {
		ride(0, "日照市东港区万达广场", 35400000, 119500000, false, "20240315", "13900001111", "鲁L-T0001");
		ride(1, "请修改打车地点", 35420000, 119520000, false, "20240301", "13900002222", "鲁L-T0002");
		CActivity c = start(CActivity.class, intent(CActivity.class));
		// A ten-character name is cut to its first nine characters plus "...".
		assertEquals("日照市东港区万达广...", row(c, 0, R.id.listitem_plc));
		longPressRow(c, 0, 1);
		// Rename prefills the stored name.
		assertEquals("日照市东港区万达广场", nameField().getText().toString());
		nameField().setText("万达广场");
		ok();
		assertEquals("万达广场", history.getString("plc0", ""));
		// The new name is written to plc0 and the row redraws at once.
		assertEquals("万达广场", row(c, 0, R.id.listitem_plc));

		// the placeholder is not offered as a name
		Call_History h = start(Call_History.class, intent(Call_History.class));
		longPressRow(h, 1, 1);
		// The placeholder name opens the rename field empty.
		assertEquals("", nameField().getText().toString());
		nameField().setText("火车站");
		ok();
		assertEquals("火车站", history.getString("plc1", ""));
		assertEquals("火车站", row(h, 1, R.id.listitem_plc));
	}

	@Test
	public void rateRide() {
		// CARURL.USER is sent as the rating's customer number.
		CARURL.USER = "13812345678";
		ride(0, "火车站", 35400000, 119500000, false, "20240315", "13900001111", "鲁L-T0001");
		CActivity c = start(CActivity.class, intent(CActivity.class));
		longPressRow(c, 0, 4);
		assertEquals("请对此次乘车进行评价 最高5分", title());
		ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
		// The dialog opens at 3 stars, with the bar at child 0 and the comment field at child 2.
		assertEquals(3f, ((RatingBar) form.getChildAt(0)).getRating(), 0);
		((RatingBar) form.getChildAt(0)).setRating(4.5f);
		((EditText) form.getChildAt(2)).setText("师傅很热情");
		ok();
		assertEquals("评价已经提交", ShadowToast.getTextOfLatestToast());
		assertEquals(4.5f, history.getFloat("his0_star", 0), 0);
		assertEquals("评价:4.5星", row(c, 0, R.id.listitem_star));
		TaxiServer.Rating r = server.ratings.get("鲁L-T0001").get(0);
		assertEquals("13900001111", r.driverMob);
		assertEquals("4.5", r.star);
		assertEquals("师傅很热情", r.post);
		assertEquals("火车站", r.place);
		assertEquals("13812345678", r.customer);
		// The ride's eight-digit yyyyMMdd date reaches the server as yyyy-MM-dd.
		assertEquals("2024-03-15", r.driveDate);

		longPressRow(c, 0, 4);
		// A non-zero stored star blocks a second rating, and the server still holds one.
		assertEquals("您之前已经评价了", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.ratings.get("鲁L-T0001").size());

		// Call_History posts its rating the same way
		ride(1, "万达广场", 35420000, 119520000, false, "20240301", "13900002222", "鲁L-T0002");
		Call_History h = start(Call_History.class, intent(Call_History.class));
		longPressRow(h, 1, 4);
		ok();
		assertEquals("评价已经提交", ShadowToast.getTextOfLatestToast());
		// Accepting without changes sends the default 3 stars as "3.0".
		assertEquals("3.0", server.ratings.get("鲁L-T0002").get(0).star);
	}

	@Test
	public void ratingNotSentIsKeptAndNotAskedAgain() throws Exception {
		int closed;
		// Binding port 0 and closing the socket yields a port with nothing listening, so the
		// rating post fails to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		new CARURL().Set_URL("http://127.0.0.1:" + closed + "/taxi/");
		ride(0, "火车站", 35400000, 119500000, false, "20240315", "13900001111", "鲁L-T0001");
		Call_History h = start(Call_History.class, intent(Call_History.class));
		longPressRow(h, 0, 4);
		ok();
		assertTrue(ShadowToast.showedToast("评价未提交到服务器"));
		// The default 3 stars is stored even though sending failed, which is why the next attempt
		// is refused.
		assertEquals(3f, history.getFloat("his0_star", 0), 0);
		longPressRow(h, 0, 4);
		assertEquals("您之前已经评价了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savePlaceFromRide() {
		ride(0, "日照市东港区万达广场", 35400000, 119500000, true, "20240301", "13900001111", "鲁L-T0001");
		ride(1, "日照市火车站南广场东口", 35420000, 119520000, false, "20240315", "13900002222", "鲁L-T0002");
		BActivity b = start(BActivity.class, intent(BActivity.class));
		press(b, "添加");
		// Item 1 of the add dialog opens Call_History with ACT GETPLC, so a tap saves the ride's
		// place instead of searching.
		shadowOf(dialog()).clickOnItem(1);
		Intent i = nextStarted(b);
		assertEquals("GETPLC", i.getStringExtra("ACT"));
		Call_History h = start(Call_History.class, i);
		tapRow(h, 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("新加地点已保存...地址：日照市东港区万达广场"));
		// The ride's name, latitude, gps flag and date are copied into slot 0 with a click count
		// of 1.
		assertEquals("日照市东港区万达广场", places.getString("plc0", ""));
		assertEquals(35400000, places.getInt("plc0_lat", 0));
		assertTrue(places.getBoolean("plc0_gps", false));
		assertEquals(1, places.getInt("plc0_click", 0));
		assertEquals("20240301", places.getString("plc0_date", ""));
		tapRow(h, 1);
		// A name already saved is refused.
		assertEquals("地点:[日照市东港区万达广场]已经收藏过了", ShadowToast.getTextOfLatestToast());

		// the history's own "save place" item
		CActivity c = start(CActivity.class, intent(CActivity.class));
		// The history's own item writes to the next free slot, plc1; row 0 is the later-dated
		// ride.
		longPressRow(c, 0, 3);
		assertEquals("日照市火车站南广场东口", places.getString("plc1", ""));
		assertEquals(35420000, places.getInt("plc1_lat", 0));
	}

	@Test
	public void saveRideTaxiFromDrivers() {
		ride(0, "火车站", 35400000, 119500000, false, "20240301", "13900001111", "鲁L-T0001");
		ride(1, "万达广场", 35420000, 119520000, false, "20240315", "13900002222", "鲁L-T0002");
		EActivity e = start(EActivity.class, intent(EActivity.class));
		press(e, "常用车辆");
		ActivityController<Drivers> dc = Robolectric.buildActivity(Drivers.class, nextStarted(e)).setup();
		Drivers d = dc.get();
		press(d, "添加");
		shadowOf(dialog()).clickOnItem(0);
		Intent i = nextStarted(d);
		// Item 0 of the add dialog opens Call_History with ACT GETDRV, so a tap saves the ride's
		// taxi.
		assertEquals("GETDRV", i.getStringExtra("ACT"));
		Call_History h = start(Call_History.class, i);
		// Row 0 is the later ride, which lands in slot 0 with 5 stars and its mobile and date.
		tapRow(h, 0);
		assertEquals("司机已保存到收藏夹", ShadowToast.getTextOfLatestToast());
		// a second taxi takes the next slot (S2)
		tapRow(h, 1);
		assertEquals("司机已保存到收藏夹", ShadowToast.getTextOfLatestToast());
		tapRow(h, 1);
		// A car number already saved is refused.
		assertEquals("出租车:鲁L-T0001已经收藏过了", ShadowToast.getTextOfLatestToast());
		assertEquals("鲁L-T0002", drivers.getString("taxi0", ""));
		assertEquals("13900002222", drivers.getString("mob0", ""));
		assertEquals("20240315", drivers.getString("date0", ""));
		assertEquals(5f, drivers.getFloat("star0", 0), 0);
		assertEquals("鲁L-T0001", drivers.getString("taxi1", ""));

		dc.pause().resume();
		// After a reload Drivers lists both favourites in slot order.
		assertEquals(2, rows(d));
		assertEquals("车号:鲁L-T0002", row(d, 0, R.id.listitem_taxi));
		assertEquals("手机:13900001111 点击呼叫该车", row(d, 1, R.id.listitem_mob));
	}

	@Test
	public void saveTaxiRefusals() {
		// Nine favourites fill slots 0 to 8, leaving one free.
		for (int i = 0; i < 9; i++)
			taxi(i, "13900000000", "鲁L-" + i);
		ride(0, "火车站", 35400000, 119500000, false, "20240301", "13900001111", "鲁L-T0001");
		ride(1, "万达广场", 35420000, 119520000, false, "20240315", "13900002222", "鲁L-T0002");
		CActivity c = start(CActivity.class, intent(CActivity.class));
		// Row 1 is the earlier ride; its taxi takes slot 9 with driver "-1".
		longPressRow(c, 1, 2);
		assertEquals("已保存到收藏夹", ShadowToast.getTextOfLatestToast());
		assertEquals("鲁L-T0001", drivers.getString("taxi9", ""));
		assertEquals("-1", drivers.getString("driver9", ""));
		longPressRow(c, 1, 2);
		assertEquals("出租车:鲁L-T0001已经收藏过了", ShadowToast.getTextOfLatestToast());
		longPressRow(c, 0, 2);
		// A different taxi is refused once ten are saved; CActivity, Call_History and Drivers each
		// word the refusal differently.
		assertEquals("只能保存十辆常用车辆！请删除某一个不常用的车辆再进行添加。", ShadowToast.getTextOfLatestToast());
		Call_History h = start(Call_History.class, intent(Call_History.class));
		longPressRow(h, 0, 2);
		assertEquals("只能保存十个常用司机！请删除某一个不常用的司机再进行添加。", ShadowToast.getTextOfLatestToast());
		Drivers d = start(Drivers.class, intent(Drivers.class));
		press(d, "添加");
		assertEquals("只能保存十个常用车辆！请删除某一个不常用的再进行添加。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouriteTaxis() {
		taxi(0, "13900001111", "鲁L-T0001");
		taxi(1, "13900002222", "鲁L-T0002");
		// A single review is seeded, for the first car only.
		TaxiServer.Rating r = new TaxiServer.Rating();
		r.carNo = "鲁L-T0001"; r.driverMob = "13900001111"; r.star = "4.5"; r.post = "师傅很热情";
		r.place = "火车站"; r.customer = "13812345678"; r.driveDate = "2024-03-01";
		server.ratings.put(r.carNo, new ArrayList<>(List.of(r)));
		EActivity e = start(EActivity.class, intent(EActivity.class));
		press(e, "常用车辆");
		Drivers d = start(Drivers.class, nextStarted(e));

		// A tap calls the stored mobile and stamps date0 with today.
		tapRow(d, 0);
		assertEquals("正准备拨打号码", ShadowToast.getTextOfLatestToast());
		Intent call = nextStarted(d);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900001111", call.getDataString());
		assertEquals(today(), drivers.getString("date0", ""));

		longPressRow(d, 0, 1);
		Intent i = nextStarted(d);
		// Menu item 1 opens Driver_Post with the car number in CARNO.
		assertEquals("鲁L-T0001", i.getStringExtra("CARNO"));
		Driver_Post post = start(Driver_Post.class, i);
		assertEquals(1, rows(post));
		assertEquals("评价:4.5星", row(post, 0, R.id.listitem_pingjia));
		assertEquals("评论:师傅很热情", row(post, 0, R.id.listitem_pinglun));
		assertEquals("乘坐时间:2024-03-01", row(post, 0, R.id.listitem_chengzuoshijian));
		// The customer number is masked to its first two digits, three asterisks and its last
		// four.
		assertEquals("乘客:13***5678", row(post, 0, R.id.listitem_chengke));
		assertEquals("乘坐地点:火车站", row(post, 0, R.id.listitem_chengzuodidian));
		// without DRVPOST the screen fetches the reviews itself, on the UI thread as all the app's calls (targetSdk 10)
		Driver_Post fetched = start(Driver_Post.class, intent(Driver_Post.class).putExtra("CARNO", "鲁L-T0001"));
		assertEquals(1, rows(fetched));
		assertEquals("评论:师傅很热情", row(fetched, 0, R.id.listitem_pinglun));

		longPressRow(d, 1, 1);
		// The second car has no reviews, so only a toast appears.
		assertEquals("暂未评价", ShadowToast.getTextOfLatestToast());

		longPressRow(d, 1, 2);
		assertEquals("删除确认\n是否真的删除?", title());
		// Deleting writes "0" into taxi1, and the list drops to one row.
		ok();
		assertEquals(1, rows(d));
		assertEquals("0", drivers.getString("taxi1", ""));
	}

	/** A ride, written as SearchActivity records it (driver "0"). */
	static void ride(int i, String plc, int lat, int lng, boolean gps, String date, String mob, String taxi) {
		// Writes every key of slot i in one commit; a star of 0 marks the ride as unrated, which
		// the rate item checks.
		prefs("awzhistory").edit().putString("plc" + i, plc).putInt("his" + i + "_lat", lat).putInt("his" + i + "_lng", lng)
			.putBoolean("his" + i + "_gps", gps).putFloat("his" + i + "_star", 0).putString("his" + i + "_date", date)
			.putString("driver" + i, "0").putString("driver" + i + "_mob", mob).putString("taxi" + i, taxi).commit();
	}

	/** A favourite taxi, written as CActivity saves it. */
	static void taxi(int i, String mob, String carNo) {
		// Each seeded favourite starts at 5 stars with driver "-1".
		prefs("awzdrivers").edit().putFloat("star" + i, 5).putString("date" + i, "20240301").putString("driver" + i, "-1")
			.putString("mob" + i, mob).putString("taxi" + i, carNo).commit();
	}
}
