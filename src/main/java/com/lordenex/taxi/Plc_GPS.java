/*
 * Finds the device by GPS, then either opens SearchActivity with the fix or centers a Baidu map on
 * it with a marker. onResume calls DoGPS, which sends the user to location settings when GPS is
 * off, or shows a cancellable spinner and registers the location and satellite-status listeners;
 * onPause removes both. Each fix goes through updateView, which stores LAT/LNG and uses the
 * "GpsToEnd" preference to choose between search_car and createMap. LAT and LNG stay zero until a
 * fix is stored, and search_car, createMap and CenterOverlay all treat zero in either one as no
 * fix.
 */
package com.lordenex.taxi;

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
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;

import java.util.Iterator;

public class Plc_GPS extends MapActivity {
	private static final String TAG = "Plc_GPS";
	private LocationManager lm;// 位置管理器

	private TextView editText;// 显示位置信息
	private Button btn_go;
	/**
	 * Counts the non-null locations passed to updateView; the first one only brings it to 1 and is
	 * not shown, because display starts at 2.
	 */
	private int CountGPS;
	/**
	 * onResume raises this after DoGPS runs; DoGPS resets it to 0 while GPS is enabled, and
	 * GPS_EVENT_STARTED also resets it.
	 */
	private int GpsOpenCNT;

	/**
	 * Degrees treated as WGS84, because createMap and CenterOverlay convert them with
	 * fromWgs84ToBaidu.
	 */
	private double LAT;
	private double LNG;
	public GeoPoint pointCur = null;

	public ProgressDialog myDialog = null;
	MapView mMapView = null;
	private GeoPoint pointCenter;
	/**
	 * onResume sets this true so the next createMap calls initMapActivity once, then clears it.
	 */
	static boolean isFirst = false;
	private CenterOverlay overlay;

	/**
	 * Dismisses the spinner for any message; the only sender is ExcuteRunnable, with 0 on success
	 * and 1 on an exception.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (myDialog != null) {
				myDialog.dismiss();
			}
			Log.i("61-Plc_GPS", "Handler_dismiss");

			if (msg.what == 0) {

				Log.i("63-Plc_GPS", "Handler_drawData_Start");
			}
			Log.i("65-Plc_GPS", "Handler_drawData_End");
		}
	};
	// 位置监听
	private LocationListener locationListener = new LocationListener() {

		/**
		 * 位置信息变化时触发
		 */
		public void onLocationChanged(Location location) {
			updateView(location);
			Log.i(TAG, "时间：" + location.getTime());
			Log.i(TAG, "经度：" + location.getLongitude());
			Log.i(TAG, "纬度：" + location.getLatitude());
			Log.i(TAG, "海拔：" + location.getAltitude());

		}

