/*
 * Shows taxis near a position passed in the launch extras, lets the user phone a driver, and keeps
 * a ten-slot ride history in SharedPreferences. The first onResume and the two search buttons each
 * start an ExcuteRunnable thread that runs GetCarNearby. GetCarNearby builds the query URL and
 * fills cars through URLReadXmlByPull. The thread then posts what 0 or 1 to handler, which on the
 * main thread runs search_cars, initData and drawData to turn each car into a list row with
 * distance, bearing from getDirect and motion text from MoreInfo. Tapping a row dials the driver
 * and records isPhone and startTime, which the next onResume uses to offer saving the ride through
 * PostToSrv, GetXml and WriteXml.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchList extends Activity {
	
	
	// 当前位置是否为GPS(WGS-84)坐标
	private boolean isGPS;
	
	/**
	 * Row maps built by initData; each map holds the keys that drawData binds to the item layout.
	 */
	private List<Map<String, Object>> contents;

	SimpleAdapter adapter;
	private ListView listView;
	/**
	 * Written by the background thread in GetCarNearby and read on the main thread by initData and
	 * the item click handler; a row's "ID" is an index into this list.
	 */
	private List<CarPos> cars = null;
	public ProgressDialog myDialog = null;
	/**
	 * Set from the last PosID tag of any parsed reply; it is static, so it is shared by all
	 * instances.
	 */
	private static String PosID;

	/**
	 * Launch position in millionths of a degree, as read from the extras; LAT and LNG below hold
	 * the same position in degrees.
	 */
	private int iLAT;
	private int iLNG;
	private double LAT;
	private double LNG;
	
	private Button btn_go;
	private Button btn_go0;
	private TextView editText;
	/**
	 * True asks the server for free cars only (st=0), false for all cars (st=1).
	 */
	private boolean is0;
	
	Bundle bundle;
	
	/**
	 * History entries, filled by GetXml from newest to oldest date and written back in that order
	 * by WriteXml.
	 */
	private List<HIS> hiss = null;
	/**
	 * Set when a call starts; onResume compares it with the current time to see how long the user
	 * was away.
	 */
	long startTime = 0;
	/**
	 * Marks that a call was started from this screen, so the next onResume measures the call;
	 * onResume clears it.
	 */
	private boolean isPhone = false;
	private String CarTel;
	private String CarNum;
	/**
	 * Ensures the automatic first search runs only once, on the first onResume.
	 */
	private boolean isFirst;

	// 读取历史记录,按日期从新到旧排列
	public void GetXml() {
		// Always loads exactly ten slots, keys suffixed 0 to 9; a missing slot reads as plc "0"
		// and date "0", which PostToSrv treats as empty.
		ArrayList<HIS> hiss0 = new ArrayList<HIS>();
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
		if (hiss0 == null || hiss0.size() <= 0)
			return;
		// Dates are yyyyMMdd strings; a non-numeric one makes parseInt throw, and PostToSrv
		// catches that.
		int[] arr = new int[10];
		for (int i = 0; i < hiss0.size(); i++) {
			arr[i] = Integer.parseInt(hiss0.get(i).date);
		}
		Arrays.sort(arr);
		// Walks the sorted dates from largest to smallest and copies every entry with that date
		// into hiss. Marking a copied entry's date "-1" keeps equal dates from being copied twice.
		// For dates 7, 0, 3 the order becomes 7, 3, 0, and each entry dated 0 is copied once when
		// the first 0 is reached.
		for (int i = arr.length - 1; i >= 0; i--) {
			for (int j = 0; j < hiss0.size(); j++) {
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

	// 写入历史记录
	public void WriteXml() {
		// Writes hiss back to slots 0 onward, so slot numbers follow the sorted order rather than
		// the order they were read in.
		SharedPreferences.Editor sharedata = getSharedPreferences("awzhistory",
				MODE_PRIVATE).edit();
		if (hiss != null && hiss.size() > 0) {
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
		}

		// commit writes the changes synchronously before returning.
		sharedata.commit();
	}

	// 获得日期
	public String GetDate() {
		// Builds yyyyMMdd with zero-padded month and day; for example, month 3 and day 5 give the
		// suffix "0305", so the strings sort correctly as integers in GetXml.
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR); // 获取当前年份
		int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
		String m = mMonth + "";
		int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		String d = mDay + "";
		if (mMonth < 10)
			m = "0" + m;
		if (mDay < 10)
			d = "0" + d;
		String date = "" + mYear + m + d;
		return date;
	}

	/*
	 * 保存乘车记录到历史记录
	 * driver司机 mob电话 taxi车号
	 */
	private void PostToSrv(String driver, String mob, String taxi) {
		String date = GetDate();
		try {
			int i;
			// Reloads the ten slots sorted newest first, so hiss always has ten entries and get(i)
			// for i under 10 is in range.
			GetXml();
			// Fills the first empty slot (plc "0"). Setting i to 99 ends the loop, and the loop's
			// increment makes it 100, which tells a filled slot apart from the normal exit at i ==
			// 10.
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

				Toast.makeText(SearchList.this, "乘车记录已保存,请修改打车地点",
						Toast.LENGTH_SHORT).show();
				return;
			}
			Toast
					.makeText(SearchList.this, "只能保存十个历史记录！系统自动删除最早的一条乘车记录。",
							Toast.LENGTH_SHORT).show();
			// No slot was empty; the last entry in the newest-first order has the smallest date
			// and is overwritten.
			hiss.get(hiss.size() - 1).plc = "请修改乘车地点";
			hiss.get(hiss.size() - 1).lat = iLAT;
			hiss.get(hiss.size() - 1).lng = iLNG;
			hiss.get(hiss.size() - 1).gps = isGPS;
			hiss.get(hiss.size() - 1).star = 0;
			hiss.get(hiss.size() - 1).date = date;
			hiss.get(hiss.size() - 1).driver = driver;
			hiss.get(hiss.size() - 1).mob = mob;
			hiss.get(hiss.size() - 1).taxi = taxi;
			WriteXml();

		} catch (Exception e) {
			Log.i("461-exception-SearchAcvity:", "WriteXml");
			Toast.makeText(getApplicationContext(),
					"保存乘车记录出错 :( 当前的乘车记录未被保存。", Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_list);
		this.listView = (ListView) findViewById(R.id.plc_list);
		btn_go = (Button) findViewById(R.id.btn_go);
		btn_go0 = (Button) findViewById(R.id.btn_go0);
		hiss = new ArrayList<HIS>();
		
		// The first automatic search in onResume asks for free cars only.
		is0 = true;
		isPhone = false;
		isFirst = true;
		// The extras must carry Lat, Lng and isGPS; without extras, bundle is null and getInt
		// throws.
		bundle = getIntent().getExtras();
		iLAT = bundle.getInt("Lat");
		iLNG = bundle.getInt("Lng");
		// Converts millionths of a degree to degrees; for example, 120500000 becomes 120.5.
		LAT = iLAT / 1000000.0;
		LNG = iLNG / 1000000.0;
		isGPS = bundle.getBoolean("isGPS");
		myDialog = new ProgressDialog(this);
		
	}

	/**********************************************************
	* 重写2个方法
	**********************************************************/

    @Override protected void onPause(){
		
		// Only logs the elapsed time; the ride prompt is handled in onResume.
		if(isPhone)
		{
			Log.i("567-onPause:", "isPhone");
			long phoneTime =(System.currentTimeMillis() - startTime)/1000;//拨打电话后经过的时间,秒为单位
			Log.i("563 onPause phoneTime",phoneTime+"秒");

		}
		super.onPause();
    }
    @Override protected void onResume(){
		// phoneTime stays 0 unless returning from a call, so the first-search test below passes on
		// a normal resume.
		long phoneTime = 0;
		if(isPhone)
		{
			Log.i("300-onResume:", "isPhone");
			phoneTime =(System.currentTimeMillis() - startTime)/1000;//拨打电话后经过的时间,秒为单位
			Log.i("302onResume phoneTime",phoneTime+"秒");
			isPhone = false;
			// Only absences of 50 seconds or more after starting a call prompt the user to save
			// the ride.
			if(phoneTime >= 50)
			{
				new AlertDialog.Builder(this).setTitle("用车确认")
				.setMessage("系统检测到您联系了司机，是否预订该车?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Log.i("317:","确定");
								isPhone = false;

								// Saves the ride with driver "0" and the phone and car number
								// remembered when the call was placed.
								PostToSrv("0", CarTel, CarNum);
							}
						}).setNegativeButton("取消", null).show();
			}
		}
		// A long call also blocks this first search until a later resume.
		if(isFirst == true && phoneTime<50)
		{
			myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			myDialog.setMessage("正在刷新附近出租车列表...");
			myDialog.show();
			new ExcuteRunnable("").start();
			isFirst = false;
		}
		super.onResume();

	}
	
	public void btn_back(View v){ 
        this.finish();
    }

	public void search_car(View v) {
		// The label changes to show that pressing again refreshes the list.
		btn_go.setText("刷新全部");

		// 设置ProgressDialog 的进度条风格
		myDialog = new ProgressDialog(this);
		myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// 设置ProgressDialog 提示信息
		myDialog.setMessage("正在查找附近出租车...");

		myDialog.show();

		// is0 must be set before the thread starts, because GetCarNearby reads it to pick the st
		// parameter.
		is0 = false;
		new ExcuteRunnable("").start();
	}

	public void search_car0(View v) {
		btn_go0.setText("刷新空闲");
						
		myDialog = new ProgressDialog(this);
		myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myDialog.setMessage("正在查找附近空闲出租车...");
		myDialog.show();
		is0 = true;
		new ExcuteRunnable("").start();
	}

	/**
	 * Created on the main thread, so handleMessage can touch views. what 0 redraws the list; any
	 * other value (the search failed) closes the dialog and says so, leaving the list as it was.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (myDialog != null) {
				myDialog.dismiss();
			}
			if (msg.what == 0) {
				search_cars();
			} else {
				((TextView) findViewById(R.id.textView)).setText("获取附近出租车信息失败 请返回重试");
			}
		}
	};


	// 在列表中显示查到的附近车辆
	public void search_cars() {
		// btn_go and btn_go0 are assigned here and in onCreate, so search_car and search_car0 can
		// call setText on them before the first search ends.
		btn_go = (Button) findViewById(R.id.btn_go);
		btn_go0 = (Button) findViewById(R.id.btn_go0);
		editText = (TextView) findViewById(R.id.textView);
		// LAT or LNG of 0 means no position was given, so no list is drawn.
		if(LAT == 0 || LNG == 0){
			Toast.makeText(SearchList.this, "请先确定您的位置!请返回找车界面选择您的位置", 
					Toast.LENGTH_SHORT ).show();
			return;
		}

		try {
			// cars is null until the first fetch succeeds; an empty list keeps the old rows on
			// screen and only shows the message.
			if (cars != null) {
				if (cars.size() > 0) {
					editText.setText("请选择车辆" + "  共找到" + cars.size() + "辆车");
					if (contents != null) {
						contents.clear();
					}
					contents = initData();
					drawData(contents);
				}
				if (cars.size() == 0) {
					editText.setText("附近可能没有车,可刷新重新搜索");
					Toast.makeText(SearchList.this, "附近可能没有车,可刷新重新搜索", 
							Toast.LENGTH_SHORT ).show();
				}
			} else {
				editText.setText("附近车辆");
			}
		} catch (Throwable e) {
			editText.setText("获取附近出租车信息失败 请返回重试");
			e.printStackTrace();
		}

	}

	// 初始化列表数据
	public  List<Map<String, Object>> initData() {
		
		// Builds a fresh list, so contents.clear() in search_cars does not affect the rows
		// returned here.
		List<Map<String, Object>> contents2=new ArrayList<Map<String,Object>>();
		Log.i("336-cars.size()：",""+ cars.size());

		try {
			int sz = cars.size();
			if (cars != null && sz > 0) {
				for (int i = 0; i < cars.size(); i++) {
					// Cars whose Result is "Err" are skipped, but the ID below keeps the index
					// into cars, so taps still find the right car.
					if ("Err".equals(cars.get(i).getResult())) {
						continue;
					}
					Map<String, Object> map = new HashMap<String, Object>();
					if("0".equals(cars.get(i).getState()))
						map.put("PIC", R.drawable.carkong);
					else
						map.put("PIC", R.drawable.car);
					// An index into cars rather than a row position, because skipped cars make the
					// two differ.
					map.put("ID", i);
					
					// Server coordinates are integers in millionths of a degree; a non-numeric
					// value throws and falls into the catch below, which returns the rows built so
					// far.
					int geoLat = Integer.parseInt(cars.get(i).getLat());
					int geoLng = Integer.parseInt(cars.get(i).getLon());
					
					// 车辆坐标为WGS-84经纬度
					GeoPoint pCur = new GeoPoint(geoLat,geoLng);
					// pCur转换成百度的经纬度
					pCur = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(pCur));
					
					// 如果当前位置是GPS,则需要转成百度的了
					GeoPoint pointPer = new GeoPoint(LAT != 0 && LNG != 0 ?(int)(LAT*1E6):35422769,
							   LAT != 0 && LNG != 0 ?(int)(LNG*1E6):119533325);
					// Car positions are always converted to the Baidu system; the user's point is
					// converted only when it is GPS, so both points are in the same system before
					// they are compared. If LAT or LNG is 0, a fixed fallback pair is used
					// instead.
					GeoPoint pPer = pointPer;
					
					if(isGPS)
						pPer = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(pointPer));
					
					
					double disTmp = 0;
					// Approximates distance in metres as a sum of the north and east offsets,
					// using 111000 m per degree of latitude and 90460 m per degree of longitude.
					// For example, offsets of 1000 and 2000 millionths give 111 + 180.92, which is
					// 291 m.
					disTmp = Math.abs(pPer.getLatitudeE6() - pCur.getLatitudeE6()) * 111000.0/1E6
							+ Math.abs(pPer.getLongitudeE6() - pCur.getLongitudeE6()) * 90460.0/1E6;
					int dis = (int) disTmp;
					
					// Assumes 500 m per minute and rounds up by adding one; for example, 291 m
					// gives 0 + 1 = 1 minute, and 1000 m gives 3.
					int min = dis/500 + 1;// 按每分钟500米估算
					
					// Distances over 100 m are rounded up to the next hundred, so 291 becomes 300
					// and 300 becomes 400; 100 or less is shown as is.
					int dis100  = dis>100?(dis/100*100+100):dis;// 按100米向上取整
					// MoreInfo parses Direct and Speed as integers, so a non-numeric value ends
					// the loop through the catch.
					String MoreInf = MoreInfo(pPer,pCur,cars.get(i).getDirect(),cars.get(i).getSpeed());
					map.put("MOREINFO",MoreInf);	
					map.put("MIN", "预计" + min  + "分钟可达");
					// 计算方向
					String Direct = getDirect(pPer.getLatitudeE6(),pPer.getLongitudeE6(),pCur.getLatitudeE6(),pCur.getLongitudeE6());
					map.put("DIS", "距离:" + dis100 + "米(" + Direct + ")");
					// Blank, "0" or "null" in any case counts as no driver name, and the row shows
					// an empty field.
					if (!"".equals(cars.get(i).getDrv().trim())
							&& !"0".equals(cars.get(i).getDrv()) && !"null".equals((cars.get(i).getDrv().toLowerCase()))) {
						map.put("DRIVER", "司机:" + cars.get(i).getDrv());
					} else {
						map.put("DRIVER", "");
					}
					
					map.put("LASTTIME", "时间:" + cars.get(i).getLastTime());
					
					// When CARURL.USER equals "0633", the row shows a notice instead of the phone
					// number; drawData blocks calls for the same value.
					if("0633".equals(CARURL.USER)){
						String ST = "";
						if("0".equals(cars.get(i).getState()))
						ST = "当前空车 提示:测试账号无法显示号码";
						else 
						ST = "当前载客 提示:测试账号无法显示号码";
						map.put("TEL", ST);
					}
					else{
						String ST = "电话:" + cars.get(i).getTel() + " 点击呼叫";
						if("0".equals(cars.get(i).getState()))
						ST = "当前空车 电话:" + cars.get(i).getTel() + " 点击呼叫";
						else 
						ST = "当前载客 电话:" + cars.get(i).getTel() + " 点击呼叫";
						map.put("TEL", ST);
					}
					map.put("CARNO", "车号:" + cars.get(i).getCarNo());

					contents2.add(map);
				}
			} else {
				Toast.makeText(getApplicationContext(), "没有找到附近车辆，请确认是否获取到您当前的位置!",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.i("168-exception-onCreate:", "onCreate");
			Toast.makeText(getApplicationContext(), "载入附近车辆信息出错 :(",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return contents2;
	}

	// 在列表中显示数据
	public void drawData(List<Map<String, Object>> contents2) {
		try {
			// The from and to arrays are matched by position: each map key fills the view id at
			// the same index.
			adapter = new SimpleAdapter(this, contents2,R.layout.searchlistitem,
					new String[] { "PIC", "DRIVER", "CARNO",
							"DIS","MIN", "TEL","LASTTIME","MOREINFO" },
					new int[] { R.id.listitem_pic, R.id.listitem_driver,
							R.id.listitem_carno, R.id.listitem_dis,
							R.id.listitem_min, R.id.listitem_tel,R.id.listitem_lasttime
							,R.id.listitem_morinfo});


			// 为listView绑定适配器SimpleAdapter
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				/**
				* 处理ListView子项，myListView上的点击事件
				*/
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					if("0633".equals(CARURL.USER)){
						Toast.makeText(getApplicationContext(), "提示:测试账号无法联系司机,请免费注册为正式用户",
								Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Reads the ID stored by initData to find the car in cars.
					int iid = Integer.parseInt(((Map) parent
							.getItemAtPosition(pos)).get("ID").toString());

					Log.i("iid:", "" + iid);
					final String Tel = cars.get(iid).getTel();
					final String CarNo = cars.get(iid).getCarNo();
					Log.i("cars.get(iid).getTel()", cars.get(iid).getTel());
					// 判断号码是否有效
					boolean pn = PhoneNumberUtils.isGlobalPhoneNumber(Tel);
					if(false == pn)
					{
						Toast.makeText(getApplicationContext(), "号码有误!",
								Toast.LENGTH_SHORT).show();
					}
					else{ 
							new AlertDialog.Builder(SearchList.this)
							.setIcon(
							getResources().getDrawable(
									R.drawable.login_error_icon))
							//显示的标题
							.setTitle("拨打电话提示")
							//显示文本信息
							.setMessage(
									"是否立即联系司机?点击[确定]按钮将给司机打电话,请说明是通过“爱打的”找到司机的。\n友情提醒:车辆位置和载客状态是实时变化的,本次查询结果仅供参考。车辆是否预订成功取决于您和司机的协商。车辆行驶中为保证安全司机可能不接电话,请更换为其他车辆。")
							//设置一个中间一个按钮
							.setNeutralButton("确定",
									new DialogInterface.OnClickListener() {
										//单击事件
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											
											dialog.dismiss();
											
											// These fields are set before the call starts so the
											// next onResume can time the call and save this car.
											isPhone = true;
											startTime = System.currentTimeMillis();	
											CarNum = CarNo;
											CarTel = Tel;	
											Log.i("315startTime",startTime+"");
											Intent intent = new Intent(
													Intent.ACTION_CALL, Uri.parse("tel:"
															+ Tel));
											startActivity(intent);
										
										}
									})
							//设置负面事件
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										//单击事件
										public void onClick(
												DialogInterface d,
												int which) {
											d.dismiss();//关闭对话框
										}
									}).create()//创建
							.show();//显示
					}

				}
			});

		} catch (Exception e) {
			Log.i("562-exception-onCreate:", "onCreate");
			Toast
					.makeText(getApplicationContext(), "展现附近车辆数据出错 :(",
							Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		// Runs even after an exception above, so an empty result always shows this notice.
		if(contents2.size() == 0){
			Toast
					.makeText(getApplicationContext(), "没有找到附近车辆信息",
							Toast.LENGTH_SHORT).show();
		}
	}

	// 获取附近出租车信息
	public void GetCarNearby() {
		
		SharedPreferences sharedata0 = getSharedPreferences("awztaxi", MODE_PRIVATE);
        String mUser = sharedata0.getString("mUser", "");
		
		// st=0 asks for free cars and st=1 for all cars, chosen by is0.
		int st = 1;
		if (is0)
			st = 0;
		if (!is0)
			st = 1;
		// The t parameter carries the current time, so every request URL differs; uid comes from
		// the "awztaxi" preferences and is empty if it was never stored.
		String xmlUrlPath="";
		if(isGPS){
			// st=0 空闲 st=1载客
			xmlUrlPath = CARURL.URL + "GetNearCarPos3.asp?isGPS=1&st=" + st +"&Lat="
			+ iLAT + "&Lon=" + iLNG + "&t=" + System.currentTimeMillis() +"&uid="+mUser;
		}
		else{
			// 由百度坐标近似反推出WGS-84坐标
			GeoPoint G1 = new GeoPoint(iLAT, iLNG);
        	GeoPoint G2 = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(G1));
        	
        	// Approximately reverses the WGS-84 to Baidu shift: converting the Baidu point G1 as
        	// if it were WGS-84 gives G2 ≈ G1 + d, and 2·G1 − G2 ≈ G1 − d. For example, with a
        	// shift of +500, the value 1000 becomes 1500 and the result is 500.
        	int ilat = 2*G1.getLatitudeE6()-G2.getLatitudeE6();
        	int ilng = 2*G1.getLongitudeE6()-G2.getLongitudeE6();
        	xmlUrlPath = CARURL.URL + "GetNearCarPos3.asp?isGPS=2&st=" + st+"&Lat="
			+ ilat + "&Lon=" + ilng + "&t=" + System.currentTimeMillis()+"&uid="+mUser;			
		}	

		try {
			// Runs on the ExcuteRunnable thread; cars is replaced only when parsing succeeds.
			cars = SearchList.URLReadXmlByPull(xmlUrlPath);
			if (cars != null
					&& cars.size() > 0) {
				Log.i("600-cars.size()=", "" + cars.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The old cars stay; the thread sends 1, so they are not shown again as found now.
			throw new RuntimeException(e);
		}

	}


	/*
	 * xmlUrlPath为xml从网络服务器获取xml文件的路径 利用PULL方法解析xml文件 list.size()==0 时为0结果
	 */
	public static List<CarPos> URLReadXmlByPull(String xmlUrlPath)
			throws Exception {
		// An empty list is returned when the reply contains no ResultBack element.
		List<CarPos> listCarPos = new ArrayList<CarPos>();
		CarPos carPos = null;
		URL url = new URL(xmlUrlPath);
		XmlPullParserFactory pullParserFactory = XmlPullParserFactory
				.newInstance();
		XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
		Log.i("680-URLReadXmlByPull", "getXML......");

		InputStream in = url.openConnection().getInputStream();
		xmlPullParser.setInput(in, "UTF-8");
		Log.i("684-RLReadXmlByPull", "PullParseXML....start....");

		// 产生第一个事件
		int eventType = xmlPullParser.getEventType();
		// Each ResultBack start begins a new CarPos, its child tags fill fields, and its end adds
		// the CarPos to the list. Child tags outside any ResultBack before the first one are
		// ignored because carPos is still null.
		while (eventType != XmlPullParser.END_DOCUMENT)
		// 只要不是文档的结尾，则判断当前的事件
		{
			String nodeName = xmlPullParser.getName();
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				// 开始元素事件
				if ("ResultBack".equals(nodeName)) {
					carPos = new CarPos();
				}
				// nextText reads the element's text and leaves the parser on its end tag, so
				// next() at the bottom moves past it.
				if ("Result".equals(nodeName)) {
					if (carPos != null) {
						carPos.setResult(xmlPullParser.nextText());
					}

				}
				if ("CarNo".equals(nodeName)) {
					if (carPos != null) {
						carPos.setCarNo(xmlPullParser.nextText());
					}
				}
				if ("Driver".equals(nodeName)) {
					if (carPos != null) {
						carPos.setDrv(xmlPullParser.nextText());
					}
				}
				if ("Tel".equals(nodeName)) {
					if (carPos != null) {
						carPos.setTel(xmlPullParser.nextText());
					}
				}
				if ("Lat".equals(nodeName)) {
					if (carPos != null) {
						carPos.setLat(xmlPullParser.nextText());
					}
				}

				if ("Lon".equals(nodeName)) {
					if (carPos != null) {
						carPos.setLon(xmlPullParser.nextText());
					}
				}
				if ("LastTime".equals(nodeName)) {
					if (carPos != null) {
						carPos.setLastTime(xmlPullParser.nextText());
					}
				}

				if ("Dis".equals(nodeName)) {
					if (carPos != null) {
						carPos.setDis(xmlPullParser.nextText());
					}
				}

				if ("Speed".equals(nodeName)) {
					if (carPos != null) {
						carPos.setSpeed(xmlPullParser.nextText());
					}
				}
				
				if ("Direct".equals(nodeName)) {
					if (carPos != null) {
						carPos.setDirect(xmlPullParser.nextText());
					}
				}
				
				if ("State".equals(nodeName)) {
					if (carPos != null) {
						carPos.setState(xmlPullParser.nextText());
					}
				}
				
				// PosID goes to the static field, not to the CarPos being built.
				if ("PosID".equals(nodeName)) {
					if (carPos != null) {
						PosID = xmlPullParser.nextText();
					}
				}

				break;
			case XmlPullParser.END_TAG:
				// 结束元素事件
				// 将查到的一辆车放入列表中
				if ("ResultBack".equals(nodeName)) {
					// The same CarPos object is added if a second ResultBack end arrives without a
					// new start.
					listCarPos.add(carPos);
				}
				break;
			}
			// 进入下一个元素并触发相应事件
			eventType = xmlPullParser.next();
		}
		in.close();
		return listCarPos;
	}

	// 跳转到地图搜索界面
	public void search_map(View v) {
		// Passes the same position and GPS flag on to SearchActivity and closes this screen.
		Intent intent = new Intent();
        intent.setClass(this,SearchActivity.class);
        Bundle bundle = new Bundle();  
        bundle.putInt("Lat", iLAT);
        bundle.putInt("Lng", iLNG);
        bundle.putBoolean("isGPS", isGPS);
		intent.putExtras(bundle);
        startActivity( intent);
		finish();

	}

	// 计算从点1看点2的方位
	public String getDirect(double lat1,double lng1,double lat2,double lng2) {
		// atan of the absolute latitude offset over the absolute longitude offset gives 0 to 90
		// degrees, truncated. Up to 45 is reported as an offset from the east-west axis, and more
		// than 45 as 90 minus that angle from the north-south axis. For example, offsets of lat 3
		// and lng 1 give 71 degrees, which becomes "北偏东19度".
		String strDirect = "";
		double lat = lat2 - lat1;
		double lng = lng2 - lng1;
		int angle;

		if (lng <= 0) {// 西北/西南
			if (lat <= 0) {
				// When lng is 0, -lng is -0.0, so the division gives -Infinity and angle becomes
				// -90, which yields "南" here and "北" below. When both deltas are 0 the result is
				// NaN, which casts to 0 and gives "西".
				angle = (int) (Math.atan(-lat/-lng)*180/Math.PI);
				if (angle <= 45) {
					if(angle == 0)
						strDirect = "西";
					else if(angle == -90)
						strDirect = "南";
					else
						strDirect = "西偏南"+angle + "度";
				} else {
					strDirect = "南偏西"+(90 - angle) + "度";
				}
			}

			if (lat > 0) {
				angle = (int) (Math.atan(lat/-lng)*180/Math.PI);
				if (angle <= 45) {
					if(angle == -90)
						strDirect = "北";
					else
						strDirect = "西偏北"+angle + "度";
				} else {
					strDirect = "北偏西"+(90 - angle) + "度";
				}
			}
		}

		// With lat 0 here, -lat is -0.0 and atan gives -0.0, which casts to 0 and yields "东".
		if (lng > 0) {// 东北/东南
			if (lat <= 0) {
				angle = (int) (Math.atan(-lat/lng)*180/Math.PI);
				if (angle <= 45) {
					if(angle == 0)
						strDirect = "东";
					else
						strDirect = "东偏南"+angle + "度";
				} else {
					strDirect = "南偏东"+(90 - angle) + "度";
				}
			}

			if (lat > 0) {
				angle = (int) (Math.atan(lat/lng)*180/Math.PI);
				if (angle <= 45) {
					strDirect = "东偏北"+angle + "度";
				} else {
					strDirect = "北偏东"+(90 - angle) + "度";
				}
			}

		}

		return strDirect;
	}
	
	// 车辆行驶方向、速度及是否正在靠近的说明
	public String MoreInfo(GeoPoint pPer,GeoPoint pCur,String Direct,String Speed){
		String rtnStr = "";
		// Speed 0 or below returns early, so Direct is parsed only for moving cars.
		int sp = Integer.parseInt(Speed);
		if(sp <= 0)
			return "该车目前静止,可电话联系司机叫车";
		int Dir = Integer.parseInt(Direct);
		rtnStr = "行驶方向:";
		// Dir is a compass heading in degrees; values outside 0 to 360 match no branch and leave
		// no direction word.
		if(Dir >=0 && Dir <=15 || Dir > 345 && Dir <=360)
			rtnStr +="北";
		else if(Dir > 15 && Dir <= 75)	
			rtnStr +="东北";
		else if(Dir > 75 && Dir < 105)	
			rtnStr +="东";	
		else if(Dir >= 105 && Dir<= 165)	
			rtnStr +="东南";
		else if(Dir > 165 && Dir < 195)	
			rtnStr +="南";
		else if(Dir >= 195 && Dir<= 255)	
			rtnStr +="西南";	
		else if(Dir > 255 && Dir < 285)	
			rtnStr +="西";
		else if(Dir >= 285 && Dir<= 345)	
			rtnStr +="西北";
		
		rtnStr += ",速度:" + Speed + "公里/小时";
		
		int x1 = pPer.getLongitudeE6();
		int x2 = pCur.getLongitudeE6();
		int y1 = pPer.getLatitudeE6();
		int y2 = pCur.getLatitudeE6();
		// x and y place the car relative to the user. The car counts as approaching when its
		// heading points back toward the user's quadrant: for example, a car to the north-east (x
		// ≥ 0, y > 0) heading 225, south-west, falls in 172 to 278 and is shown as approaching.
		int x = x2 - x1;
        int y = y2 - y1; 
        // 车找人
        if((x >= 0 && y > 0 && (Dir >= 172 && Dir <= 278))||
           (x < 0 && y >= 0 && (Dir >= 82 && Dir <= 188))||
           (x < 0 && y < 0  && (Dir >= 0 && Dir <= 98 || Dir >= 352 && Dir <= 360))||
           (x > 0 && y <= 0 && (Dir >= 262 && Dir <= 360 || Dir >=0 && Dir <= 8))
           )
        	rtnStr += ",正靠近您";
        else
        	rtnStr += ",正远离您";
		
		return rtnStr;
	}

	/**
	 * Runs the network fetch off the main thread and reports the outcome to handler; the dat field
	 * is stored but not read.
	 */
	class ExcuteRunnable extends Thread {
		private String dat;

		ExcuteRunnable(String dat) {

			this.dat = dat;
		}

		/**
		 * Any exception from GetCarNearby becomes message 1, which handler shows as a failure.
		 */
		public void run() {
			// 在后台线程获取数据,完成后通知handler刷新列表
			try {
				GetCarNearby();
				
				handler.sendEmptyMessage(0);

			} catch (Exception e) {
				
				handler.sendEmptyMessage(1);
			}

		}
	}
}
