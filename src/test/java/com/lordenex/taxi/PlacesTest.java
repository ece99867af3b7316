/*
 * Exercises favourite places kept in the "awzchooseplc" preferences as slots 0 to 9, each with
 * keys plc<i>, plc<i>_lat, _lng, _gps, _click and _date. Tests seed slots with place(), open a
 * list screen, tap or long-press rows or press buttons. They then check the search intent started,
 * the dialogs and toasts shown, and what the store holds afterwards. Saving may rewrite the slots
 * in another order, so assertions usually find a place by name with slot() rather than by a fixed
 * index.
 */
package com.lordenex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Favourite places (J7, J12-J14): BActivity (tab 2), Plc_Choose (tab 1) and Plc_Add_Click; the store is
 * "awzchooseplc". The helpers below are used by HistoryTest too.
 */
public class PlacesTest extends AppTest {
	/**
	 * The store the screens under test write to; assertions read it after each action.
	 */
	final SharedPreferences places = prefs("awzchooseplc");

	@Test
	public void favouritePlaceSearchesInUseOrder() {
		// Rows are ordered by use count, highest first: 万达广场 with 4 uses is row 0, ahead of 火车站
		// with 1.
		place(0, "火车站", 35400000, 119500000, false, 1, "20240101");
		place(1, "万达广场", 35420000, 119520000, true, 4, "20240102");
		BActivity b = start(BActivity.class, intent(BActivity.class));
		assertEquals(2, rows(b));
		assertEquals("万达广场", row(b, 0, R.id.listitem_plc));
		assertEquals("使用次数:1次  ", row(b, 1, R.id.listitem_click));

		// Tapping row 1 (火车站) searches at its stored point with gps false and counts the use, 1
		// becoming 2; the rewrite leaves it in slot 1, behind 万达广场's 4.
		tapRow(b, 1);
		assertEquals("正在查找附近车辆", ShadowToast.getTextOfLatestToast());
		assertSearch(nextStarted(b), 35400000, 119500000, false);
		// the list is rewritten in click order, with the use counted and dated
		assertEquals("火车站", places.getString("plc1", ""));
		assertEquals(2, places.getInt("plc1_click", 0));
		assertEquals(today(), places.getString("plc1_date", ""));

		// Menu item 0 of the long-press searches like a tap, so 万达广场 goes from 4 to 5 uses and its
		// gps flag true is passed on.
		longPressRow(b, 0, 0);
		assertSearch(nextStarted(b), 35420000, 119520000, true);
		assertEquals(5, places.getInt("plc0_click", 0));

		// These two buttons search at fixed points rather than at a stored place.
		press(b, "回家");
		assertSearch(nextStarted(b), 35422777, 119533333, true);
		press(b, "去公司");
		assertSearch(nextStarted(b), 35445067, 119529322, true);
	}

	@Test
	public void plcChooseSearchesThenEditsThePlaceTapped() {
		place(0, "火车站", 35400000, 119500000, false, 1, "20240101");
		place(1, "万达广场", 35420000, 119520000, true, 1, "20240102");
		AActivity a = start(AActivity.class, intent(AActivity.class));
		press(a, "常用地点");
		// Built through a controller so the screen can be paused and resumed later to reload its
		// list.
		ActivityController<Plc_Choose> pc = Robolectric.buildActivity(Plc_Choose.class, nextStarted(a)).setup();
		Plc_Choose choose = pc.get();
		// With both places at 1 use, 火车站 from slot 0 is row 0.
		assertEquals("火车站", row(choose, 0, R.id.listitem_plc));

		// Tapping row 1 searches 万达广场 and raises it to 2 uses, which makes it row 0 once the list
		// reloads.
		tapRow(choose, 1);
		assertSearch(nextStarted(choose), 35420000, 119520000, true);
		assertEquals(2, places.getInt("plc1_click", 0));

		// back from the search, the tapped place leads; editing it must change it and no other (S1)
		pc.pause().resume();
		assertEquals("万达广场", row(choose, 0, R.id.listitem_plc));
		// Menu item 1 of the long-press opens the editor for that row's place.
		longPressRow(choose, 0, 1);
		Plc_Add_Click add = start(Plc_Add_Click.class, nextStarted(choose));
		GeoPoint p = tapMap(add);
		// btn_go after a map tap opens the name dialog filled with the place's current name.
		click(add, R.id.btn_go);
		assertEquals("万达广场", nameField().getText().toString());
		ok();
		// The edited place takes the tapped point and its use count goes back to 0, while 火车站
		// keeps its point and its 1 use.
		assertPlace(slot("万达广场"), p.getLatitudeE6(), p.getLongitudeE6(), 0);
		assertPlace(slot("火车站"), 35400000, 119500000, 1);

		press(choose, "回家");
		assertSearch(nextStarted(choose), 35422777, 119533333, true);
	}

