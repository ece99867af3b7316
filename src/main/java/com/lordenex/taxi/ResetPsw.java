/*
 * Resets an account password after SMS code verification, with the phone number serving as the
 * account name. A random code is made once in onCreate and kept in YanZheng; get_yanzheng texts it
 * to the entered number. reg then checks the form and compares the typed code with it. It then
 * starts an ExcuteRunnable thread, which calls RegT and PostData to send the number and new
 * password to the server. The thread stores the outcome in strResult and signals handler, which
 * closes the progress dialog and shows a toast on the UI thread for that outcome.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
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

public class ResetPsw extends Activity {
	/**
	 * mUser holds the phone number (the account), the two password fields must match, and yanzheng
	 * holds the code the user types in.
	 */
	private EditText mUser, mPassword,mPassword2,yanzheng;
	private String TAG = "Reg";
	/**
	 * Expected verification code, compared as a string with the yanzheng field in reg; it stays
	 * empty only until onCreate fills it.
	 */
	private String YanZheng = "";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resetpsw);
		mUser = (EditText) findViewById(R.id.login_user_edit);
		mPassword = (EditText) findViewById(R.id.login_passwd_edit);
		mPassword2 = (EditText) findViewById(R.id.login_passwd2_edit);
		yanzheng = (EditText) findViewById(R.id.yanzheng);

	    // 验证码范围 1000-5999
	    int random = new SecureRandom().nextInt(5000) + 1000;
	    // nextInt(5000) yields 0 to 4999, so the code is 1000 (for 0) up to 5999 (for 4999),
	    // always four digits; it is made once per activity instance, so every tap of the send
	    // button texts the same code.
	    YanZheng = ""+random;
	}
	/**
	 * Opens Login without extras and closes this screen.
	 */
	public void login_back(View v){
		startActivity(new Intent(ResetPsw.this, Login.class));
		finish();
	}
	public void reg_cancel(View v){
		finish();
	}
	/**
	 * Opens Login with the typed number and password under the keys "mUser" and "mPassword", then
	 * closes this screen.
	 */
	public void btn_log(View v){
		Intent intent = new Intent();
		intent.setClass(ResetPsw.this, Login.class);
		Bundle bundle = new Bundle();
		bundle.putString("mUser", mUser.getText().toString());
		bundle.putString("mPassword", mPassword.getText().toString());
		intent.putExtras(bundle);
		startActivity(intent);
		finish();		
	}
	/**
	 * Only an empty number is rejected here; the 11-digit length check happens later in reg.
	 */
	public void get_yanzheng(View v){
		if("".equals(mUser.getText().toString())){
			Toast.makeText(ResetPsw.this, "请输入正确的手机号码!",Toast.LENGTH_SHORT).show();
		}else{
		    try{
		    	 sendSms(mUser.getText().toString(), "【爱打的】您的验证码为" + YanZheng);
		    	 // Stops the number field from taking focus once the code has been sent, so the
		    	 // code goes to the number that is later submitted.
		    	 mUser.setFocusable(false);
			    new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
				.setTitle("提示")
				.setMessage("验证码已发出，请等待接收验证码短信，期间不要关闭此界面...如果收到多条验证码，请以最后一条为准。根据运营商的网络情况，可能会略有延迟。")
				.setNeutralButton("确定", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								dialog.dismiss();
							}
						}).create().show(); 		    	
		    }catch(Exception e){
		    	// Any failure from sendSms, such as a rejected destination, ends up here and is
		    	// shown to the user with the exception message.
		    	Log.i("138-sendSmsException",String.valueOf(e.getMessage()));
		    	Toast.makeText(ResetPsw.this, "发送验证码失败！请稍后再试.错误信息:REG125" + e.getMessage(),Toast.LENGTH_SHORT).show();
		    	e.printStackTrace();
		    }
		}
	}
	/**
	 * 发送短信。
	 * 
	 * @param destPhone
	 *            收信人。
	 * @param message
	 *            发送消息内容。
	 */
	public static void sendSms(String destPhone, String message) {
		// Sends through the device's default SMS manager without sent or delivery intents, so the
		// caller is never told whether delivery succeeded.
		Log.d("REG 127 sendSms", "Phone:" + destPhone);
		SmsManager smsManager = SmsManager.getDefault();
		// 短信消息长度大于70时手动拆分后逐条发送。
		if (message.length() > 70) {
			// divideMessage splits the text into parts that each fit one SMS, and each part is
			// sent as its own message.
			ArrayList<String> msgs = smsManager.divideMessage(message);
			for (String msg : msgs) {
				smsManager.sendTextMessage(destPhone, null, msg, null, null);
			}
		} else {
			smsManager.sendTextMessage(destPhone, null, message, null, null);
		}
	}
	/**
	 * Checks run in order (no empty code, number or first password; the passwords match; the code
	 * matches; the number is 11 characters), and only the first failing check shows a dialog; the
	 * network request starts only if all pass.
	 */
	public void reg(View v){
		if((!"".equals(yanzheng.getText().toString())) && (!"".equals(mUser.getText().toString())) && (!"".equals(mPassword.getText().toString())) ){
			// An empty second password falls through to this check and fails it, because the first
			// password is already known to be non-empty.
			if(!(mPassword.getText().toString()).equals(mPassword2.getText().toString())){
			    new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
				.setTitle("错误")
				.setMessage("两次输入的密码不一致！")
				.setNeutralButton("确定", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								dialog.dismiss();
							}
						}).create().show(); 					
			}else{
				// Exact string match, so "1234" typed as " 1234" fails.
				if(!YanZheng.equals(yanzheng.getText().toString())){
				    new AlertDialog.Builder(this)
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle("错误")
					.setMessage("验证码错误！\n请正确输入本机号码并获取验证码后再重置密码！")
					.setNeutralButton("确定", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton){
									dialog.dismiss();
								}
							}).create().show(); 					
				}else{
					// Only the length is checked: "1380000000" (10 characters) is refused, while
					// any 11 characters pass.
					if(mUser.getText().toString().length() != 11){
					    new AlertDialog.Builder(this)
						.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
						.setTitle("错误")
						.setMessage("手机号码有误！\n如果不是本机号码将不能呼叫出租车。")
						.setNeutralButton("确定", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int whichButton){
										dialog.dismiss();
									}
								}).create().show(); 	
					}else{
						// The dialog is kept in myDialog so that handler can dismiss it when the
						// thread finishes.
						myDialog = new ProgressDialog(ResetPsw.this);
						myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条风格为圆形
						myDialog.setMessage("正在提交密码重置信息...");
						myDialog.show();
						// The POST blocks, so it runs on this worker thread rather than on the UI
						// thread; the empty argument is only stored.
						ExcuteRunnable excuteThread = new ExcuteRunnable("");
						excuteThread.start();
						
					}
				}

			}
		}else{
		    new AlertDialog.Builder(this)
			.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
			.setTitle("错误")
			.setMessage("帐号或者密码、验证码不能为空，请输入后再注册！")
			.setNeutralButton("确定", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							dialog.dismiss();
						}
					}).create().show(); 			
		}
	}
	/**
	 * Shared between the worker thread, which writes it, and handler, which reads it after the
	 * message arrives; "-2" is its value before any submission.
	 */
	private String strResult = "-2";
	private void RegT() {
		//打开链接
		strResult = PostData();
	}
	/**
	 * Returns "1" only for a 200 response whose body is exactly "1", and "0" only for a body
	 * exactly "0". Every other body, any other status and any caught I/O error give "-1".
	 */
	private String PostData(){
		final String uriAPI = CARURL.URL + "UserResetPsw.asp"; 
		Log.i("116-POST CARURL.URL",uriAPI);
		String strResult = "-1";
		//创建HttpPost对象。  
		HttpPost httpRequest = new HttpPost(uriAPI); 
		//POST参数用NameValuePair列表保存  
		List <NameValuePair> params = new ArrayList<NameValuePair>();  
		// Form fields sent as UTF-8: "Mob" carries the phone number and "Mima" the new password.
		params.add(new BasicNameValuePair("Mob", mUser.getText().toString()));  
		params.add(new BasicNameValuePair("Mima", mPassword.getText().toString()));  
		  
		try{
			//发出http请求
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); 
			// Runs synchronously on the calling thread and must not be called from the UI thread.
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 			
			//若状态码为200 ok
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				//取出回应字串
				strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.i("128-POST",strResult);
				// Collapses the body to one of three codes: for example, a body of "1\n" does not
				// equal "1" and becomes "-1".
				if("1".equals(strResult)){
					strResult = "1";
				}else if("0".equals(strResult)){
					strResult = "0";
				}else if("-1".equals(strResult)){
					strResult = "-1";
				}else{
					strResult = "-1";					
				}
			}else{
				// Any status other than 200, such as 500, counts as a failure.
				strResult = "-1";
			}
			
		} catch (ClientProtocolException e){  
			// Toasts must be posted to the UI thread because this runs on the worker thread;
			// strResult keeps its "-1" default on these paths.
			Log.i("141-POST Exception", String.valueOf(e.getMessage()));
	    	runOnUiThread(new Runnable() { public void run() { Toast.makeText(ResetPsw.this, "密码重置失败！请稍后再试.错误信息:REG148" + e.getMessage(),Toast.LENGTH_SHORT).show(); } });
			e.printStackTrace();  
        } catch (UnsupportedEncodingException e){  
			Log.i("145-POSTException",String.valueOf(e.getMessage()));
	    	runOnUiThread(new Runnable() { public void run() { Toast.makeText(ResetPsw.this, "密码重置失败！请稍后再试.错误信息:REG153" + e.getMessage(),Toast.LENGTH_SHORT).show(); } });
			e.printStackTrace();  
        } catch (IOException e){  
			Log.i("148-POSTException",String.valueOf(e.getMessage()));
	    	runOnUiThread(new Runnable() { public void run() { Toast.makeText(ResetPsw.this, "密码重置失败！请稍后再试.错误信息:REG158" + e.getMessage(),Toast.LENGTH_SHORT).show(); } });
			e.printStackTrace();  
        } 
		// Whatever is returned overwrites the shared field through RegT.
		return strResult;
	}	
	//Thread ---------------------------
	public ProgressDialog myDialog = null;
	/**
	 * Worker thread that performs the reset request and always sends handler exactly one message,
	 * with what 0 on normal completion or 1 after an exception.
	 */
	class ExcuteRunnable extends Thread {

		private String dat;

		ExcuteRunnable(String dat) {
			this.dat = dat;
		}

		public void run() {
			try {
				Log.i("78-"+TAG,"Thread_run");	
				RegT();
				Log.i("100-"+TAG,"Thread_search_car(null) ok");	
				// --------------------------------------------------------
				// 最后通知handler显示结果
				// --------------------------------------------------------
				handler.sendEmptyMessage(0);
			} catch (Exception ex) {
				// An exception escaping RegT is treated like a failed request, so handler shows
				// the "-1" message.
				strResult = "-1";
				handler.sendEmptyMessage(1);
			}
		}
	}
	/**
	 * Created as a field, so it binds to the looper of the thread constructing the activity, and
	 * handleMessage runs there where touching views and dialogs is allowed.
	 */
	public Handler handler = new Handler() { // 定义Handler对象
		public void handleMessage(Message msg) {
			if (myDialog != null) {
				myDialog.dismiss();
			}
			// The message type only affects logging; the toast shown below depends solely on
			// strResult.
			if (msg.what == 0) {
				Log.i("63-"+TAG,"Handler_drawData_Start");	
				
			}
			
	    	
			if (myDialog != null) {
				myDialog.dismiss();
			}
			// "1" means the password was reset and "0" means the number is not registered; "-1"
			// and any other value both show the generic failure text.
			if ("1".equals(strResult)) {
				Toast.makeText(getApplicationContext(), "密码已初始化为您刚才修改的密码,请用您的账号及新密码登陆", Toast.LENGTH_SHORT).show();
			} else if ("0".equals(strResult)) {
				Toast.makeText(getApplicationContext(), "号码" + mUser.getText().toString()+"不存在", Toast.LENGTH_SHORT).show();
			} else if ("-1".equals(strResult)) {
				Toast.makeText(getApplicationContext(), "密码初始化失败！请稍后再试.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "密码初始化失败！请稍后再试.", Toast.LENGTH_SHORT).show();
			}
			Log.i("65-"+TAG,"Handler_drawData_End");			

		}
	};
}
