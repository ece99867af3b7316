/*
 * Shows taxis near a passenger position on a Baidu map and lets the passenger call a driver and
 * record a ride. onCreate reads the position from intent extras and starts an ExcuteRunnable
 * thread, whose GetCarNearby fills cars from an XML query. The thread then messages handler on the
 * main thread, which rebuilds the map through search_cars and createMap and may open the
 * nearest-car popup through DisplayNearly. A call started from that popup or from an OverItemT
 * marker bubble leaves isPhone, startTime, CarTel and CarNum set. onResume uses these after a call
 * to offer a booking through PostToSrv. PostToSrv keeps ten ride records in the awzhistory
 * preferences and submits the order with PostOrder, using the PosID from the latest query.
 */
package com.lordenex.taxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchActivity extends MapActivity {
	/**
	 * Static, so it outlives a single instance; onCreate sets it true and createMap calls
	 * initMapActivity only while it is true, then clears it.
	 */
	static boolean isFirst;
	static MKSearch mMKSearch;
	/**
	 * Ride history in date order, newest first, rebuilt by GetXml; onCreate creates the list, and
	 * GetXml and PostToSrv need it to exist.
	 */
	private List<HIS> hiss = null;

	private LayoutInflater inflater;
	private View layout;
	private PopupWindow menuWindow;
	private TextView txt_title;
	private Button btn_go;
	private Button btn_go0;
	private TextView editText;
	/**
	 * Passenger position in degrees, derived in onCreate from the E6 extras; zero in either value
	 * means the position is unknown, and several methods then fall back to a fixed E6 point.
	 */
	private double LAT;
	private double LNG;

	public GeoPoint pointCur = null;

	// 地图view
	MapView mMapView = null;
	/**
	 * Info bubble for a tapped car; createMap inflates a new one each time it runs, and OverItemT
	 * shows, moves and hides whichever view this field holds.
	 */
	View mPopView = null;
	OverItemT overitem = null;

	// 附近车辆信息
	private List<CarPos> cars = null;

	/**
	 * Spinner shown while a search runs; handler dismisses whichever dialog this field holds when
	 * a result arrives.
	 */
	public ProgressDialog myDialog = null;

	/**
	 * startTime is set when the user confirms a call; onResume turns the time since then into
	 * seconds to decide whether to offer a booking.
	 */
	long startTime;
	Intent intent;
	Bundle bundle;
	/**
	 * Position as E6 integers taken straight from the intent extras; sent in the query, stored in
	 * the ride record and passed on unchanged to SearchList.
	 */
	private int iLAT;
	private int iLNG;
	/**
	 * True when the position is WGS84 from GPS; such points go through fromWgs84ToBaidu before
	 * display and distance, other points are used as they are.
	 */
	private boolean isGPS;
	/**
	 * Set when a call is started from either dial dialog, and cleared by onResume after it
	 * measures the call.
	 */
	private boolean isPhone;
	private String CarNum;
	private String CarTel;
	/**
	 * Static so the static URLReadXmlByPull can set it; holds the last PosID text read from the
	 * latest query response, and PostToSrv sends it with the order.
	 */
	private static String PosID;
	/**
	 * Created on the main thread in handleMessage just before DisplayNearly, which posts its popup
	 * runnable on it.
	 */
	private Handler mHandler;
	/**
	 * 消息框控制
	 */
	private boolean menu_display = false;

	/**
	 * Delay in milliseconds between retries while the layout still has no size.
	 */
	private int detchTime = 5;
	/**
	 * True asks the server for idle cars only (st=0), false for all cars (st=1); onCreate and
	 * search_car0 set it true, search_car sets it false.
	 */
	private boolean is0;

	/**
	 * 内部类处理消息
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread. Every result first closes the spinner, and a failure (what
			// 1) only updates the status text. On success the map is rebuilt, and unless
			// DisNearInfo has been turned off (default true), a linear scan over cars finds the
			// nearest one.
			if (myDialog != null)
				myDialog.dismiss();
			Log.i("87-SearchActivity:", "Handler_dismiss");
			if (msg.what == 0) {
				Log.i("89-SearchActivity:", "Handler_drawData_Start");

			} else {
				((TextView) findViewById(R.id.textview)).setText("获取附近出租车信息失败 请返回重试");
				return;
			}
			search_cars();

			SharedPreferences sharedata = getSharedPreferences("awztaxi", MODE_PRIVATE);
			boolean DisNearInfo = sharedata.getBoolean("DisNearInfo", true);
			if (DisNearInfo) {
				if (cars != null && cars.size() > 0) {
					int LastDis = 999999;
					int icar = -1;
					for (int i = 0; i < cars.size(); i++) {

						// Car Lat/Lon must parse as integer E6 values. A car whose values do not
						// is left out here, as the overlay puts it at 0,0.
						int geoLat;
						int geoLng;
						try {
							geoLat = Integer
									.parseInt(cars.get(i).getLat());
							geoLng = Integer
									.parseInt(cars.get(i).getLon());
						} catch (NumberFormatException e) {
							continue;
						}
						// Car positions are always treated as WGS84 and converted. The passenger
						// point falls back to a fixed E6 point when LAT or LNG is zero, and it is
						// converted only when isGPS.
						GeoPoint pCur = CoordinateConvert
								.bundleDecode(CoordinateConvert
										.fromWgs84ToBaidu(new GeoPoint(geoLat,
												geoLng)));
						GeoPoint pPer = new GeoPoint(
								(int) (((LAT != 0) && (LNG != 0)) ? LAT * 1e6
										: 35422769), (int) (((LAT != 0)
										&& (LNG != 0) ? LNG * 1e6 : 119533325)));
						GeoPoint pointPer = pPer;
						if (isGPS) {
							pointPer = CoordinateConvert
									.bundleDecode(CoordinateConvert
											.fromWgs84ToBaidu(pPer));
						}

						// Approximate distance in metres, as the sum of the north-south and
						// east-west legs, at 111000 m per degree of latitude and 90460 m per
						// degree of longitude. Example: 1000 E6 units of latitude and 2000 of
						// longitude give 111 + 180.92, truncated to 291 m.
						int dis = (int) ((111000.0 * Math.abs(pointPer
								.getLatitudeE6()
								- pCur.getLatitudeE6())
								/ (1e6) + 90460.0
								* Math.abs(pointPer.getLongitudeE6()
										- pCur.getLongitudeE6()) / 1e6));
						// Strict less-than keeps the first car on a tie; if no car parses, icar
						// stays -1 and LastDis stays 999999.
						if (dis < LastDis) {
							LastDis = dis;
							icar = i;
						}
					}
					// Minutes at 500 m per minute plus one, taken from the unrounded distance: 291
					// m gives 1 minute.
					int Tim = LastDis / 500 + 1;
					// Rounds up to the next hundred metres for display and always adds 100, even
					// to an exact multiple: 291 becomes 300 and 300 becomes 400. A distance of 100
					// m or less is left as it is.
					if (LastDis > 100) {
						LastDis = LastDis / 100 * 100 + 100;
					}
					mHandler = new Handler();
					if (icar >= 0) {
						DisplayNearly(LastDis, Tim,
								cars.get(icar).getDrv(),
								cars.get(icar).getTel(),
								cars.get(icar).getCarNo(),
								cars.get(icar).getState());
					} else {
						// Reached when cars is non-empty but no car's Lat/Lon parsed.
						Toast.makeText(
								getApplicationContext(),
								"查找最近车辆出错，可能是无法准确定位您的位置，请返回重试",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			Log.i("91-SearchActivity:", "Handler_drawData_End");

		}
	};

	/**
	 * Lazily builds a wrap-content popup from nearly_dialog and closes it if it is showing;
	 * DisplayNearly builds its own PopupWindow rather than this one.
	 */
	private void initPopWindow() {
		if (menuWindow == null)
			menuWindow = new PopupWindow(getLayoutInflater().inflate(
					R.layout.nearly_dialog, null),
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (menuWindow.isShowing()) {
			menuWindow.dismiss(); // 关闭
		}
	}

	/**
	 * 处理“返回键”
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back-key event is acted on: it closes the nearest-car popup if one is
		// open, otherwise it finishes. The method always returns false, so it never consumes the
		// event.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			if (menu_display) {// 不再弹出菜单
				menuWindow.dismiss();
				menu_display = false;
			} else {
				finish();
			}

		}
		return false;
	}

	/**
	 * 显示最近车辆相关信息
	 * 
	 * @param dis100
	 * @param min
	 */
	public void DisplayNearly(final int dis100, final int min,
			final String driver, final String tel, final String carNo,
			final String State) {
		// Toggles the nearest-car popup: when none is open it builds one and posts a runnable that
		// fills and shows it, and when one is open it closes it. State "0" is shown as idle, and
		// every other state as carrying. mHandler must already exist.
		String St = "载客";
		if (State.equals("0"))
			St = "空车";
		else if (State.equals("1"))
			St = "载客";
		final String ST = St;
		int Dis = dis100;
		int Tim = min;
		String Tel = tel;
		String Driver = driver;
		// An empty, "0" or "null" driver name is shown as nothing; toLowerCase needs driver to be
		// non-null.
		if ("".equals(driver) || "0".equals(driver)
				|| "null".equals(driver.toLowerCase())) {
			Driver = "";
		}
		String CarNo = carNo;
		if (!menu_display) {
			// 获取LayoutInflater对象
			inflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			// 由layout.xml文件创建一个View对象
			layout = inflater.inflate(R.layout.nearly_dialog, null);
			// 创建一个PopupWindow对象
			menuWindow = new PopupWindow(layout, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	
		final	String s = Driver;
			// The popup is shown against search_active, so the runnable checks that view's size
			// and reposts itself every detchTime ms until both width and height are non-zero. Only
			// then are the text and buttons set up.
			final Runnable showPopWindowRunnable = new Runnable() {
				public void run() {
					View view = findViewById(R.id.search_active);

					if (view != null && view.getWidth() > 0
							&& view.getHeight() > 0) {
						menuWindow.showAtLocation(
								(View) findViewById(R.id.search_active),
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

						TextView nearly_info = (TextView) layout
								.findViewById(R.id.nearly_info);

						// From 10000 m the distance is shown in whole kilometres, truncated: 12400
						// gives 12.
						if (dis100 >= 10000) {
							int d = dis100 / 1000;
							nearly_info.setText("查询到最近出租车距离约" + d
									+ "公里，\n约" + Tim + "分钟可达，该车目前为"
									+ ST + "状态，车牌号:" + carNo + "\n是否立即联系司机"+s+"？");
						} else {
							nearly_info.setText("查询到最近出租车距离约" + dis100
									+ "米，\n约" + Tim + "分钟可达，该车目前为"
									+ ST + "状态，车牌号:" + carNo + "\n是否立即联系司机"+s+"？");
						}
						// When CARURL.USER is "0633", a notice is appended here, and the Btn0
						// handler below shows a toast instead of a dial dialog.
						if ("0633".equals(CARURL.USER)) {
							nearly_info.append("\n提示:测试账号无法联系司机,请免费注册为正式用户");
						}

						final CheckBox checkBoxDisInfo = (CheckBox) layout
								.findViewById(R.id.checkBoxDisInfo);

						Button okBtn0 = (Button) layout.findViewById(R.id.Btn0);
						Button noBtn1 = (Button) layout.findViewById(R.id.Btn1);
						okBtn0.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// 将checkbox状态写到参数设置，一直都不提示对话框
								if (checkBoxDisInfo.isChecked()) {
									SharedPreferences.Editor sharedata = getSharedPreferences(
											"awztaxi", MODE_PRIVATE).edit();
									sharedata.putBoolean("DisNearInfo", false);
									sharedata.commit();
								}
								// The number has to pass isGlobalPhoneNumber before any dial
								// dialog is offered.
								if (!PhoneNumberUtils.isGlobalPhoneNumber(Tel))
									Toast.makeText(getApplicationContext(),
											"号码有误!", Toast.LENGTH_SHORT).show();
								else {

									if ("0633".equals(CARURL.USER)) {
										Toast.makeText(
												getApplicationContext(),
												"提示:测试账号无法联系司机,请免费注册为正式用户",
												Toast.LENGTH_SHORT).show();
									} else {
										// 拨打电话
										new AlertDialog.Builder(
												SearchActivity.this)
												.setIcon(
														getResources()
																.getDrawable(
																		R.drawable.login_error_icon))
												.setTitle("拨打电话提示")
												.setMessage(
														"是否立即联系司机?点击[确定]按钮将给司机打电话,请说明是通过“爱打的”找到司机的。\n友情提醒:车辆位置和载客状态是实时变化的,本次查询结果仅供参考。车辆是否预订成功取决于您和司机的协商。车辆行驶中为保证安全司机可能不接电话,请更换为其他车辆。")
												.setNeutralButton(
														"确定",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {

																// isPhone, startTime, CarNum and CarTel are recorded
																// before ACTION_CALL starts, so onResume can measure
																// how long the user was away and offer to book this
																// car.
																dialog.dismiss();
																isPhone = true;
																startTime = System
																		.currentTimeMillis();
																CarNum = carNo;
																CarTel = Tel;
																Log.i("315startTime",
																		startTime
																				+ "");
																Intent intent = new Intent(
																		Intent.ACTION_CALL,
																		Uri
																				.parse("tel:"
																						+ Tel));
																startActivity(intent);
															}
														})
												.setNegativeButton(
														"取消",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
															}
														}).create().show();
									}
								}
								// Btn0 closes the popup whether or not a dial dialog was opened.
								menu_display = false;
								menuWindow.dismiss();
							}
						});

						noBtn1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// 将checkbox状态写到参数设置，一直都不提示对话框
								if (checkBoxDisInfo.isChecked()) {
									SharedPreferences.Editor sharedata = getSharedPreferences(
											"awztaxi", MODE_PRIVATE).edit();
									sharedata.putBoolean("DisNearInfo", false);
									sharedata.commit();
								}
								menu_display = false;
								menuWindow.dismiss();
							}
						});

						// Once shown, the runnable removes any pending copies of itself from
						// mHandler.
						mHandler.removeCallbacks(this);
					} else {
						mHandler.postDelayed(this, detchTime);
					}
				}
			};
			// menu_display is set at once, before the popup actually appears, so a second call in
			// the meantime takes the close branch.
			mHandler.post(showPopWindowRunnable);
			menu_display = true;
		} else {
			menuWindow.dismiss();
			menu_display = false;
		}

	}

	/**
	 * Loads history slots 0 to 9 from awzhistory into hiss, newest date first. Missing strings
	 * default to "0", so an unused slot has plc "0" and date 0 and sorts last. Every stored date
	 * has to be an integer string like GetDate's output, otherwise parseInt throws.
	 */
	public void GetXml() {
		// 读取历史乘车记录并按日期排序
		List<HIS> hiss0 = new ArrayList<HIS>();
		hiss.clear();

		SharedPreferences sharedata = getSharedPreferences("awzhistory", MODE_PRIVATE);

		for (int i = 0; i < 10; i++) {
			HIS his = new HIS();
			his.plc = sharedata.getString("plc" + i, "0");
			his.lat = sharedata.getInt("his" + i + "_lat", 0);
			his.lng = sharedata.getInt("his" + i + "_lng", 0);
			his.gps = sharedata.getBoolean("his" + i + "_gps", false);
			his.star = sharedata.getFloat("his" + i + "_star", 0);
			his.date = sharedata.getString("his" + i + "_date", "0");
			his.driver = sharedata.getString("driver" + i, "0");
			his.mob = sharedata.getString("driver" + i + "_mob", "0");
			his.taxi = sharedata.getString("taxi" + i, "0");
			hiss0.add(his);
		}

		if (hiss0 != null && hiss0.size() > 0) {
			int[] arr = new int[10];
			for (int i = 0; i < hiss0.size(); i++) {
				arr[i] = Integer.parseInt(hiss0.get(i).date);
			}
			// arr is sorted ascending and walked from the end, so records are appended in
			// descending date order.
			Arrays.sort(arr);
			for (int i = arr.length - 1; i >= 0; i--) {
				for (int j = 0; j < hiss0.size(); j++) {
					// Every slot with this date is copied on the first match and its date set to
					// "-1", so a date that occurs twice in arr adds nothing on its second pass.
					// Each slot is added once, and hiss ends with ten entries.
					if (arr[i] == Integer.parseInt(hiss0.get(j).date)) {
						HIS his = new HIS();
						his.plc = hiss0.get(j).plc;
						his.lat = hiss0.get(j).lat;
						his.lng = hiss0.get(j).lng;
						his.gps = hiss0.get(j).gps;
						his.star = hiss0.get(j).star;
						his.date = hiss0.get(j).date;
						his.driver = hiss0.get(j).driver;
						his.mob = hiss0.get(j).mob;
						his.taxi = hiss0.get(j).taxi;
						hiss.add(his);
						hiss0.get(j).date = "-1";
					}
				}
			}
		}
	}

	/**
	 * Writes hiss back to awzhistory under the same key names GetXml reads, with entry i going to
	 * slot i, so the on-disk slot order becomes the date order; commit writes synchronously.
	 */
	public void WriteXml() {

		SharedPreferences.Editor sharedata = getSharedPreferences("awzhistory",
				MODE_PRIVATE).edit();

		if (hiss != null && hiss.size() > 0)
			for (int i = 0; i < hiss.size(); i++) {
				sharedata.putString("plc" + i, hiss.get(i).plc);
				sharedata.putInt("his" + i + "_lat", hiss.get(i).lat);
				sharedata.putInt("his" + i + "_lng", hiss.get(i).lng);
				sharedata.putBoolean("his" + i + "_gps", hiss.get(i).gps);
				sharedata.putFloat("his" + i + "_star", hiss.get(i).star);
				sharedata.putString("his" + i + "_date", hiss.get(i).date);
				sharedata.putString("driver" + i, hiss.get(i).driver);
				sharedata.putString("driver" + i + "_mob", hiss.get(i).mob);
				sharedata.putString("taxi" + i, hiss.get(i).taxi);
			}

		sharedata.commit();
	}

	/**
	 * Today's local date as yyyyMMdd digits, with month and day zero-padded (month 3 and day 7
	 * become "03" and "07"), so the numeric value grows with the date and GetXml can sort on it.
	 */
	public String GetDate() {

		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		String m = mMonth + "";
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		String d = mDay + "";
		if (mMonth < 10)
			m = "0" + m;
		if (mDay < 10)
			d = "0" + d;
		String date = mYear + m + d;
		return date;
	}

	/**
	 * 保存乘车记录并提交订单到服务器
	 */
	private void PostToSrv(String driver, String mob, String taxi) {
		Boolean bRst = false;
		String date = GetDate();

		// Records the ride in the history and then submits the order. An exception in GetXml or
		// WriteXml skips the order entirely and shows the error toast; PostOrder handles its own
		// network errors.
		try {
			GetXml();
			int i = 0;
			// The first entry with plc "0" is filled. Setting i to 99 ends the loop and the
			// increment leaves i at 100, so i == 100 means a free slot was found, and i == 10
			// means all ten slots were in use.
			for (i = 0; i < 10; i++) {
				if ("0".equals(hiss.get(i).plc)) {
					hiss.get(i).plc = "请修改打车地点";
					hiss.get(i).lat = iLAT;
					hiss.get(i).lng = iLNG;
					hiss.get(i).gps = isGPS;
					hiss.get(i).star = 0;
					hiss.get(i).date = date;
					hiss.get(i).driver = driver;
					hiss.get(i).mob = mob;
					hiss.get(i).taxi = taxi;
					i = 99;
				}
			}
			if (i == 100) {
				WriteXml();

				Toast
						.makeText(SearchActivity.this, "乘车记录已保存,请修改打车地点",
								Toast.LENGTH_SHORT).show();

			} else {

				// With no free slot, the last entry after GetXml's sort, the oldest date, is
				// overwritten below.
				Toast.makeText(SearchActivity.this,
						"只能保存十个历史记录！系统自动删除最早的一条乘车记录。",
						Toast.LENGTH_SHORT).show();

				// 覆盖最早的一条记录（按日期倒序排在最后）
				hiss.get(hiss.size() - 1).plc = "请长按修改乘车地点";
				hiss.get(hiss.size() - 1).lat = iLAT;
				hiss.get(hiss.size() - 1).lng = iLNG;
				hiss.get(hiss.size() - 1).gps = isGPS;
				hiss.get(hiss.size() - 1).star = 0;
				hiss.get(hiss.size() - 1).date = date;
				hiss.get(hiss.size() - 1).driver = driver;
				hiss.get(hiss.size() - 1).mob = mob;
				hiss.get(hiss.size() - 1).taxi = taxi;

				WriteXml();

			}

			SharedPreferences sharedata = getSharedPreferences("awztaxi", MODE_PRIVATE);
			String mUser = sharedata.getString("mUser", "");

			// Only a server reply of exactly "1" shows the confirmation; a false result shows
			// nothing here.
			bRst = PostOrder(PosID, taxi, mUser);
			if (bRst)
				Toast
						.makeText(
								SearchActivity.this,
								"乘车订单已提交,请在约定的地点等候车辆。如果您失约将会影响您的打车信誉，如果司机违约请您进行投诉。",
								Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			Log.i("461-exception-SearchAcvity:", "WriteXml");

			Toast.makeText(getApplicationContext(),
					"保存乘车记录出错 :( 当前的乘车记录未被保存。", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 隐去标题bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.search_active);
		// search_car and search_car0 set their texts, also before the first search ends.
		btn_go = (Button) findViewById(R.id.btn_go);
		btn_go0 = (Button) findViewById(R.id.btn_go0);
		hiss = new ArrayList<HIS>();
		is0 = true;
		isPhone = false;

		// The starting intent must carry Lat and Lng as E6 ints and isGPS. Dividing by 1e6 gives
		// degrees: 30123456 becomes 30.123456.
		bundle = getIntent().getExtras();
		iLAT = bundle.getInt("Lat");
		iLNG = bundle.getInt("Lng");
		LAT = iLAT / 1e6;
		LNG = iLNG / 1e6;
		isGPS = bundle.getBoolean("isGPS");

		// Resetting the static flag makes this instance's first createMap call run
		// initMapActivity.
		isFirst = true;

		myDialog = new ProgressDialog(SearchActivity.this);
		myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myDialog.setMessage("正在查找附近空闲出租车...");
		myDialog.show();

		// The first search runs off the main thread, and its result comes back through handler.
		new ExcuteRunnable("").start();

	}

	@Override
	protected void onPause() {
		// Stops the shared map manager, which createMap starts again on resume; the call duration
		// computed here is only logged.
		BMapApp app = (BMapApp) this.getApplication();
		if (app.mBMapMan != null) {
			app.mBMapMan.stop();
		}
		Log.i("558-onPause:", "isFirst:" + isFirst);
		if (isPhone) {
			Log.i("567-onPause:", "isPhone");
			long phoneTime = (System.currentTimeMillis() - startTime) / 1000;
			Log.i("563 onPause phoneTime", phoneTime + "秒");

		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// createMap runs on every resume and rebuilds the map and overlay from the current cars.
		// After a call placed from this screen, being away 50 s or more brings up the booking
		// prompt; a shorter absence only clears isPhone.
		createMap();
		Log.i("574-onResume:", "isFirst:" + isFirst);
		if (isPhone) {
			Log.i("576-onResume:", "isPhone");
			long phoneTime = (System.currentTimeMillis() - startTime) / 1000;
			Log.i("578onResume phoneTime", phoneTime + "秒");
			isPhone = false;
			if (phoneTime >= 50) {
				new AlertDialog.Builder(SearchActivity.this).setTitle("用车确认")
						.setMessage("系统检测到您联系了司机，是否预订该车?")// 设置内容
						.setPositiveButton("确定",// 设置确定按钮
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 点击"确认"后的操作
										Log.i("589:", "确定");
										isPhone = false;
										// The driver name is sent as "0". CarTel becomes the
										// history's mob, and CarNum becomes its taxi and the
										// order's CarNo.
										PostToSrv("0", CarTel, CarNum);
									}
								}).setNegativeButton("取消", null).show();
			}
		}

		super.onResume();
	}

	class ExcuteRunnable extends Thread {
		private String dat;

		ExcuteRunnable(String dat) {
			this.dat = dat;
		}

		/**
		 * Every exception from GetCarNearby, which wraps network and parse errors, becomes message
		 * 1.
		 */
		public void run() {
			try {
				Log.i("104-SearchActivity:", "Thread_run");
				GetCarNearby();
				Log.i("107-SearchActivity:", "Thread_search_car(null) ok");
				// handler was created on the main thread, so handleMessage runs there. 0 ends in
				// search_cars and the nearest-car popup; 1 (the search failed) only says so.
				handler.sendEmptyMessage(0);
			} catch (Exception e) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	/*
	 * 地图上的车辆图层
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {
		/**
		 * One item per car, added in the same order as cars at construction, so index i here and
		 * in cars name the same car; onTap relies on this.
		 */
		private List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		Context mContext;
		private Drawable marker;

		/**
		 * Builds the items from cars as it stands when the overlay is created; createMap passes ym
		 * false. A car whose Lat/Lon do not parse keeps 0,0 and is still added. populate has to
		 * run after the list is filled.
		 */
		public OverItemT(Drawable marker, Context context, boolean ym) {

			super(boundCenterBottom(marker));

			mContext = context;
			this.marker = marker;
			if (mPopView != null)
				mPopView.setVisibility(View.INVISIBLE);

			if (ym && LAT != 0) {
				new GeoPoint(35422769, 119533325);
				GeoPoint pointCur1 = new GeoPoint((int) (LAT * 1e6),
						(int) (LNG * 1e6));

				GeoPoint pointCur0 = pointCur1;
				if (isGPS)
					pointCur0 = CoordinateConvert
							.bundleDecode(CoordinateConvert
									.fromWgs84ToBaidu(pointCur1));

			} else if (cars != null && cars.size() > 0) {
				for (int i = 0; i < cars.size(); i++) {
					int geoLat = 0;
					int geoLng = 0;
					try {
						geoLat = Integer.parseInt(cars.get(i).getLat());
						geoLng = Integer.parseInt(cars.get(i).getLon());
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("mapinfo------overitem----->>"
								+ e.toString());
					}
					GeoPoint gp0 = new GeoPoint(geoLat, geoLng);
					GeoPoint gp = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(gp0));

					mGeoList.add(new OverlayItem(gp, ("p" + i), cars.get(i)
							.getTel()));
					System.out.println("799-mGeoList.size()=" + mGeoList.size());
				}
			}
			populate(); // createItem(int) 方法构造item。一旦有了数据，在调用其它方法前，首先调用这个方法
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Draws the passenger position, converted when isGPS, as a red dot of radius 4, a red
			// ring of radius 20 and the marker1 bitmap. This happens only when LAT and LNG are
			// both non-zero. The car markers come from super.draw with the marker2 drawable passed
			// to the constructor.
			Projection projection = mapView.getProjection();
			System.out.println("811-mGeoList.size=" + size());
			GeoPoint pointCur1 = new GeoPoint(35422769, 119533325);
			GeoPoint pointCur0 = pointCur1;
			if (LAT != 0 && LNG != 0) {
				pointCur1 = new GeoPoint((int) (LAT * 1e6), (int) (LNG * 1e6));
				if (isGPS)
					pointCur0 = CoordinateConvert
							.bundleDecode(CoordinateConvert
									.fromWgs84ToBaidu(pointCur1));
				else
					pointCur0 = pointCur1;
			} else
				new GeoPoint(35422769, 119533325);

			int index;
			if (LAT != 0 && LNG != 0) {
				Point screenPts = new Point();
				// 将地理坐标系统转为屏幕坐标系统
				projection.toPixels(pointCur0, screenPts);

				// 准备画笔
				Paint mCirclePaint = new Paint();
				mCirclePaint.setAntiAlias(true);
				mCirclePaint.setColor(Color.RED);// 红色画笔
				mCirclePaint.setAlpha(200);// 透明度
				mCirclePaint.setStyle(Paint.Style.FILL);

				// 画实心小圆
				canvas.drawCircle(screenPts.x, screenPts.y, 4, mCirclePaint);
				// 画外圈圆
				mCirclePaint.setAntiAlias(true);
				mCirclePaint.setColor(Color.RED);// 红色画笔
				mCirclePaint.setAlpha(150);// 透明度
				mCirclePaint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(screenPts.x, screenPts.y, 20, mCirclePaint);

				Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.marker1);
				// The bitmap is offset by half its width and its full height, so its bottom centre
				// sits on the point.
				canvas.drawBitmap(bm, (screenPts.x - (bm.getWidth() / 2)),(screenPts.y - bm.getHeight()), null);

			}
			for (index = size() - 1; index >= 0; index--) {
				OverlayItem overLayItem = getItem(index); // 得到给定索引的item

				overLayItem.getTitle();
				// 把经纬度变为本地坐标
				projection.toPixels(overLayItem.getPoint(), null);
			}
			super.draw(canvas, mapView, shadow); // 调用父类
			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int i) {
			// createItem and size both read mGeoList, from which populate builds the overlay's
			// items.
			return mGeoList.get(i);
		}

		@Override
		public int size() {
			return mGeoList.size();
		}

		@Override
		protected boolean onTap(final int i) {

			// Shows the bubble for car i. It focuses the item, moves mPopView to the item's point
			// and fills tv_info with the plate, rounded distance, minutes, state, last fix time,
			// heading and phone. It then centres the map there and makes the text dial when
			// clicked.
			System.out.println("877-onTap(i)------------>i=" + i);
			if (mPopView != null)
				mPopView.setVisibility(View.INVISIBLE);

			// When cars is null or empty, only the bubble is hidden, and the tap is still reported
			// as handled.
			if (cars != null && cars.size() > 0) {
				setFocus(mGeoList.get(i));

				String State = cars.get(i).getState();
				String St = "载客";
				if (State.equals("0"))
					St = "空车";
				else if (State.equals("1"))
					St = "载客";

				int geoLat = 0;
				int geoLng = 0;
				try {
					geoLat = Integer.parseInt(cars.get(i).getLat());
					geoLng = Integer.parseInt(cars.get(i).getLon());
				} catch (NumberFormatException e) {
					// As in the constructor, a car whose position does not parse is at 0,0.
				}

				// pCur is computed from the car's raw Lat/Lon in the same way the constructor
				// placed pt.
				GeoPoint pCur = CoordinateConvert
						.bundleDecode(CoordinateConvert
								.fromWgs84ToBaidu(new GeoPoint(geoLat, geoLng)));
				GeoPoint pt = mGeoList.get(i).getPoint();

				mMapView.updateViewLayout(mPopView, new MapView.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						pt, MapView.LayoutParams.BOTTOM_CENTER));
				mPopView.setVisibility(View.VISIBLE);
				TextView tView = (TextView) mPopView
						.findViewById(R.id.tv_info);

				// 乘客位置
				GeoPoint pPer = new GeoPoint(
						(int) (((LAT != 0) && (LNG != 0)) ? LAT * 1e6 : 35422769),
						(int) (((LAT != 0) && (LNG != 0) ? LNG * 1e6 : 119533325)));
				GeoPoint pointPer = pPer;
				if (isGPS)
					pointPer = CoordinateConvert
							.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(pPer));

				int dis = (int) ((111000.0
						* Math.abs(pointPer.getLatitudeE6() - pCur.getLatitudeE6())
						/ (1e6) + 90460.0
						* Math.abs(pointPer.getLongitudeE6()
								- pCur.getLongitudeE6()) / 1e6));

				// Same estimate and rounding as the nearest-car search: 1550 m gives 4 minutes and
				// is shown as 1600 m.
				int Tim = dis / 500 + 1;
				if (dis > 100)
					dis = dis / 100 * 100 + 100;

				// Only distances under 100 m before rounding reach this branch, because rounding
				// never lowers a value above 100. Exactly 100 stays 100 and is shown in metres
				// with minutes.
				if (dis < 100)
					tView.setText("车号:" + cars.get(i).getCarNo() + ",距离约:"
							+ dis + "米,建议直接挥手召车 \n该车目前为" + St
							+ "状态\n获取最新位置时间:" + cars.get(i).getLastTime());
				else {
					// From 10000 m the distance is shown in whole kilometres, truncated: 12400
					// shows 12.
					if (dis >= 10000) {
						dis = dis / 1000;
						tView.setText("车号:" + cars.get(i).getCarNo() + ",距离约:"
								+ dis + "公里,约" + Tim + "分钟可达 \n该车目前为"
								+ St + "状态\n获取最新位置时间:"
								+ cars.get(i).getLastTime());
					} else
						tView.setText("车号:" + cars.get(i).getCarNo() + ",距离约:"
								+ dis + "米,约" + Tim + "分钟可达 \n该车目前为" + St
								+ "状态\n获取最新位置时间:" + cars.get(i).getLastTime());
				}
				String MoreInf = MoreInfo(pointPer, pCur, cars.get(i)
						.getDirect(), cars.get(i).getSpeed());
				tView.append("\n" + MoreInf);
				if ("0633".equals(CARURL.USER)) {
					tView.append("\n测试账号无法看到司机号码,请免费注册为正式用户");
				} else {
					tView.append("\n电话:" + cars.get(i).getTel() + " 点击此处可与司机通话");
				}
				mMapView.getController().setCenter(pt);
				tView.setOnClickListener(new View.OnClickListener() {
					// 在匿名内部类中使用到了局部变量i，需要将局部变量i声明为final的
					@Override
					public void onClick(View v) {
						// The click reads cars.get(i) when it happens, so it uses whatever cars
						// holds at that moment.
						if (!PhoneNumberUtils.isGlobalPhoneNumber(cars.get(i)
								.getTel())) {
							Toast.makeText(mContext, "号码有误!",
									Toast.LENGTH_SHORT).show();
						} else {
							if ("0633".equals(CARURL.USER)) {
								Toast.makeText(
										getApplicationContext(),
										"提示:测试账号无法联系司机,请免费注册为正式用户",
										Toast.LENGTH_SHORT).show();
							} else {
								// 拨打电话
								new AlertDialog.Builder(SearchActivity.this)
										.setIcon(
												getResources()
														.getDrawable(
																R.drawable.login_error_icon))
										.setTitle("拨打电话提示")
										.setMessage(
												"是否立即联系司机?点击[确定]按钮将给司机打电话,请说明是通过“爱打的”找到司机的。\n友情提醒:车辆位置和载客状态是实时变化的,本次查询结果仅供参考。车辆是否预订成功取决于您和司机的协商。车辆行驶中为保证安全司机可能不接电话,请更换为其他车辆。")
										.setNeutralButton(
												"确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {

														dialog.dismiss();
														// Same call bookkeeping as in DisplayNearly, so
														// onResume's booking prompt works for calls started
														// from either place.
														isPhone = true;
														CarTel = cars.get(i)
																.getTel();
														CarNum = cars.get(i)
																.getCarNo();
														startTime = System
																.currentTimeMillis();
														Log.i(
																"1121startTime",
																startTime + "");
														Intent intent = new Intent(
																Intent.ACTION_CALL,
																Uri
																		.parse("tel:"
																				+ cars
																						.get(
																								i)
																						.getTel()));
														mContext
																.startActivity(intent);
													}
												})
										.setNegativeButton(
												"取消",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).create().show();
							}
						}
					}
				});
			}
			return true;

		}

		@Override
		public boolean onTap(GeoPoint arg0, MapView arg1) {
			// Any tap on the map hides the bubble before the superclass handles the tap.
			if (mPopView != null)
				mPopView.setVisibility(View.INVISIBLE);
			return super.onTap(arg0, arg1);
		}

		/**
		 * Describes a moving car for the bubble. Speed and Direct must be integer strings, or
		 * parseInt throws out of onTap. A speed of 0 or less gives only the stationary text.
		 * Direct is read as degrees clockwise from north: 0–15 and 346–360 north, 16–75
		 * north-east, 76–104 east, and so on round the compass. A value outside 0–360 gets no
		 * direction word.
		 */
		public String MoreInfo(GeoPoint pPer, GeoPoint pCur, String Direct,
				String Speed) {
			int sp = Integer.parseInt(Speed);
			String rtnStr = "";
			if (sp > 0) {
				int Dir = Integer.parseInt(Direct);

				rtnStr = "行驶方向:";
				if ((Dir >= 0 && Dir <= 15) || (Dir > 345 && Dir <= 360))
					rtnStr += "北";
				else if (Dir > 15 && Dir <= 75)
					rtnStr += "东北";
				else if (Dir > 75 && Dir < 105)
					rtnStr += "东";
				else if (Dir >= 105 && Dir <= 165)
					rtnStr += "东南";
				else if (Dir > 165 && Dir < 195)
					rtnStr += "南";
				else if (Dir >= 195 && Dir <= 255)
					rtnStr += "西南";
				else if (Dir > 255 && Dir < 285)
					rtnStr += "西";
				else if (Dir >= 285 && Dir <= 345)
					rtnStr += "西北";
				rtnStr += ",速度:" + Speed + "公里/小时";

				int x1 = pPer.getLongitudeE6();
				int x2 = pCur.getLongitudeE6();
				int y1 = pPer.getLatitudeE6();
				int y2 = pCur.getLatitudeE6();
				int x = x2 - x1;
				int y = y2 - y1;
				// x and y are the car's east and north offset from the passenger in E6 units. Each
				// clause pairs the car's quadrant with a 106-degree heading window pointing back
				// toward the passenger. Every other case, including x and y both zero, reads as
				// moving away. Example: a car north-east of the passenger (x >= 0, y > 0) heading
				// 225 is approaching.
				if ((x >= 0 && y > 0 && Dir >= 172 && Dir <= 278)
						|| (x < 0 && y >= 0 && Dir >= 82 && Dir <= 188)
						|| (x < 0 && y < 0 && ((Dir >= 0 && Dir <= 98) || (Dir >= 352 && Dir <= 360)))
						|| (x > 0 && y <= 0 && ((Dir >= 262 && Dir <= 360) || (Dir >= 0 && Dir <= 8))))
					rtnStr += ",正靠近您";
				else
					rtnStr += ",正远离您";

			} else
				rtnStr = "该车目前静止,可电话联系司机叫车";
			return rtnStr;
		}

	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}

	/**
	 * 返回按钮
	 * 
	 * @param v
	 *            返回
	 */
	public void locate_back(View v) {
		if (menu_display) {// 不再弹出菜单
			menuWindow.dismiss();
			menu_display = false;
		}
		finish();
	}

	/**
	 * 查看车辆列表按钮
	 * 
	 * @param v
	 *            返回
	 */
	public void search_list(View v) {
		if (menu_display) {// 不再弹出菜单
			menuWindow.dismiss();
			menu_display = false;
		}
		// Hands the same E6 position and isGPS flag to SearchList and finishes, so this screen is
		// not left on the back stack.
		Intent intent = new Intent();
		intent.setClass(SearchActivity.this, SearchList.class);
		Bundle bundle = new Bundle();
		bundle.putInt("Lat", iLAT);
		bundle.putInt("Lng", iLNG);
		bundle.putBoolean("isGPS", isGPS);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * 刷新全部车辆
	 * 
	 * @param v
	 */
	public void search_car(View v) {
		// Shows a fresh spinner and starts a search for all cars; is0 is set before the thread
		// starts, because GetCarNearby reads it to choose st.
		btn_go.setText("刷新全部");
		myDialog = new ProgressDialog(SearchActivity.this);
		myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myDialog.setMessage("正在查找附近出租车...");
		myDialog.show();
		is0 = false;
		if (menu_display) {// 不再弹出菜单
			menuWindow.dismiss();
			menu_display = false;
		}

		new ExcuteRunnable("").start();

	}

	public void search_car0(View v) {
		// Same as search_car, but it asks for idle cars only (is0 true).
		btn_go0.setText("刷新空闲");
		myDialog = new ProgressDialog(SearchActivity.this);
		myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myDialog.setMessage("正在查找附近空闲出租车...");
		myDialog.show();
		is0 = true;
		if (menu_display) {// 不再弹出菜单
			menuWindow.dismiss();
			menu_display = false;
		}

		new ExcuteRunnable("").start();

	}

	public void search_cars() {
		// Called from handler after a successful search. Without a position it only shows a toast.
		// Otherwise it rebuilds the map from cars and writes the car count to the status text, or
		// a no-cars hint for an empty list. Anything thrown while rebuilding turns into the
		// failure text.
		btn_go = (Button) findViewById(R.id.btn_go);
		btn_go0 = (Button) findViewById(R.id.btn_go0);
		editText = (TextView) findViewById(R.id.textview);
		if (LAT == 0 || LNG == 0) {
			Toast.makeText(SearchActivity.this, "请先确定您的位置!请返回找车界面选择您的位置",
					Toast.LENGTH_SHORT).show();
		} else
			try {

				Log.i("766-search_cars:", "isFirst:" + isFirst);
				createMap();
				if (cars != null) {
					if (cars.size() > 0) {
						editText.setText("请选择车辆  共找到" + cars.size() + "辆车");
					}
					if (cars.size() == 0) {
						editText.setText("附近可能没有车,可刷新重新搜索");
					}
				} else
					editText.setText("附近车辆");
			} catch (Throwable e) {
				editText.setText("获取附近出租车信息失败 请返回重试");
				e.printStackTrace();
			}

	}

	// -------------地图--------------

	/**
	 * 创建百度地图
	 */
	private void createMap() {
		// The BMapManager lives on the application object. It is created and initialised with the
		// app key on first use and started on every call; onPause stops it.
		BMapApp app = (BMapApp) this.getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			/*
			 * 如果BMapManager没有初始化则初始化BMapManager
			 */
			app.mBMapMan.init(app.mStrKey, new BMapApp.MyGeneralListener());
		}

		app.mBMapMan.start();
		try {
			if (isFirst) {
				super.initMapActivity(app.mBMapMan);
				isFirst = false;
			}

			mMapView = (MapView) findViewById(R.id.bmapView);
			mMapView.setBuiltInZoomControls(true);
			mMapView.setDrawOverlayWhenZooming(true);

			// The centre falls back to a fixed E6 point when the position is unknown; a GPS
			// position is converted first.
			GeoPoint pointCur1 = new GeoPoint(35422769, 119533325);
			GeoPoint pointCur0 = pointCur1;
			if (LAT != 0 && LNG != 0) {

				pointCur1 = new GeoPoint((int) (LAT * 1e6), (int) (LNG * 1e6));
				if (isGPS)
					pointCur0 = CoordinateConvert
							.bundleDecode(CoordinateConvert
									.fromWgs84ToBaidu(pointCur1));
				else
					pointCur0 = pointCur1;
			} else
				new GeoPoint(35422769, 119533325);
			mMapView.getController().setCenter(pointCur0);
			mMapView.getController().setZoom(15);
			// Old overlays are cleared, so each call leaves one car overlay built from the current
			// cars.
			mMapView.getOverlays().clear();
			Drawable marker2 = getResources()
					.getDrawable(R.drawable.marker2);

			marker2.setBounds(0, 0, marker2.getIntrinsicWidth(), marker2
					.getIntrinsicHeight());
			mMapView.getOverlays().add(new OverItemT(marker2, this, false));

			// 创建弹出信息框
			mPopView = super.getLayoutInflater()
					.inflate(R.layout.popview, null);

			// A fresh bubble view is added with no geo point and hidden; onTap later gives it a
			// point through updateViewLayout.
			mMapView.addView(mPopView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,null, MapView.LayoutParams.TOP_LEFT));

			mPopView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					TextView view = (TextView) mMapView.findViewById(R.id.tv_info);

				}
			});
			mPopView.setVisibility(View.INVISIBLE);
		} catch (Exception e) {

		}

	}


	public void GetCarNearby() {
		// Runs on the worker thread and replaces cars with the server's answer for the current
		// position. st is 0 for idle cars only and 1 for all cars. The t parameter makes each
		// request URL differ.
		int st = 1;
		String xmlUrlPath = "";
		SharedPreferences sharedata = getSharedPreferences("awztaxi", MODE_PRIVATE);
		String mUser = sharedata.getString("mUser", "");
		if (is0)
			st = 0;
		// A GPS position is sent as it is with isGPS=1. Otherwise isGPS=2 is sent with the point
		// computed below.
		if (isGPS) {
			xmlUrlPath = CARURL.URL + "GetNearCarPos3.asp?" + "isGPS=" + "1"
					+ "&st=" + st + "&Lat=" + iLAT + "&Lon=" + iLNG + "&t="
					+ System.currentTimeMillis() + "&uid=" + mUser;
		} else {
			GeoPoint G1 = new GeoPoint(iLAT, iLNG);
			GeoPoint G2 = CoordinateConvert.bundleDecode(CoordinateConvert
					.fromWgs84ToBaidu(G1));

			// Per axis this is G1 minus the offset that fromWgs84ToBaidu adds at G1. Example: if
			// the conversion adds 300 E6 units of latitude, ilat is iLAT - 300.
			int ilat = 2 * G1.getLatitudeE6() - G2.getLatitudeE6();
			int ilng = 2 * G1.getLongitudeE6() - G2.getLongitudeE6();

			xmlUrlPath = CARURL.URL + "GetNearCarPos3.asp?" + "isGPS=" + "2"
					+ "&st=" + st + "&Lat=" + ilat + "&Lon=" + ilng + "&t="
					+ System.currentTimeMillis() + "&uid=" + mUser;
		}
		try {
			// On any failure cars keeps its previous value, which may still be null, and the
			// thread reports the failure (1), so those cars are not shown again as found now.
			cars = URLReadXmlByPull(xmlUrlPath);
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapped as unchecked, so ExcuteRunnable's catch sends message 1.
			throw new RuntimeException(e);
		}

	}

	public static List<CarPos> URLReadXmlByPull(String xmlUrlPath)
			throws Exception {
		// Streams XML from the URL through a pull parser decoding UTF-8. Each ResultBack start tag
		// opens a new CarPos, and the known child tags copy their text into it. The ResultBack end
		// tag appends it, so the list follows document order. An empty response gives an empty
		// list, and network or XML errors propagate to the caller.
		List<CarPos> listCarPos = new ArrayList<CarPos>();
		CarPos carPos = null;
		URL url = new URL(xmlUrlPath);
		XmlPullParserFactory pullParserFactory;

		pullParserFactory = XmlPullParserFactory
				.newInstance();
		XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
		Log.i("680-URLReadXmlByPull", "getXML......");
		InputStream in = url.openConnection().getInputStream();
		xmlPullParser.setInput(in, "UTF-8");
		Log.i("684-RLReadXmlByPull", "PullParseXML....start....");
		int eventType = xmlPullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getName is null for text events; the switch acts only on start and end tags.
			String nodeName = xmlPullParser.getName();
			switch (eventType) {
			case XmlPullParser.END_TAG:
				if ("ResultBack".equals(nodeName))
					listCarPos.add(carPos);
				break;
			case XmlPullParser.START_TAG:
				if ("ResultBack".equals(nodeName))
					carPos = new CarPos();

				// nextText consumes the element's text and its end tag, so the END_TAG branch
				// never sees the fields read here. Fields before the first ResultBack are ignored.
				if ("Result".equals(nodeName) && carPos != null)
					carPos.setResult(xmlPullParser.nextText());
				if ("CarNo".equals(nodeName) && carPos != null)
					carPos.setCarNo(xmlPullParser.nextText());
				if ("Driver".equals(nodeName) && carPos != null)
					carPos.setDrv(xmlPullParser.nextText());
				if ("Tel".equals(nodeName) && carPos != null)
					carPos.setTel(xmlPullParser.nextText());
				if ("Lat".equals(nodeName) && carPos != null)
					carPos.setLat(xmlPullParser.nextText());
				if ("Lon".equals(nodeName) && carPos != null)
					carPos.setLon(xmlPullParser.nextText());
				if ("LastTime".equals(nodeName) && carPos != null)
					carPos.setLastTime(xmlPullParser.nextText());
				if ("Dis".equals(nodeName) && carPos != null)
					carPos.setDis(xmlPullParser.nextText());
				if ("Speed".equals(nodeName) && carPos != null)
					carPos.setSpeed(xmlPullParser.nextText());
				if ("Direct".equals(nodeName) && carPos != null)
					carPos.setDirect(xmlPullParser.nextText());
				if ("State".equals(nodeName) && carPos != null)
					carPos.setState(xmlPullParser.nextText());
				// PosID is also read only after a ResultBack has started, and the last one read
				// wins.
				if ("PosID".equals(nodeName) && carPos != null)
					PosID = xmlPullParser.nextText();
				break;

			}
			eventType = xmlPullParser.next();
		}
		in.close();

		return listCarPos;
	}

	/**
	 * 提交订单
	 * 
	 * @param PosID
	 * @param CarNo
	 * @param mUser
	 * @return
	 */

	private boolean PostOrder(String PosID, String CarNo, String mUser) {
		// Sends PosID, the user's mobile (Mob) and CarNo as a UTF-8 form POST to PostOrder.asp,
		// synchronously on the calling thread. Returns true only for status 200 with a body of
		// exactly "1"; "0", "-1", "-2" and every other body give false.
		boolean rst = false;

		String uriAPI = CARURL.URL + "PostOrder.asp";
		Log.i("611-PostOrder CARURL.URL", uriAPI);

		HttpPost httpRequest = new HttpPost(uriAPI);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PosID", PosID));
		params.add(new BasicNameValuePair("Mob", mUser));
		params.add(new BasicNameValuePair("CarNo", CarNo));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse = client.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				Log.i("634-POST", strResult);
				if ("1".equals(strResult))
					rst = true;
				else if ("0".equals(strResult))
					rst = false;
				else if ("-1".equals(strResult))
					rst = false;
				else if ("-2".equals(strResult))
					rst = false;
			} else {
				// A non-200 status shows the status line in a toast, and the method returns false.
				Log.i("646-POST Error Response", httpResponse.getStatusLine()
						.toString());
				Toast.makeText(
						SearchActivity.this,
						"订单上传失败！请稍后再试." + "错误信息:"
								+ httpResponse.getStatusLine().toString(),
						Toast.LENGTH_SHORT).show();
			}
			client.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			Log.i("652-POST Exception", String.valueOf(e.getMessage()));
			Toast.makeText(SearchActivity.this,
					"订单上传失败！请稍后再试." + "错误信息:" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.i("658-POSTException", String.valueOf(e.getMessage()));
			Toast.makeText(SearchActivity.this,
					"订单上传失败！请稍后再试." + "错误信息:" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("664-POSTException", String.valueOf(e.getMessage()));
			Toast.makeText(SearchActivity.this,
					"订单上传失败！请稍后再试." + "错误信息:" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return rst;

	}

}