	@Test
	public void addPlaceOnMap() {
		ActivityController<BActivity> bc = Robolectric.buildActivity(BActivity.class, intent(BActivity.class)).setup();
		BActivity b = bc.get();
		press(b, "添加");
		// 添加 opens a choice dialog; item 0 starts the map editor, which for a new place carries ID
		// -1.
		shadowOf(dialog()).clickOnItem(0);
		Intent i = nextStarted(b);
		assertEquals(-1, i.getIntExtra("ID", 0));
		Plc_Add_Click add = start(Plc_Add_Click.class, i);
		GeoPoint p = tapMap(add);
		// The label shows the tapped coordinates; the test points lie near latitude 35, so the
		// text starts with "(35.".
		assertTrue(text(add, R.id.textview).startsWith("选定坐标:(35."));
		click(add, R.id.btn_go);
		// For a new place the name field starts empty.
		assertEquals("", nameField().getText().toString());
		nameField().setText("日照港");
		ok();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("新加地点已保存...地址：日照港"));
		assertTrue(add.isFinishing());
		// In an empty store the new place goes to slot 0, with gps false, 0 uses and today's date.
		assertEquals("日照港", places.getString("plc0", ""));
		assertPlace(0, p.getLatitudeE6(), p.getLongitudeE6(), 0);
		assertFalse(places.getBoolean("plc0_gps", true));
		assertEquals(today(), places.getString("plc0_date", ""));