		/**
		 * GPS状态变化时触发
		 */
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			// GPS状态为可见时
			case LocationProvider.AVAILABLE:
				Log.i(TAG, "当前GPS状态为可见状态");
				break;
			// GPS状态为服务区外时
			case LocationProvider.OUT_OF_SERVICE:
				Log.i(TAG, "当前GPS状态为服务区外状态");
				break;
			// GPS状态为暂停服务时
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.i(TAG, "当前GPS状态为暂停服务状态");
				break;
			}
		}

		/**
		 * GPS开启时触发
		 */
		public void onProviderEnabled(String provider) {
			// The last known location may be null; updateView then shows the "locating" text
			// instead of a position.
			Location location = lm.getLastKnownLocation(provider);
			updateView(location);
		}

		/**
		 * GPS禁用时触发
		 */
		public void onProviderDisabled(String provider) {
			updateView(null);
		}

	};
	// 状态监听
	GpsStatus.Listener listener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch (event) {
			// 第一次定位
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				Log.i(TAG, "第一次定位");
				break;
			// 卫星状态改变
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				Log.i(TAG, "卫星状态改变");
				// 获取当前状态
				GpsStatus gpsStatus = lm.getGpsStatus(null);
				// 获取卫星颗数的默认最大值
				int maxSatellites = gpsStatus.getMaxSatellites();
				// 创建一个迭代器保存所有卫星
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites()
						.iterator();
				// Walks the satellite list only to count its entries, stopping once maxSatellites
				// is passed; the count is only printed.
				int count = 0;
				while (iters.hasNext() && count <= maxSatellites) {
					iters.next();
					count++;
				}
				System.out.println("搜索到：" + count + "颗卫星");
				break;
			// 定位启动
			case GpsStatus.GPS_EVENT_STARTED:
				Log.i(TAG, "定位启动");
				GpsOpenCNT = 0;
				break;
			// 定位结束
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.i(TAG, "定位结束");
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// lm is assigned by DoGPS, which onResume always runs, so it is set by the time the
		// activity is destroyed.
		lm.removeUpdates(locationListener);

	}

	@Override
	protected void onPause() {
		// Stops the shared map manager; createMap starts it again on resume.
		BMapApp app = (BMapApp) this.getApplication();
		if (app.mBMapMan != null) {
			app.mBMapMan.stop();
		}
		// DoGPS adds both again when the screen resumes.
		lm.removeGpsStatusListener(listener);
		lm.removeUpdates(locationListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// DoGPS runs before the increment, so it sees the count from before this resume.
		DoGPS();
		GpsOpenCNT = GpsOpenCNT + 1;
		Log.i(TAG, "114-GpsOpenCNT：" + GpsOpenCNT);
		isFirst = true;
		createMap();
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plc_gps);

		// Created once and reused by DoGPS, updateView and the handler, so a later show or dismiss
		// acts on the same dialog.
		myDialog = new ProgressDialog(Plc_GPS.this);

		GpsOpenCNT = 0;
		LAT = 0;
		LNG = 0;
		CountGPS = 0;

	}

	// 表明当前请求不是路线规划
	protected boolean isRouteDisplayed() {
		return false;
	}

	// 开启GPS
	public void DoGPS() {
		// 位置信息的展示控件
		editText = (TextView) this.findViewById(R.id.textview);
		// 获取位置管理服务
		lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		/* 判断GPS模块是否打开，如果没有则打开,如果打开则直接进入下一步 */
		boolean isProEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.i(TAG, "142-GpsOpenCNT：" + GpsOpenCNT);
		// With GPS off, the settings screen opens only when the count is still 0. Trace: first
		// resume gives 0, so settings open and the count becomes 1. Returning with GPS still off
		// gives 1, so nothing opens and no listeners are added.
		if (!isProEnable) {
			if (GpsOpenCNT < 1) {
				Toast.makeText(this, "请开启GPS(选择‘使用GPS卫星’)并返回程序", Toast.LENGTH_SHORT)
						.show();
				Intent intent1 = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// 设置完成后返回到原来的界面
				startActivityForResult(intent1, 0);
				// Returns without registering listeners; the resume after the settings screen
				// closes calls DoGPS again.
				return;
			}
		} else {
			GpsOpenCNT = 0;
		}

		// Reached with 0 when GPS is enabled, because the branch above reset the count.
		if (GpsOpenCNT < 1) {

			Log.i(TAG, "157-Gps thread run");
			myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			myDialog.setMessage("正在使用GPS确定您的位置..."
					+ "\n由于GPS需要接收卫星信号,请确保您在室外且头顶可看到天空。使用GPS定位可能要花费几分钟的时间,您可以取消并选择其他方式确认位置");

			myDialog.setButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finish();
				} // end onClick()
			} // end DialogInterface
			);
			myDialog.show();
			// 获取Location Provider
			String provider = lm
					.getBestProvider(this.getCriteria(), true);
			// Seeds updateView with the last known location of the best enabled provider under
			// getCriteria. Live updates below always come from GPS_PROVIDER, at most every 1000 ms
			// or every 1 m of movement.
			Location location = lm.getLastKnownLocation(provider);
			updateView(location);
			lm.addGpsStatusListener(listener);
			// 注册监听函数
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1,
					locationListener);
		}
	}

	private void updateView(Location location) {

		if (location != null) {
			// Counts only non-null locations, so null calls from onProviderDisabled never advance
			// it.
			CountGPS++;
			if (CountGPS > 1) {
				editText.setText("位置:经度:");
				editText.append(String.valueOf(location.getLongitude()));
				editText.append(" 纬度:");
				editText.append(String.valueOf(location.getLatitude()));

				LAT = location.getLatitude();
				LNG = location.getLongitude();
				// Holds the raw WGS84 value scaled by 1e6; createMap replaces it with the
				// converted Baidu point.
				pointCenter = new GeoPoint((int) (LAT * 1E6), (int) (LNG * 1E6));

				// 定位后默认直接显示找车列表（由GpsToEnd设置决定）
				try {
					if (myDialog != null) {
						myDialog.dismiss();
					}
					SharedPreferences sp = getSharedPreferences("awztaxi",
							Context.MODE_PRIVATE);
					// Defaults to true when the preference is missing. True stops updates and
					// leaves via search_car; false re-centers the map on every later fix.
					boolean GpsToEnd = sp.getBoolean("GpsToEnd", true);
					if (GpsToEnd) {
						lm.removeUpdates(locationListener);
						search_car(null);
					} else {
						createMap();
					}

				} catch (Throwable e) {
					editText.setText("获取地图信息失败 请返回重试");
					e.printStackTrace();
				}

				if (myDialog != null) {
					myDialog.dismiss();
				}
				Log.i("297-Plc_GPS", "Handler_dismiss");

			}

		} else {
			editText.setText("定位中...");
		}

	}

	// 点击找车
	public void search_car(View v) {
		btn_go = (Button) this.findViewById(R.id.btn_go);
		// Treats an exact 0 in either coordinate as no fix, so a point lying on the equator or the
		// prime meridian is refused.
		if (LAT != 0 && LNG != 0) {// 表示已定位并获取到经纬度等信息

			try {

				Intent intent = new Intent();
				intent.setClass(Plc_GPS.this, SearchActivity.class);
				Bundle bundle = new Bundle();
				// 定位到的坐标点
				bundle.putInt("Lat", (int) (LAT * 1e6));
				bundle.putInt("Lng", (int) (LNG * 1e6));
				bundle.putBoolean("isGPS", true);
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing here means the back button from SearchActivity does not return to this
				// screen.
				finish();
			} catch (Throwable e) {
				editText.setText("获取位置信息失败!请返回重试");
				e.printStackTrace();
			}
		} else {

			Toast.makeText(Plc_GPS.this,"找车前请先确定您的位置。如果手机定位太慢或无法定位，请返回找车界面用其他方式选择您的位置", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void createMap() {

		BMapApp app = (BMapApp) this.getApplication();

		// Creates the shared manager on the application only once; every call still starts it,
		// because onPause stops it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey,
					new BMapApp.MyGeneralListener());
		}

		app.mBMapMan.start();

		try {

			if (isFirst == true) {
				super.initMapActivity(app.mBMapMan);
				isFirst = false;
			}

			mMapView = (MapView) findViewById(R.id.bmapView);
			mMapView.setBuiltInZoomControls(true);

			MapController mMapController = mMapView.getController(); // 得到mMapView的控制权,可以用它控制和驱动平移和缩放

			// 设置在缩放动画过程中也显示overlay,默认为不绘制
			mMapView.setDrawOverlayWhenZooming(true);
			// Fixed microdegree point used as the center until LAT and LNG hold a fix.
			GeoPoint point_Temp = new GeoPoint(35422769,
					119533325);
			GeoPoint point =point_Temp  ;
			if (LAT != 0 && LNG != 0) {
				GeoPoint PointOriginal = new GeoPoint((int) (LAT * 1E6),
						(int) (LNG * 1E6)); // 转换成百度坐标！
				// Converts the WGS84 microdegree point into Baidu coordinates, so the marker lines
				// up with the Baidu map tiles.
				point = CoordinateConvert.bundleDecode(CoordinateConvert
						.fromWgs84ToBaidu(PointOriginal));
			} else {
				 point =point_Temp ;
			}

			pointCenter = point;
			mMapController.setCenter(point);// 设置地图中心点

			// 清除所有图层
			mMapView.getOverlays().clear();

			overlay = new CenterOverlay(this);
			
			
			mMapView.getOverlays().add(overlay);

			 
			mMapController.animateTo(point);
			mMapController.setCenter(point);

			

		} catch (Exception e) {

		}

	}

	/**
	 * When run, sends handler message 0 on success or 1 on an exception, so the handler closes the
	 * spinner either way.
	 */
	class ExcuteRunnable extends Thread {

		private String dat;

		ExcuteRunnable(String dat) {
			this.dat = dat;
		};

		public void run() {
			try {

				Log.i("78-Plc_GPS", "Thread_run");

				Log.i("100-Plc_GPS", "Thread_search_car(null) ok");

				Plc_GPS.this.handler.sendEmptyMessage(0);
			} catch (Exception ee) {

				Plc_GPS.this.handler.sendEmptyMessage(1);
			}

		}
	}

	/**
	 * Used only by getBestProvider in DoGPS: it asks for fine accuracy at low power, allows cost,
	 * and needs no speed, bearing or altitude.
	 */
	private Criteria getCriteria() {
		Criteria criteria = new Criteria();
		// 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 设置是否要求速度
		criteria.setSpeedRequired(false);
		// 设置是否允许运营商收费
		criteria.setCostAllowed(true);
		// 设置是否需要方位信息
		criteria.setBearingRequired(false);
		// 设置是否需要海拔信息
		criteria.setAltitudeRequired(false);
		// 设置对电源的需求
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	// 判断GPS是否开启
	private boolean IsOpenGPS() {
		boolean result = false;
		LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(this, "GPS模块已打开！根据天气和网络情况，精确定位需要几十秒到几分钟时间", Toast.LENGTH_SHORT)
					.show();
			result = true;
		}

		return result;
	}

	public void locate_back(View v) {
		finish();
	}

	// 在地图上标出定位点
	public class CenterOverlay extends Overlay {
		private Context context;
		private LayoutInflater inflater;

		public CenterOverlay(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Recomputes the converted point from LAT/LNG on every draw, so it follows the newest fix
		 * without being rebuilt.
		 */
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Projection projection = mapView.getProjection();

			GeoPoint point_Temp = new GeoPoint(35422769,
					119533325);
			GeoPoint point =point_Temp  ;
			if (LAT != 0 && LNG != 0) {
				GeoPoint PointOriginal = new GeoPoint((int) (LAT * 1E6),
						(int) (LNG * 1E6)); // 转换成百度坐标！
				point = CoordinateConvert.bundleDecode(CoordinateConvert
						.fromWgs84ToBaidu(PointOriginal));
			} else {
				 point =point_Temp ;
			}

			if (LAT != 0 && LNG != 0) {

				Point screenPts = new Point();
				projection.toPixels(point, screenPts);
				Paint mCirclePaint = new Paint();
				mCirclePaint.setAntiAlias(true);
				mCirclePaint.setColor(Color.RED);
				mCirclePaint.setAlpha(200);
				mCirclePaint.setStyle(Paint.Style.FILL);
				// Draws a solid dot with radius 4 and alpha 200, then a ring with radius 20 and
				// alpha 150, both centered on the screen point.
				canvas.drawCircle(screenPts.x, screenPts.y, 4, mCirclePaint);

				mCirclePaint.setAntiAlias(true);
				mCirclePaint.setColor(Color.RED);
				mCirclePaint.setAlpha(150);
				mCirclePaint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(screenPts.x, screenPts.y, 20, mCirclePaint);

				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.marker1);

				// Places the bitmap's bottom center on the point: a 40×60 bitmap at (100,200) has
				// its top-left corner at (80,140).
				canvas.drawBitmap(bm, screenPts.x - bm.getWidth() / 2,
						screenPts.y - bm.getHeight(), null);
			}

			super.draw(canvas, mapView, shadow);

		}

		/**
		 * Returning false leaves taps unconsumed, so the map and other overlays still receive
		 * them.
		 */
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {

			return false;
		}
	}
	
}
