/*
 * Runs the taxi search screens against a local TaxiServer. search() stores a user, fixes the
 * device location and opens SearchActivity through Plc_Locate, then waits for the count text.
 * Tests check the free ("0") and all ("1") counts, the nearest-taxi popup, the map bubble and list
 * rows, and that each call path ends in an ACTION_CALL intent. Failures come from a rewriting
 * proxy, a closed port and a socket that never answers. Instrumented tests pause the screen,
 * advance the shadow clock and resume, so the time away counts as the call's length, which decides
 * whether the ride is offered for saving.
 */
package com.lordenex.taxi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import taxiserver.TaxiServer;

/**
 * SearchActivity and SearchList: the taxis near the pickup point, calling one, and confirming the ride after the call.
 */
public class SearchTest extends AppTest {
	/**
	 * Stored as mUser by search() and expected as the mobile number on a sent order.
	 */
	static final String USER = "13800000000";
	/**
	 * The text both screens show when a search gets no usable answer.
	 */
	static final String FAILED = "获取附近出租车信息失败 请返回重试";

	@Test
	public void mapCountsTheTaxisAndOffersToCallTheNearest() {
		SearchActivity search = search().get();
		assertEquals("请选择车辆  共找到3辆车", text(search, R.id.textview));
		// The first search asks for free taxis only, which the server records as st "0".
		assertEquals("0", lastSearch().st);
		assertEquals(3, taxis(search).size());

		// The nearest-taxi popup opens by itself once the first search answers.
		PopupWindow nearest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(nearest.isShowing());
		View box = nearest.getContentView();
		String info = text(box, R.id.nearly_info);
		assertTrue(info, info.contains("该车目前为空车状态，车牌号:鲁L10001\n是否立即联系司机张师傅？"));
		((CheckBox) box.findViewById(R.id.checkBoxDisInfo)).setChecked(true);
		box.findViewById(R.id.Btn0).performClick();
		assertFalse(nearest.isShowing());
		assertFalse(prefs("awztaxi").getBoolean("DisNearInfo", true));
		assertCall("13900000001", search);

		press(search, "全部");
		waitFor(() -> text(search, R.id.textview).contains("5辆车"));
		// After the refresh the latest popup is still the first one, so the refresh opened no new
		// popup.
		assertSame(nearest, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void tappedTaxiShowsItsBubbleAndCalls() {
		SearchActivity search = search().get();
		ItemizedOverlay<?> taxis = taxis(search);
		MapView map = search.findViewById(R.id.bmapView);
		Point p = map.getProjection().toPixels(taxis.getItem(2).getPoint(), null);
		// Touches 10 pixels above the third taxi's screen point to hit its marker.
		touch(map, p.x, p.y - 10, 0);
		TextView bubble = bubble(map);
		String text = bubble.getText().toString();
		assertTrue(text, text.startsWith("车号:鲁L10004,距离约:"));
		// The bubble's time is the position time the server gave in the latest search.
		assertTrue(text, text.endsWith("该车目前为空车状态\n获取最新位置时间:" + lastSearch().time
				+ "\n行驶方向:西北,速度:25公里/小时,正靠近您\n电话:13900000004 点击此处可与司机通话"));
		bubble.performClick();
		assertCall("13900000004", search);
	}

	@Test
	public void refreshAsksForAllOrFreeTaxisAndListOpensTheList() {
		SearchActivity search = search().get();
		press(search, "全部");
		waitFor(() -> text(search, R.id.textview).contains("5辆车"));
		// 全部 asks for all taxis (st "1", 5 found) and 空闲 for free ones (st "0", 3 found).
		assertEquals("1", lastSearch().st);
		assertEquals(5, taxis(search).size());
		press(search, "空闲");
		waitFor(() -> text(search, R.id.textview).contains("3辆车"));
		assertEquals("0", lastSearch().st);
		assertEquals(3, taxis(search).size());

		Intent from = search.getIntent();
		press(search, "列表");
		Intent list = nextStarted(search);
		assertEquals(SearchList.class.getName(), list.getComponent().getClassName());
		// The defaults differ from the expected values, so a missing Lat, Lng or isGPS extra
		// fails; the map screen finishes as the list opens.
		assertEquals(from.getIntExtra("Lat", 0), list.getIntExtra("Lat", 1));
		assertEquals(from.getIntExtra("Lng", 0), list.getIntExtra("Lng", 1));
		assertFalse(list.getBooleanExtra("isGPS", true));
		assertTrue(search.isFinishing());
	}

	@Test
	public void listShowsEachTaxiAndCalls() {
		SearchActivity search = search().get();
		press(search, "列表");
		SearchList list = start(SearchList.class, nextStarted(search));
		// The list runs its own search, so the test waits for its count text.
		waitFor(() -> text(list, R.id.textView).equals("请选择车辆  共找到3辆车"));
		ListView rows = list.findViewById(R.id.plc_list);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("车号:鲁L10001", text(row, R.id.listitem_carno));
		assertEquals("司机:张师傅", text(row, R.id.listitem_driver));
		// The distance is a whole number of hundreds of metres followed by a part in brackets.
		assertTrue(text(row, R.id.listitem_dis), text(row, R.id.listitem_dis).matches("距离:\\d+00米\\(.+\\)"));
		assertEquals("预计1分钟可达", text(row, R.id.listitem_min));
		assertEquals("当前空车 电话:13900000001 点击呼叫", text(row, R.id.listitem_tel));
		assertEquals("该车目前静止,可电话联系司机叫车", text(row, R.id.listitem_morinfo));
		// Row 0's taxi is standing still; row 1's is moving away from the pickup point.
		assertEquals("行驶方向:西南,速度:30公里/小时,正远离您", text(rows.getAdapter().getView(1, null, rows), R.id.listitem_morinfo));
		assertEquals(3, rows.getAdapter().getCount());

		rows.performItemClick(row, 0, 0);
		assertCall("13900000001", list);
		press(list, "地图");
		Intent map = nextStarted(list);
		assertEquals(SearchActivity.class.getName(), map.getComponent().getClassName());
		// Going back to the map passes the same coordinates on and finishes the list.
		assertEquals(search.getIntent().getIntExtra("Lat", 0), map.getIntExtra("Lat", 1));
		assertTrue(list.isFinishing());
	}

	@Test
	public void taxiWithoutAPositionIsLeftOutOfTheNearest() throws IOException {
		// the server's answer, with the latitude of the nearest taxi (鲁L10001) empty
		HttpServer blank = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		blank.createContext("/", x -> {
			// Forwards the request path to the test server and reads its XML reply.
			String xml = new String(new URL("http://127.0.0.1:" + server.port() + x.getRequestURI()).openStream().readAllBytes(), UTF_8);
			// The lazy match stops at the first <Lat> after 鲁L10001's CarNo, so only that taxi's
			// latitude is blanked.
			byte[] b = xml.replaceFirst("(鲁L10001</CarNo>.*?)<Lat>\\d+</Lat>", "$1<Lat></Lat>").getBytes(UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		blank.start();
		try {
			new CARURL().Set_URL("http://127.0.0.1:" + blank.getAddress().getPort() + "/taxi/");
			SearchActivity search = start(SearchActivity.class, intent(SearchActivity.class).putExtra("Lat", 35422769).putExtra("Lng", 119533325));
			waitFor(() -> text(search, R.id.textview).contains("辆车"));
			// The taxi without a latitude still counts toward 3, but the popup names another taxi.
			assertEquals("请选择车辆  共找到3辆车", text(search, R.id.textview));
			View box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			String info = text(box, R.id.nearly_info);
			assertTrue(info, info.contains("车牌号:鲁L") && !info.contains("鲁L10001"));
		} finally {
			blank.stop(0);
		}
	}

	@Test
	public void refreshThatFailsSaysSoInsteadOfShowingTheOldTaxisAsFound() throws IOException {
		SearchActivity search = search().get();
		// A closed port makes the next search fail at connection time.
		new CARURL().Set_URL("http://127.0.0.1:" + closedPort() + "/taxi/");
		press(search, "全部");
		// The progress dialog closing marks the end of the failed search.
		waitFor(() -> !search.myDialog.isShowing());
		assertEquals(FAILED, text(search, R.id.textview));
		// The failure text replaces the old count, and the nearest-taxi popup stays hidden.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// The working server is restored so the list's first search succeeds before its refresh
		// fails.
		new CARURL().Set_URL("http://127.0.0.1:" + server.port() + "/taxi/");
		press(search, "列表");
		SearchList list = start(SearchList.class, nextStarted(search));
		waitFor(() -> text(list, R.id.textView).equals("请选择车辆  共找到3辆车"));
		new CARURL().Set_URL("http://127.0.0.1:" + closedPort() + "/taxi/");
		press(list, "全部");
		waitFor(() -> !list.myDialog.isShowing());
		assertEquals(FAILED, text(list, R.id.textView));
	}

	@Test
	public void refreshTappedBeforeTheFirstSearchEndsSearchesAgain() throws IOException {
		Intent at = intent(SearchActivity.class).putExtra("Lat", 35422769).putExtra("Lng", 119533325);
		SearchActivity search;
		SearchList list;
		// The socket accepts connections but nothing reads from them, so requests wait until it
		// closes.
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			// the searches get no answer until the port closes
			new CARURL().Set_URL("http://127.0.0.1:" + silent.getLocalPort() + "/taxi/");
			search = start(SearchActivity.class, at);
			// Back dismisses the progress dialog while the first search is still waiting.
			search.myDialog.onBackPressed();
			press(search, "全部");
			// Pressed while the first search is pending, the button's label still changes to the
			// refresh label.
			assertEquals("刷新全部", text(search, R.id.btn_go));
			list = start(SearchList.class, new Intent(at).setClass(RuntimeEnvironment.getApplication(), SearchList.class));
			list.myDialog.onBackPressed();
			press(list, "全部");
			assertEquals("刷新全部", text(list, R.id.btn_go));
		}
		// Closing the socket ends the waits; the test then waits for every worker thread of both
		// screens to finish.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof SearchActivity.ExcuteRunnable || t instanceof SearchList.ExcuteRunnable));
		// Idling runs the UI updates the workers posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FAILED, text(search, R.id.textview));
		assertEquals(FAILED, text(list, R.id.textView));
	}

	/** The screens are instrumented so that their System.currentTimeMillis (the call's length) follows ShadowSystemClock. */
	@Test
	@Config(instrumentedPackages = { "com.lordenex.taxi.SearchActivity", "com.lordenex.taxi.SearchList" })
	public void callOfFiftySecondsFromTheMapSavesTheRideAndSendsTheOrder() {
		SharedPreferences.Editor history = prefs("awzhistory").edit();
		// One stored ride fills slot 0, so the confirmed ride should land in slot 1.
		history.putString("plc0", "家").putString("his0_date", "20240101").commit();
		ActivityController<SearchActivity> c = search();
		SearchActivity search = c.get();
		MapView map = search.findViewById(R.id.bmapView);
		Point p = map.getProjection().toPixels(taxis(search).getItem(0).getPoint(), null);

		touch(map, p.x, p.y - 10, 0);
		bubble(map).performClick();
		AlertDialog call = assertCall("13900000001", search);
		// After 49 seconds away no booking question appears, and the call dialog is still the
		// latest dialog.
		back(c, 49);
		assertSame(call, dialog());

		touch(map, p.x, p.y - 10, 0);
		bubble(map).performClick();
		assertCall("13900000001", search);
		// After 50 seconds away the screen asks whether to book the taxi it called.
		back(c, 50);
		assertEquals("系统检测到您联系了司机，是否预订该车?", message());
		ok();
		// The earlier ride stays in slot 0, and the new one takes slot 1 with a placeholder place
		// name, the plate, the driver's number and the search latitude.
		assertEquals("家", prefs("awzhistory").getString("plc0", ""));
		assertEquals("请修改打车地点", prefs("awzhistory").getString("plc1", ""));
		assertEquals("鲁L10001", prefs("awzhistory").getString("taxi1", ""));
		assertEquals("13900000001", prefs("awzhistory").getString("driver1_mob", ""));
		assertEquals(search.getIntent().getIntExtra("Lat", 0), prefs("awzhistory").getInt("his1_lat", 0));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("乘车订单已提交"));
		assertEquals(1, server.orders.size());
		TaxiServer.Order order = server.orders.get(0);
		assertEquals("鲁L10001", order.carNo);
		assertEquals(USER, order.mob);
		// The order carries the posId of the latest search.
		assertEquals(lastSearch().posId, order.posId);
	}

	@Test
	@Config(instrumentedPackages = { "com.lordenex.taxi.SearchActivity", "com.lordenex.taxi.SearchList" })
	public void confirmWithTenRidesStoredReplacesTheOldest() {
		// Ten rides of January 2024; the oldest (the 10th) is in slot 5.
		SharedPreferences.Editor history = prefs("awzhistory").edit();
		for (int i = 0; i < 10; i++)
			history.putString("plc" + i, "地点" + i).putString("his" + i + "_date", "202401" + (10 + (i + 5) % 10));
		history.commit();
		SearchActivity search = search().get();
		press(search, "列表");
		ActivityController<SearchList> c = Robolectric.buildActivity(SearchList.class, nextStarted(search)).setup();
		SearchList list = c.get();
		waitFor(() -> text(list, R.id.textView).contains("3辆车"));
		ListView rows = list.findViewById(R.id.plc_list);
		// Row 1 is taxi 鲁L10002.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		assertCall("13900000002", list);
		// 60 seconds away is past the 50 the map test needs for the booking question.
		back(c, 60);
		ok();
		assertEquals("只能保存十个历史记录！系统自动删除最早的一条乘车记录。", ShadowToast.getTextOfLatestToast());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 10; i++)
			names.add(prefs("awzhistory").getString("plc" + i, ""));
		// The rides are rewritten newest first, 20240119 down to 20240111, without the oldest 地点5,
		// and the new ride takes slot 9.
		assertEquals(List.of("地点4", "地点3", "地点2", "地点1", "地点0", "地点9", "地点8", "地点7", "地点6", "请修改乘车地点"), names);
		assertEquals("鲁L10002", prefs("awzhistory").getString("taxi9", ""));
	}

	/** The user as Login stores it; the device at the taxis' corner of town; the search opened by Plc_Locate. */
	static ActivityController<SearchActivity> search() {
		prefs("awztaxi").edit().putString("mUser", USER).commit();
		// Puts the device beside the taxis' location.
		FindTaxiTest.fix(LocationManager.NETWORK_PROVIDER, 35.4168, 119.5273);
		Plc_Locate locate = start(Plc_Locate.class, intent(Plc_Locate.class));
		press(locate, "找车");
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, nextStarted(locate)).setup();
		// The count text appears only once the search answer has arrived.
		waitFor(() -> text(c.get(), R.id.textview).contains("辆车"));
		return c;
	}

	/** The call-confirm dialog's "确定" places the call. */
	static AlertDialog assertCall(String tel, Activity a) {
		AlertDialog d = dialog();
		assertEquals("拨打电话提示", title());
		// The neutral button is the one that places the call.
		press(d, DialogInterface.BUTTON_NEUTRAL);
		Intent call = nextStarted(a);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + tel, call.getDataString());
		// Returned so a caller can later check that no other dialog has replaced it.
		return d;
	}

	/** Back on the screen the given seconds after dialling. */
	static void back(ActivityController<?> c, int seconds) {
		// Pausing first means the advanced time passes while the screen is away; resuming is when
		// the screen measures it.
		c.pause();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
		c.resume();
	}

	static ItemizedOverlay<?> taxis(SearchActivity a) {
		// Overlay 0 holds the taxi markers.
		return (ItemizedOverlay<?>) ((MapView) a.findViewById(R.id.bmapView)).getOverlays().get(0);
	}

	/** The shown bubble (each map rebuild adds one; the others stay hidden). */
	static TextView bubble(MapView map) {
		for (int i = 0; i < map.getChildCount(); i++) {
			View v = map.getChildAt(i);
			if (v.getVisibility() == View.VISIBLE && v.findViewById(R.id.tv_info) != null)
				return v.findViewById(R.id.tv_info);
		}
		throw new AssertionError("no bubble");
	}

	/** A port nothing listens on: a search sent there fails as with no connection. */
	static int closedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	static TaxiServer.Search lastSearch() {
		// Takes the last value in the searches map's iteration order as the latest search.
		return new ArrayList<TaxiServer.Search>(server.searches.values()).get(server.searches.size() - 1);
	}
}