		// Pausing and resuming makes the list reload from the store.
		bc.pause().resume();
		assertEquals("日照港", row(b, 0, R.id.listitem_plc));
	}

	@Test
	public void addPlaceFromCoordinatesWithoutSlotFillsAFreeSlot() {
		place(0, "火车站", 35400000, 119500000, false, 1, "20240101");
		// Lat and Lng extras with no ID: the new place must take the first free slot, 1, and leave
		// 火车站 in slot 0.
		Plc_Add_Click add = start(Plc_Add_Click.class, intent(Plc_Add_Click.class).putExtra("Lat", 35422769).putExtra("Lng", 119533325));
		GeoPoint p = tapMap(add);
		click(add, R.id.btn_go);
		nameField().setText("日照港");
		ok();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("新加地点已保存...地址：日照港"));
		assertEquals("火车站", places.getString("plc0", ""));
		assertPlace(slot("日照港"), p.getLatitudeE6(), p.getLongitudeE6(), 0);
		assertEquals(1, slot("日照港"));
	}

	@Test
	public void addPlaceRefusals() {
		BActivity b = start(BActivity.class, intent(BActivity.class));
		press(b, "地图添加");
		Plc_Add_Click add = start(Plc_Add_Click.class, nextStarted(b));
		// btn_go before any map tap only shows a toast, so no name dialog is opened here.
		click(add, R.id.btn_go);
		assertEquals("请先选定您的位置", ShadowToast.getTextOfLatestToast());

		// Fills all ten slots; latitudes differ by i so each place is distinct.
		for (int i = 0; i < 10; i++)
			place(i, "地点" + i, 35400000 + i, 119500000, false, 0, "20240101");
		b = start(BActivity.class, intent(BActivity.class));
		press(b, "添加");
		assertEquals("只能保存十个常用地址！请删除某一个不常用的地址再进行添加。", ShadowToast.getTextOfLatestToast());
		// the map button does not count first; the saver refuses
		press(b, "地图添加");
		add = start(Plc_Add_Click.class, nextStarted(b));
		tapMap(add);
		click(add, R.id.btn_go);
		nameField().setText("日照港");
		ok();
		// The save itself refuses with the same toast and writes nothing, so no slot holds the
		// name.
		assertEquals("只能保存十个常用地址！请删除某一个不常用的地址再进行添加。", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, slot("日照港"));
	}

	@Test
	public void editPlaceKeepsItsFullNameAndSlot() {
		// storage is not in click order (a place saved from a ride starts at 1, taps raise it)
		place(0, "火车站", 35400000, 119500000, false, 0, "20240101");
		// A 15-character name with 2 uses; the row shows its first 13 characters plus "...", and
		// it leads 火车站 with 0 uses.
		place(1, "日照市东港区万达广场北门停车场", 35420000, 119520000, false, 2, "20240102");
		BActivity b = start(BActivity.class, intent(BActivity.class));
		assertEquals("日照市东港区万达广场北门停...", row(b, 0, R.id.listitem_plc));
		longPressRow(b, 0, 1);
		Plc_Add_Click add = start(Plc_Add_Click.class, nextStarted(b));
		GeoPoint p = tapMap(add);
		click(add, R.id.btn_go);
		// The dialog holds the full stored name, not the shortened row text.
		assertEquals("日照市东港区万达广场北门停车场", nameField().getText().toString());
		nameField().setText("万达广场");
		ok();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("常用地点已修改！地址：万达广场"));
		assertPlace(slot("万达广场"), p.getLatitudeE6(), p.getLongitudeE6(), 0);
		assertPlace(slot("火车站"), 35400000, 119500000, 0);
	}

	@Test
	public void deletePlace() {
		place(0, "火车站", 35400000, 119500000, false, 3, "20240101");
		place(1, "万达广场", 35420000, 119520000, false, 1, "20240102");
		BActivity b = start(BActivity.class, intent(BActivity.class));
		// Row 1 is 万达广场 (1 use, behind 火车站's 3); menu item 2 opens the delete confirmation.
		longPressRow(b, 1, 2);
		assertEquals("删除确认\n是否真的删除常用地点[万达广场]?", title());
		ok();
		assertEquals(1, rows(b));
		assertEquals("火车站", row(b, 0, R.id.listitem_plc));
		assertEquals(-1, slot("万达广场"));
		// 火车站 keeps its 3 uses in whatever slot it now holds.
		assertEquals(3, places.getInt("plc" + slot("火车站") + "_click", 0));
	}

	// ---- helpers (HistoryTest uses them too)

	/** A favourite place, written as the app writes it. */
	static void place(int i, String name, int lat, int lng, boolean gps, int click, String date) {
		// All six keys of a slot are committed in one edit.
		prefs("awzchooseplc").edit().putString("plc" + i, name).putInt("plc" + i + "_lat", lat)
			.putInt("plc" + i + "_lng", lng).putBoolean("plc" + i + "_gps", gps)
			.putInt("plc" + i + "_click", click).putString("plc" + i + "_date", date).commit();
	}

	/** The slot holding the place of that name, or -1. */
	static int slot(String name) {
		// Only slots 0 to 9 are scanned; a missing name reads as "0", which no test place is
		// called.
		for (int i = 0; i < 10; i++)
			if (name.equals(prefs("awzchooseplc").getString("plc" + i, "0")))
				return i;
		return -1;
	}

	/**
	 * A missing click reads as -1, so an absent slot fails even where 0 uses are expected; a
	 * missing lat or lng reads as 0.
	 */
	void assertPlace(int i, int lat, int lng, int click) {
		assertEquals(lat, places.getInt("plc" + i + "_lat", 0));
		assertEquals(lng, places.getInt("plc" + i + "_lng", 0));
		assertEquals(click, places.getInt("plc" + i + "_click", -1));
	}

	static void assertSearch(Intent i, int lat, int lng, boolean gps) {
		assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(lat, i.getIntExtra("Lat", 0));
		assertEquals(lng, i.getIntExtra("Lng", 0));
		// The default is the opposite of the expected flag, so a missing isGPS extra fails the
		// check.
		assertEquals(gps, i.getBooleanExtra("isGPS", !gps));
	}

	/**
	 * Same yyyyMMdd form as the seeded dates, such as 20240101.
	 */
	static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.plc_list);
	}

	static int rows(Activity a) {
		return list(a).getAdapter().getCount();
	}

	/** The text a row of the screen's list shows in the view textId. */
	static String row(Activity a, int pos, int textId) {
		ListView lv = list(a);
		// Builds the row view fresh from the adapter, with no recycled view, and reads the text
		// from it.
		return text(lv.getAdapter().getView(pos, null, lv), textId);
	}

	static void tapRow(Activity a, int pos) {
		ListView lv = list(a);
		// The main looper is idled so work the click posted, such as a toast or an activity start,
		// runs before the test checks it.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row and picks item `which` of the menu it opens. */
	static void longPressRow(Activity a, int pos, int which) {
		ListView lv = list(a);
		// The long-click listener is called directly; idling shows the menu dialog, and idling
		// again after clicking item which lets its effects run.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(dialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text field of the latest dialog (the name dialogs). */
	static EditText nameField() {
		// The cast holds only when the dialog's custom view is the EditText itself.
		return (EditText) shadowOf(dialog()).getView();
	}

	/** Taps the map a little up and left of its centre; returns the point tapped. */
	static GeoPoint tapMap(Activity a) {
		MapView map = a.findViewById(R.id.bmapView);
		// One third of width and height from the top-left corner: a 480 by 800 map gives (160,
		// 266).
		int x = map.getWidth() / 3, y = map.getHeight() / 3;
		// The point is taken before the touch, so it is the one under those pixels even if the tap
		// moves the map.
		GeoPoint p = map.getProjection().fromPixels(x, y);
		touch(map, x, y, 0);
		return p;
	}
}
