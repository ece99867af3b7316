/*
 * Runs the sign-in screen. onCreate fills the fields from intent extras or the "awztaxi"
 * preferences and may start a login at once. login_in shows a spinner and starts ExcuteRunnable,
 * which calls LoginT and PostData off the UI thread; PostData form-posts the user, password and
 * app version to login.asp. The worker records the outcome in LogOK and RtnStr, then messages
 * handler. On the UI thread, handler either saves the preferences, sets CARURL.USER and opens
 * Main, or shows an error dialog.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Login extends Activity {
	/**
	 * Written by the worker thread in LoginT and read afterwards in handler; it stays false until
	 * a login succeeds.
	 */
	boolean LogOK = false;
	/**
	 * Failure text for the error dialog, set by PostData; an empty value makes the dialog use the
	 * fixed generic failure message instead.
	 */
	private String RtnStr;
	private String TAG="Login";
	private EditText mUser;
	private EditText mPassword;
	private CheckBox checkBoxSaveUser;
	private CheckBox checkBoxAutoLogin;
	Bundle bundle;
	public ProgressDialog myDialog = null; // 聲明
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views and dialogs that the worker thread must not.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Log.i("63-" + TAG, "Handler_drawData_Start");
			}
			// Messages 0 and 1 both reach this point; only LogOK decides whether the user moves on
			// or sees the error dialog.
			if (LogOK){
				SharedPreferences sharedata = getSharedPreferences("awztaxi", MODE_PRIVATE);
				SharedPreferences.Editor sharedataR = sharedata.edit();
				// Saved upper-cased, the same form PostData sends as "Mob".
				sharedataR.putString("mUser", mUser.getText().toString().toUpperCase());
				if (checkBoxSaveUser.isChecked()) {
					sharedataR.putString("mPassword", mPassword.getText().toString());
				} else {
					// An empty saved password is what stops onCreate from logging in automatically
					// next time.
					sharedataR.putString("mPassword","");
				}
				sharedataR.putBoolean("SaveUser", checkBoxSaveUser.isChecked());
				sharedataR.putBoolean("AutoLogin", checkBoxAutoLogin.isChecked());
				sharedataR.commit();
				// Main.onCreate reads CARURL.USER to derive the company code and push alias.
				CARURL.USER=mUser.getText().toString().toUpperCase();
				Intent intent = new Intent();
				intent.setClass(Login.this, Main.class);
				startActivity(intent);
				finish();
				if (myDialog != null) {
					myDialog.dismiss();
				}
			} else {
				String str = "";
				if ("".equals(RtnStr)) {
					str = "登录失败！可能是帐号或者密码不正确、网络连接不稳定，请检查后再登录！";
				} else {
					// Masks the server host and port, which can appear in exception text, with the
					// word "Server".
					str = RtnStr.replace("203.0.113.10:37280", "Server");
				}
				if (myDialog != null) {
					myDialog.dismiss();
				}
				new AlertDialog.Builder(Login.this)
						.setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle("登录失败").setMessage(str)
						.setNeutralButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
			Log.i("65-" + TAG, "Handler_drawData_End");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		String user = "";
		String password = "";
		// Cleared so that the first failure dialog falls back to the generic message unless
		// PostData sets a reason.
		RtnStr = "";
		bundle = this.getIntent().getExtras();
		if (bundle != null) {
			user = bundle.getString("mUser");
			password = bundle.getString("mPassword");
		}
		mUser = (EditText) findViewById(R.id.login_user_edit);
		mPassword = (EditText) findViewById(R.id.login_passwd_edit);
		checkBoxSaveUser = (CheckBox) findViewById(R.id.checkBoxSaveUser);
		checkBoxAutoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);
		SharedPreferences sharedata = getSharedPreferences("awztaxi", MODE_PRIVATE);
		// A missing bundle leaves user as "", so it falls back to the saved value just like an
		// empty extra does.
		if ("".equals(user)) {
			user = sharedata.getString("mUser", null);
		}
		if ("".equals(password)) {
			password = sharedata.getString("mPassword", null);
		}
		// Both flags default to true when nothing has been saved yet.
		boolean SaveUser = sharedata.getBoolean("SaveUser", true);
		boolean AutoLogin = sharedata.getBoolean("AutoLogin", true);
		// The checkboxes are synced from preferences only when both credentials are known;
		// otherwise they keep the layout's initial state.
		if (user != null && password != null) {
			mUser.setText(user);
			mPassword.setText(password);
			if (SaveUser) {
				checkBoxSaveUser.setChecked(true);
			} else {
				checkBoxSaveUser.setChecked(false);
			}
			if (AutoLogin) {
				checkBoxAutoLogin.setChecked(true);
			} else {
				checkBoxAutoLogin.setChecked(false);
			}
		}
		// 未保存密码时存的是 "", 不自动登录
		if (AutoLogin && user != null && password != null && !"".equals(password)) {
			login_in();
		}
	}

	public void login_main(View v) {
		login_in();
	}

	public void login_in() {
		String str = "";
		// This text is only used by the empty-field dialog below and reflects RtnStr from the
		// previous attempt, if any.
		if ("".equals(RtnStr)) {
			str = "登录失败！可能是帐号或者密码不正确、网络连接不稳定，请检查后再登录！";
		} else {
			str = RtnStr.replace("203.0.113.10:37280", "Server");
		}
		// Both fields must be non-empty before any network call; otherwise an error dialog is
		// shown and no thread starts.
		if (!("".equals(mUser.getText().toString())) && !("".equals(mPassword.getText().toString()))) {
			myDialog = new ProgressDialog(Login.this);
			myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			myDialog.setMessage("正在登陆...");
			myDialog.show();
			// The network request runs on this thread, and the spinner stays up until handler
			// dismisses it.
			new ExcuteRunnable("").start();
		} else {
			new AlertDialog.Builder(this).setIcon(getResources().getDrawable(R.drawable.login_error_icon)).setTitle("登录错误")
					.setMessage(str)
					.setNeutralButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}

	private void LoginT() {
		// Runs on the worker thread; handler reads the result only after the thread sends its
		// message.
		LogOK = PostData();
	}

	private String getVersionName() throws Exception { // 返回版本號
		// 取得packagemanager的實例
		PackageManager packageManager = getPackageManager();
		// 相當於得到AndroidManifest.xml裡的Manifest類
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		String version = packInfo.versionName;
		return version;
	}

	/**
	 * Returns true only when the server answers HTTP 200 with a body of exactly "1"; every other
	 * outcome returns false and usually sets RtnStr.
	 */
	private boolean PostData() {
		boolean reRtn = true;
		String uriAPI = CARURL.URL + "login.asp";
		Log.i("218-POST CARURL.URL", uriAPI);
		HttpPost httpRequest = new HttpPost(uriAPI);
		// If the version lookup fails, VER stays null and is still sent as parameter "V".
		String VER = null;
		try {
			VER = getVersionName();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Mob", mUser.getText().toString().toUpperCase()));
		params.add(new BasicNameValuePair("Mima", mPassword.getText().toString()));
		params.add(new BasicNameValuePair("V", VER));
		try {
			/* 发出HTTP request */
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			/* 取得HTTP response */
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			/* 若状态码为200 ok */
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				/* 取出响应字符串 */
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.i("243-POST", strResult);
				if ("1".equals(strResult)) {
					// Takes the first three characters of the upper-cased user as the company
					// code, e.g. "abc123" gives "ABC".
					CARURL.COM = mUser.getText().toString().toUpperCase().substring(0, 3);
					Log.i("250-CARURL.COM", CARURL.COM);
				} else if ("0".equals(strResult)) {
					RtnStr = "登录失败！请检查账号或密码是否正确";
					reRtn = false;
				} else if ("9-".equals(strResult.substring(0, 2))) {
					RtnStr = strResult.substring(strResult.indexOf("-RtnStr:") + "-RtnStr:".length(), strResult.length());
					Log.i("272:RtnStr:", RtnStr);
					reRtn = false;
				} else {
					reRtn = false;
				}
			} else {
				Log.i("173-POST Error Response", httpResponse.getStatusLine().toString());
				// A non-200 status keeps the full status line in the message shown to the user.
				RtnStr = "登陆失败！请稍后再试." + "错误信息:Login276" + httpResponse.getStatusLine().toString();
				reRtn = false;
			}
		} catch (ClientProtocolException e) {
			Log.i("179-POST Exception", String.valueOf(e.getMessage()));
			RtnStr = "登陆失败！请稍后再试." + "错误信息:Login282" + e.getMessage();
			e.printStackTrace();
			reRtn = false;
		} catch (UnsupportedEncodingException e) {
			Log.i("185-POSTException", String.valueOf(e.getMessage()));
			RtnStr = "登陆失败！请稍后再试." + "错误信息:Login288" + e.getMessage();
			e.printStackTrace();
			reRtn = false;
		} catch (IOException e) {
			Log.i("191-POSTException", String.valueOf(e.getMessage()));
			RtnStr = "登陆失败！请稍后再试." + "错误信息:Login294" + e.getMessage();
			e.printStackTrace();
			reRtn = false;
		}
		return reRtn;
	}

	public void login_back(View v) {
		// The push service keeps running after exit only when "PushSrvAutoRun" was saved as true;
		// the default is false.
		boolean PushSrvAutoRun = getSharedPreferences("awztaxi", MODE_PRIVATE).getBoolean("PushSrvAutoRun", false); // 推送后台运行
		if (!PushSrvAutoRun) {
			JPushInterface.stopPush(getApplicationContext());
		}
		finish();
		// Ends the whole process, not just this screen.
		System.exit(0);
	}

	public void login_reg(View v) {
		Intent intent = new Intent();
		// The login screen finishes, so backing out of registration does not return here.
		intent.setClass(this, Reg.class);
		startActivity(intent);
		finish();
	}

	public void login_pw(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ResetPsw.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Sends message 0 once LoginT returns and message 1 if it throws; in both cases handler
	 * decides by LogOK.
	 */
	class ExcuteRunnable extends Thread {
		private String dat;

		ExcuteRunnable(String dat) {
			this.dat = dat;
		}

		public void run() {
			try {
				Log.i("78-" + TAG, "Thread_run");
				LoginT();
				Log.i("100-" + TAG, "Thread_search_car(null) ok");
				handler.sendEmptyMessage(0);
			} catch (Exception ex) {
				handler.sendEmptyMessage(1);
			}
		}
	}
}
