/*
 * Shows a map where the user picks a location by tapping, then passes that location to
 * SearchActivity and closes. onCreate centres the map on coordinates from the intent extras, or on
 * built-in defaults, and adds one CenterOverlay. The overlay shares the outer fields pointCenter,
 * popUpView, iLAT and iLNG with the activity. It draws a red marker at pointCenter and, on a tap,
 * moves pointCenter, stores the tapped microdegree coordinates and shows a clickable popup. Either
 * the popup click or search_car starts SearchActivity with Lat, Lng and isGPS=false. The shared
 * map manager is started in onCreate and onResume and stopped in onPause.
 */
package com.lordenex.taxi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

import java.text.DecimalFormat;

public class Plc_Click extends MapActivity {

    private MapView mMapView;
    private Button btn_go;
    private TextView editText;
    private View popUpView;
    private GeoPoint pointCenter;
    private CenterOverlay overlay;
    private int iLAT;
    private int iLNG;
    private double LAT;
    private double LNG;
    private boolean isGPS;
    Bundle bundle;
    Intent intent;
    /**
     * 开放式地图控制器，包括缩放/移动等
     **/
    private MapController mMapController;

    public Double geoLatLast, geoLngLast;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏

        setContentView(R.layout.plc_click);
        // 接取传入的坐标值
        int iiLAT = 35422769;
        int iiLNG = 119533325;
        // Fallback centre in degrees, used only when the intent carries no extras; multiplied by
        // 1E6 it gives the same values as iiLAT and iiLNG.
        LAT = 35.422769;
        LNG = 119.533325;
        isGPS = false;

