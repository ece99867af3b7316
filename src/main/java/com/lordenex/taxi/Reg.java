/*
 * Registers a phone user for the taxi app by SMS verification, then a server form post. onCreate
 * draws a four-digit code, get_yanzheng texts it to the entered number, and reg checks the inputs
 * in a fixed order before starting a worker thread. The thread calls RegT, which stores PostData's
 * mapped result code in the shared strResult field and then signals the handler. The handler runs
 * on the UI thread, where it dismisses the progress dialog and shows a toast chosen from
 * strResult. YanZheng ties the SMS step to reg, and strResult ties the worker thread to the
 * handler.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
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

public class Reg extends Activity {
	private EditText mUser;
	private EditText mPassword;
	private EditText mPassword2;
	private EditText yanzheng;
	private EditText mIntroducer;
	private String TAG = "Reg";
	/**
	 * Holds the code texted to the user; reg compares the typed code against it with a plain
	 * string equals. It is set once per activity creation, so pressing the send button again
	 * resends the same code.
	 */
	private String YanZheng ="";
	/**
	 * Stays "-2" until RegT or the thread's catch overwrites it; the handler has no branch for
	 * "-2", so it would fall to the generic failure toast.
	 */
	private String strResult = "-2";// -1:错误 ，0：已经注册过，1：成功，10：成功但推荐人未获积分

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reg);
		mUser = (EditText) findViewById(R.id.login_user_edit);
		mPassword = (EditText) findViewById(R.id.login_passwd_edit);
		mPassword2 = (EditText) findViewById(R.id.login_passwd2_edit);
		yanzheng = (EditText) findViewById(R.id.yanzheng);
		mIntroducer = (EditText) findViewById(R.id.Introducer_edit);
		// 四位验证码，范围 1000~5999
		int x = new SecureRandom().nextInt(5000)+1000;
		// Stored as text so reg can compare it directly with the EditText contents; for example,
		// 3721 becomes "3721".
		YanZheng =  x + "";
	}
	public void login_back(View v) {// 返回登录按钮
	startActivity(new Intent(this, Login.class));
	finish();
	}
	public void reg_cancel(View v) {// 取消注册按钮
		finish();
	}
	/**
	 * Hands the typed phone number and password to Login as extras under the keys "mUser" and
	 * "mPassword", so the login screen can use them.
	 */
	public void btn_log(View v) {// 返回登录按钮
		Intent inte = new Intent();
		inte.setClass(this, Login.class);
		Bundle bun = new Bundle();
		bun.putString("mUser", mUser.getText().toString());
		bun.putString("mPassword", mPassword.getText().toString());
		inte.putExtras(bun);
		startActivity(inte);
		finish();

	}

		public void get_yanzheng(View v) {// 获取验证码按钮
			// Only emptiness is checked here; the 11-character length check happens later in reg,
			// so a code can be texted to any non-empty string.
			if("".equals(mUser.getText().toString())){
				Toast.makeText(this, "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
			}else{
				try {
						sendSms(mUser.getText().toString(),"【爱打的】您的验证码为"+YanZheng);
					// Reached only if sendSms returned without throwing; the number is then locked
					// so the one reg submits is the one that received the code.
					mUser.setFocusable(false);//再手机号码有效的情况下才不能修改
						
						AlertDialog alertDialog1 = new AlertDialog.Builder(Reg.this)
						.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
								.setTitle("提示")
								.setMessage("验证码已发出，请等待接收验证码短信，期间不要关闭此界面...如果收到多条验证码，请以最后一条为准。根据运营商的网络情况，可能会略有延迟。")
								.setNeutralButton("确定",
										new Dialog.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
										}

									}).create();
						alertDialog1.show();
						
						
				} catch (Exception e) {
						Log.i("138-sendSmsException", String.valueOf(e.getMessage()));
							Toast.makeText(
									Reg.this,
									"发送验证码失败！请稍后再试.错误信息:REG125"
											+ e.getMessage(),
									Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}

		
	  /**
	   * Static because it needs no Context. Sends with null sent and delivery intents, so it
	   * reports nothing about delivery; a problem shows up only as a thrown exception, which the
	   * caller catches. 70 is the single-message length for text in the 16-bit encoding that
	   * Chinese characters need. Longer text is split by divideMessage and each part goes out as
	   * its own SMS.
	   */
	  public static void sendSms(String phone,String message){ 
			  Log.d("REG 127 sendSms","Phone:"+phone); 
				SmsManager smsManager = SmsManager.getDefault();
				if(message.length()>70)
				{
					ArrayList<String> msgs=smsManager.divideMessage(message);
					for(String msg:msgs)
					{
						smsManager.sendTextMessage(phone, null, msg, null,null);
					}
				}
					else
					{
						smsManager.sendTextMessage(phone, null, message, null,null);
					}
			}
	  
	  
	  
/**
 * Checks run in order: empty fields, password match, verification code, 11-character phone number,
 * introducer differing from the phone. The first failure shows its dialog and stops. The second
 * password box is not checked for emptiness by itself, but it must equal the non-empty first one.
 * Only when every check passes is the request started.
 */
public void reg(View v) {// 注册按钮
			if ("".equals(yanzheng.getText().toString())||"".equals(mUser.getText().toString())||"".equals(mPassword.getText().toString())) {
				AlertDialog alertDialog1 = new AlertDialog.Builder(Reg.this)
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
						.setTitle("错误")
						.setMessage("帐号或者密码、验证码不能为空，请输入后再注册！")
						.setNeutralButton("确定",
								new Dialog.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();									
								}

							}).create();

				alertDialog1.show();
				
				
				
			}else{
				if (!mPassword.getText().toString().equals(mPassword2.getText().toString())) {
					AlertDialog alertDialog1 = new AlertDialog.Builder(Reg.this)
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
							.setTitle("错误")
							.setMessage("两次输入的密码不一致！")
							.setNeutralButton("确定",
									new Dialog.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
									}
	
								}).create();
					alertDialog1.show();
				}else{
					// The match must be exact, so " 3721" does not equal the stored "3721".
					if (!YanZheng.equals(yanzheng.getText().toString())) {
						AlertDialog alertDialog1 = new AlertDialog.Builder(Reg.this)
						.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
								.setTitle("错误")
								.setMessage("验证码错误！\n请正确输入本机号码并获取验证码后再注册！")
								.setNeutralButton("确定",
										new Dialog.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
										}
		
									}).create();
						alertDialog1.show();
					}else{
						// Only the length is tested, not whether the characters are digits.
						if (mUser.getText().toString().length()!=11) {
							AlertDialog alertDialog1 = new AlertDialog.Builder(Reg.this)
							.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
									.setTitle("错误")
									.setMessage("手机号码有误！\n如果不是本机号码将不能呼叫出租车。")
									.setNeutralButton("确定",
											new Dialog.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
											}
			
										}).create();
							alertDialog1.show();
						}else if (mUser.getText().toString().equals(mIntroducer.getText().toString())) {
							AlertDialog alertDialog1 = new AlertDialog.Builder(Reg.this)
							.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
									.setTitle("错误")
									.setMessage("推荐人不能填写自己")
									.setNeutralButton("确定",
											new Dialog.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
											}
			
										}).create();
							alertDialog1.show();
							
						}else{
							// Shown before the thread starts, so it stays visible for the whole
							// request; the handler dismisses it.
							myDialog = new ProgressDialog(Reg.this);
							myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条     
							myDialog.setMessage("正在提交注册信息...");
							myDialog.show();
							// The empty string is stored in the thread's dat field, which run
							// never reads.
							new ExcuteRunnable("").start();
							
							

						}
					}
				}
			}}
	/**
	 * Runs on the worker thread. The handler reads the stored value after ExcuteRunnable sends its
	 * message.
	 */
	private void RegT() {	
		strResult = PostData();
	}
	private String PostData() {
		String uriAPI = CARURL.URL + "UserReg.asp";
		Log.i("116-POST CARURL.URL", uriAPI);
		HttpPost httpRequest = new HttpPost(uriAPI);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The form fields Mob, Mima and Introducer are sent UTF-8 encoded; an empty introducer is
		// posted as an empty value.
		params.add(new BasicNameValuePair("Mob",this.mUser.getText().toString()));
		params.add(new BasicNameValuePair("Mima", this.mPassword.getText().toString()));
		params.add(new BasicNameValuePair("Introducer", this.mIntroducer.getText().toString()));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			
			// A non-200 status, or a 200 body not listed below, skips every return and ends at the
			// final "-1".
			if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
				// This local variable shadows the field; the field receives only the mapped value,
				// through RegT. The body must match exactly, so "1" followed by a newline would
				// map to "-1".
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.i("128-POST", strResult);
				if ("1".equals(strResult))
					{
					return "1";
					}
				else if ("11".equals(strResult))// 11 也视为注册成功
					{
					return "1";
					}					
				else if ("10".equals(strResult))
					{
					return "10";
					}
				else if ("0".equals(strResult))
					{
					return "0";
					}
				else if ("-1".equals(strResult))
					{
					return "-1";
					}				
			}
		} catch (ClientProtocolException e) {
			Log.i("141-POST Exception", String.valueOf(e.getMessage()));
			// PostData runs on the worker thread, so the toast is posted to the UI thread. The
			// method then still returns "-1", so the handler shows its own failure toast as well.
			runOnUiThread(new Runnable() { public void run() { Toast.makeText(Reg.this, "注册失败！请稍后再试.错误信息:REG148" + e.getMessage(), Toast.LENGTH_SHORT).show(); } });
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.i("145-POSTException", String.valueOf(e.getMessage()));
			runOnUiThread(new Runnable() { public void run() { Toast.makeText(Reg.this, "注册失败！请稍后再试.错误信息:REG153" + e.getMessage(), Toast.LENGTH_SHORT).show(); } });
			e.printStackTrace();
		} catch (IOException e) { 
			Log.i("148-POSTException", String.valueOf(e.getMessage()));
			runOnUiThread(new Runnable() { public void run() { Toast.makeText(Reg.this, "注册失败！请稍后再试.错误信息:REG158" + e.getMessage(), Toast.LENGTH_SHORT).show(); } });
			e.printStackTrace();
		}
		return "-1";
	}
	
	
	
	/**
	 * Remains null until reg's final branch; the handler checks for null before dismissing.
	 */
	public ProgressDialog myDialog = null;

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * messages are handled there. A what of 0 comes from a completed request and 1 from an
	 * exception. Both reach the same strResult-based toast.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (myDialog != null) {
				myDialog.dismiss();
			}
			
			if (msg.what == 0)
				{
				Log.i("63-" + TAG, "Handler_drawData_Start");
				}
			if (myDialog != null) {
				myDialog.dismiss();
			}
			// "1" covers both the server's "1" and "11", because PostData maps them together. The
			// activity is not finished on success, so the user stays on this screen.
			if ("1".equals(strResult)) {
				Toast.makeText(getApplicationContext(), "注册成功！请用刚才注册的账号密码登陆", Toast.LENGTH_SHORT).show();
			}
			else if ("10".equals(strResult)) {
				Toast.makeText(getApplicationContext(), "注册成功！请用刚才注册的账号密码登陆（您的推荐人暂未获得积分,或许是号码填写有误,请加入爱打的官方QQ群123456789联系爱打的客服手动加分）", Toast.LENGTH_SHORT).show();
			}
			else if ("0".equals(strResult)) {
				Toast.makeText(getApplicationContext(), "号码" + mUser.getText().toString() + "已经注册过", Toast.LENGTH_SHORT).show();
			}
			else if ("-1".equals(strResult)) {
				Toast.makeText(getApplicationContext(), "注册失败！请稍后再试.", Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(), "注册失败！请稍后再试.", Toast.LENGTH_SHORT).show();
			}
			Log.i("65-" + TAG, "Handler_drawData_End");
		}
	};
	/**
	 * A Thread subclass, started once per accepted reg tap; each tap creates a new instance.
	 */
	class ExcuteRunnable extends Thread {
		private String dat;

		ExcuteRunnable(String strDat) {
			this.dat = strDat;
		}

		public void run() {
			try {
				Log.i("78-" + TAG, "Thread_run");
				RegT();
				Log.i("100-" + TAG, "Thread_search_car(null) ok");
				handler.sendEmptyMessage(0);
			} catch (Exception e) {
				// Catches anything that escapes RegT, such as runtime exceptions that PostData
				// does not catch. It forces the failure code so the handler still dismisses the
				// dialog and reports an error.
				strResult = "-1";
				handler.sendEmptyMessage(1);
			}
		}
	}
}
