/*
 * Keeps the application instance in a static field when the app is created and starts the push
 * SDK. The nested listener uses that instance to show map SDK network or key-permission errors as
 * toasts.
 */
package com.lordenex.taxi;

import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

/**
 * The app's Application: owns the map manager that every map screen starts and stops.
 */
public class BMapApp extends UserInfo {
	static BMapApp mInstance = null;
	public String mStrKey = "YOUR_BAIDU_API_KEY";
	BMapManager mBMapMan = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any SDK callback can arrive, because the listener's toasts use it as their
		// context.
		mInstance = this;
		JPushInterface.init(this);
	}

	// 常用事件监听，用来处理通常的网络错误，授权验证错误等
	static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			Toast.makeText(mInstance, "您的网络出错啦！", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onGetPermissionState(int iError) {
			Toast.makeText(mInstance, "请检查地图的授权Key！", Toast.LENGTH_LONG).show();
		}
	}
}