        // Bundle.getInt returns 0 for a missing key, so extras without "Lat" or "Lng" centre the
        // map at 0.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            iiLAT = bundle.getInt("Lat");
            iiLNG = bundle.getInt("Lng");
            isGPS = bundle.getBoolean("isGPS");
            Log.i("getInt lat/lng", "iiLAT:" + iiLAT + " iiLNG:" + iiLNG);
        }


        editText = (TextView) findViewById(R.id.textview);

        BMapApp app = (BMapApp) this.getApplication();
        // The map manager lives on the application object, so it is created and initialised with
        // the key only once and reused by later activities; start() must come after init().
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplication());
            app.mBMapMan.init(app.mStrKey,
                    new BMapApp.MyGeneralListener());
        }
        app.mBMapMan.start();

        long iTime;
        // Zero in iLAT and iLNG means no point has been tapped yet; search_car checks for this.
        iLAT = 0;
        iLNG = 0;
        // Measures how long initMapActivity takes, in nanoseconds, for the debug log.
        iTime = System.nanoTime();
        // 初始化地图Activity
        super.initMapActivity(app.mBMapMan);
        iTime = System.nanoTime() - iTime;
        Log.d("Plc_Click", "the init time is  " + iTime);

        mMapView = (MapView) findViewById(R.id.bmapView);
        // 设置启用内置的缩放控件
        mMapView.setBuiltInZoomControls(true);
        mMapView.setDrawOverlayWhenZooming(true);

        // 用给定的经纬度构造一个GeoPoint，单位是微度 (度 * 1E6)
        GeoPoint point;
        // Converts degrees to the integer microdegrees GeoPoint expects; the cast truncates any
        // fraction.
        point = new GeoPoint((int) (LAT * 1E6), (int) (LNG * 1E6));
        // 设置地图中心点
        if (bundle != null) {
            point = new GeoPoint(iiLAT, iiLNG);
        }

        mMapView.getController().setCenter(point);
        // Seeds pointCenter before the overlay is added, because draw reads it on every frame.
        pointCenter = point;
        mMapController = mMapView.getController();
        // 标注
        overlay = new CenterOverlay(this);

        mMapView.getOverlays().add(overlay);

    }


    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        BMapApp app = (BMapApp) this.getApplication();
        if (app.mBMapMan != null) {
            app.mBMapMan.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        BMapApp app = (BMapApp) this.getApplication();
        // No null check here; this relies on onCreate having already created the manager.
        app.mBMapMan.start();
        super.onResume();
    }

    public void locate_back(View v) {
        this.finish();
    }

    public void search_car(View v) {
        btn_go = (Button) findViewById(R.id.btn_go);
        // Only a stored tap allows searching. Because zero is the unset marker, a tapped latitude
        // or longitude of exactly 0 also counts as unselected.
        if (iLAT != 0 && iLNG != 0) {
            try {
                Intent intent = new Intent();
                intent.setClass(this, SearchActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("Lat", iLAT);
                bundle.putInt("Lng", iLNG);
                bundle.putBoolean("isGPS", false);
                intent.putExtras(bundle);

                this.startActivity(intent);
                // Finishing removes this picker, so going back from SearchActivity does not return
                // to it.
                this.finish();

            } catch (Throwable e) {
                // Any failure while building or starting the intent leaves the user on this screen
                // with an error message.
                editText.setText("获取位置信息失败!请返回重试");
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "请先选定您的位置,或者返回找车界面用其他方式确定您的位置", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An inner (non-static) class, so it reads and writes the enclosing activity's fields
     * directly.
     */
    public class CenterOverlay extends Overlay {
        private Context context;
        private LayoutInflater inflater;

        public CenterOverlay(Context context) {
            this.context = context;
            // The inflater is fetched once here and reused on every tap to build the popup.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, shadow);

            // 将GeoPoint转换为屏幕坐标
            Point screenPts = new Point();

            Log.i("176-CenterOverlay-draw-pointCenter:", pointCenter.getLatitudeE6() + " " + pointCenter.getLongitudeE6());

            // Projects the stored geo point to screen pixels on every redraw, so the marker stays
            // on the location when the map pans or zooms.
            mapView.getProjection().toPixels(pointCenter, screenPts);
// 画小圆点
            Paint mCirclePaint = new Paint();
            mCirclePaint.setAntiAlias(true);
            mCirclePaint.setColor(Color.RED);
            mCirclePaint.setAlpha(200);
            mCirclePaint.setStyle(Paint.Style.FILL);
            // A filled dot with radius 4 px and alpha 200 of 255, drawn before the Paint is
            // changed to stroke style.
            canvas.drawCircle(screenPts.x, screenPts.y, 4, mCirclePaint);

            // 画大圆圈
            mCirclePaint.setAntiAlias(true);
            mCirclePaint.setColor(Color.RED);
            mCirclePaint.setAlpha(150);
            mCirclePaint.setStyle(Paint.Style.STROKE);
            // The same Paint, switched to a 20 px outline at alpha 150, draws a fainter ring
            // around the dot.
            canvas.drawCircle(screenPts.x, screenPts.y, 20, mCirclePaint);

        }

        // 处理点击事件
        @Override
        public boolean onTap(final GeoPoint point, final MapView view) {

            // Removes the previous popup so that only one is shown at a time.
            if (popUpView != null) {
                view.removeView(popUpView);
            }

            // Updating pointCenter here makes the next draw move the marker to the tapped point.
            pointCenter = point;

            //  加载布局文件
            popUpView = inflater.inflate(R.layout.popview, null);

            //  获得inflate中指定的文本控件
            TextView tPopupText = (TextView) popUpView.findViewById(R.id.tv_info);
            tPopupText.setText("点击搜索附近的车");

            // Anchors the popup at the tapped geo point, bottom-centre aligned, with a y offset of
            // 25.
            MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                    MapView.LayoutParams.WRAP_CONTENT,
                    point, 0, 25,
                    MapView.LayoutParams.BOTTOM_CENTER);
            view.addView(popUpView, lp);

            DecimalFormat df = new DecimalFormat("0.000000");

            Log.i("202-onTap-pointCenter:", pointCenter.getLatitudeE6() + " " + pointCenter.getLongitudeE6());
            Log.i("203-onTap:", " point:Lat:" + point.getLatitudeE6() + " point:Lon:" + point.getLongitudeE6());
            // Microdegrees divided by 1E6 and formatted to six decimals; for example 35422769 is
            // shown as 35.422769.
            editText.setText("选定坐标:("
                    + df.format(point.getLatitudeE6() / 1E6) + ","
                    + df.format(point.getLongitudeE6() / 1E6) + ")");

            // Stored for search_car, which sends these values when the button is used instead of
            // the popup.
            iLAT = point.getLatitudeE6();
            iLNG = point.getLongitudeE6();

            mMapController = view.getController();
            mMapController.setCenter(pointCenter);

            // The listener captures the final point, so it sends the coordinates of this tap even
            // if pointCenter changes later.
            popUpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 当前经纬度
                    Log.i("201-onTap-onClick:", " pointx:Lat:" + point.getLatitudeE6() + " pointx:Lon:" + point.getLongitudeE6());

                    DecimalFormat df = new DecimalFormat("0.000000");
                    editText.setText("确认坐标:("
                            + df.format(point.getLatitudeE6() / 1E6) + ","
                            + df.format(point.getLongitudeE6() / 1E6) + ")");

                    // Removes the popup and all overlays from the map view before leaving the
                    // activity.
                    view.removeView(popUpView);
                    view.getOverlays().remove(overlay);
                    view.getOverlays().clear();

                    Log.i("207-onTap-pointCenter:", "view.getOverlays().clear()");

                    Intent intent = new Intent();
                    intent.setClass(Plc_Click.this, SearchActivity.class);

                    Bundle bundle = new Bundle();
                    // Uses the same keys that onCreate reads, with isGPS=false because the
                    // location came from a tap.
                    bundle.putInt("Lat", point.getLatitudeE6());
                    bundle.putInt("Lng", point.getLongitudeE6());
                    bundle.putBoolean("isGPS", false);
                    intent.putExtras(bundle);

                    startActivity(intent);

                    Plc_Click.this.finish();
                }
            });
            // Returns the base class result instead of true, so whether the tap counts as consumed
            // is left to the base class.
            return super.onTap(point, view);
        }
    }
}
