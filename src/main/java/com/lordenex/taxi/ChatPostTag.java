/*
 * Turns a ride request passed in through the intent extras into a broadcast "group call" to nearby
 * drivers, then moves on to a chat screen or back to the booking screen. onCreate copies the
 * extras into fields and calls login_in, which checks the pickup coordinates and starts an
 * ExcuteRunnable thread. That thread runs LoginT: GetXml, AddXml and WriteXml rebuild the local
 * order list in the "awzdd" preferences, and PostData then sends the HTTP request. The handler
 * receives the thread's message on the main thread and picks the next screen from the LogOK flag.
 * LogOK is the only state handed across threads, so it must be set before the thread sends its
 * message.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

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
import org.apache.http.util.EntityUtils;

/**
 * Every request gets a fresh Tag taken from the clock, which names both the chat group and the
 * stored order entry.
 */
public class ChatPostTag extends Activity implements View.OnClickListener { 

	private Intent intent;
	private Bundle bundle;
	private int iLAT;
	private int iLNG;
	private int iLAT2;
	private int iLNG2;
	private int MaxID;
	private String Tag;
	private String Place;
	private String GotoPlace;
	private String NeedTime;
	private String Fee;
	private String PinChe;
	private String ID;
	private String CarNo;
	private String Mob;
	private boolean isGPS;
	/**
	 * Written by the worker thread in LoginT and read by the handler afterwards; it stays false
	 * unless a post succeeds.
	 */
	boolean LogOK = false;
	private String TAG = "ChatPostTag"; 
	public ProgressDialog myDialog = null; 
	/**
	 * In-memory copy of the saved order list, rebuilt by GetXml and written back by WriteXml.
	 */
	private List<DD> sysmsgs = null;
	/**
	 * Built in a field initializer, so the handler is tied to the looper of the thread that
	 * creates the activity, the main thread, and it may touch the UI.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {

				Log.i("63-" + TAG, "Handler_drawData_Start");
			}
			// Both message codes land here: the worker sends 1 after an exception, but the branch
			// is picked from LogOK alone.
			if (LogOK) {
				// On success the chat screen opens with the group Tag and a notice, flagged NEW
				// false, and this screen closes.
				Intent intent = new Intent();
				intent.setClass(ChatPostTag.this, Chat.class);
				Bundle bundle = new Bundle();
				bundle.putString("TAG", Tag);
				bundle.putString("MSG", "收到临时打车群"+Tag+"的消息");
				bundle.putBoolean("NEW", false);
				intent.putExtras(bundle);
				startActivity(intent);
				ChatPostTag.this.finish();
				if (myDialog != null) {
					myDialog.dismiss();
				}
			} else { 
				if (myDialog != null) {
					myDialog.dismiss();
				} 
				// The dialog is skipped while the activity is finishing, since a dialog needs a
				// live window to attach to.
				if (!isFinishing())
				new AlertDialog.Builder(ChatPostTag.this)
						.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
						.setTitle("查找周围司机失败")
						.setMessage("周围可能没有司机，请稍后再试！或返回后重新发起打车群呼。")
						.setNeutralButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										// Reopens YuDing3 with the same trip data so the user can
										// send the call again without typing it in again.
										Intent intent = new Intent();
										intent.setClass(ChatPostTag.this,
												YuDing3.class);
										Bundle bundle = new Bundle();
										bundle.putInt("Lat", iLAT);
										bundle.putInt("Lng", iLNG);
										bundle.putInt("Lat2", iLAT2);
										bundle.putInt("Lng2", iLNG2);
										bundle.putString("Place", Place);
										bundle.putString("GotoPlace", GotoPlace);
										bundle.putString("NeedTime", NeedTime);
										bundle.putString("Fee", Fee);
										bundle.putString("PinChe", PinChe);
									bundle.putBoolean("isGPS", isGPS);
										intent.putExtras(bundle);
										startActivity(intent);
										ChatPostTag.this.finish();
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
		setContentView(R.layout.chat_xiaohei);
		// Milliseconds since the epoch as text, e.g. "1400000000000"; it is unique per screen
		// instance, not per retry.
		Tag=System.currentTimeMillis()+"";
		// Zeroed first so that missing extras leave the coordinates at 0, which login_in rejects.
		iLAT=0;
		iLNG=0;
		sysmsgs = new ArrayList<DD>();
		bundle = this.getIntent().getExtras();
		if (bundle != null) {
			iLAT = bundle.getInt("Lat");
			iLNG = bundle.getInt("Lng");
			iLAT2 = bundle.getInt("Lat2");
			iLNG2 = bundle.getInt("Lng2");
			Place = bundle.getString("Place");
			GotoPlace = bundle.getString("GotoPlace");
			NeedTime = bundle.getString("NeedTime");
			Fee = bundle.getString("Fee");
			PinChe = bundle.getString("PinChe");
			isGPS = bundle.getBoolean("isGPS"); 
		}
		login_in(); 
	}

	/**
	 * Only the back and send buttons are handled; back returns to Main, and send refuses with a
	 * toast because no driver has joined yet.
	 */
	public void onClick(View v) {
		switch (v.getId()) { 
		case R.id.btn_back:
			Log.i("127", "btn_back");
			Intent intent = new Intent(ChatPostTag.this, Main.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_send:
			Toast.makeText(ChatPostTag.this, "没有司机，暂不能发起对话", Toast.LENGTH_SHORT)
					.show();
			break;
		}
	}

	public void login_main(View v) {
		login_in();
	}

	public void login_in() {
		// A zero latitude or longitude counts as "no position", so the network work never starts
		// without a pickup point.
		if (iLAT == 0 || iLNG == 0) {
			new AlertDialog.Builder(ChatPostTag.this)
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle("错误")
					.setMessage("乘客位置坐标不能为空，\n请返回确定位置！")
					.setNeutralButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
		} else {
			// The spinner stays up until the handler dismisses it on either outcome.
			myDialog = new ProgressDialog(this);
			myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			myDialog.setMessage("正在查找周围司机并发起群呼...");
			myDialog.show();
			// The HTTP call must not run on the main thread; the string argument is only stored by
			// the thread.
			new ExcuteRunnable("").start();
		}
	}

	/**
	 * Loads, updates and saves the order list, then posts the group call.
	 */
	private void LoginT() {

		// GetXml clears the list, so it has to run before AddXml, or the new entry would be lost.
		GetXml();
		AddXml();
		WriteXml();

		// The order is already saved by this point, even if the post below fails.
		LogOK = PostData();

	}

	
	/**
	 * The new order starts with isOK "0", CarNo "-1" and ID "0". An entry with the same Tag is
	 * replaced in place, so a retry on the same screen does not add a duplicate.
	 */
	public void AddXml() {
		DD dd = new DD();
		dd.setTag(Tag);
		dd.setiLAT(iLAT + "");
		dd.setiLNG(iLNG + "");
		dd.setiLAT2(iLAT2 + "");
		dd.setiLNG2(iLNG2 + "");
		dd.setMob(CARURL.USER);
		dd.setPlace(Place);
		dd.setGotoPlace(GotoPlace);
		dd.setNeedTime(NeedTime);
		dd.setFee(Fee);
		dd.setPinChe(PinChe);
		dd.setisOK("0");
		dd.setCarNo("-1");
		dd.setID("0");
		boolean isIn = false;
		if (sysmsgs != null && sysmsgs.size() > 0) {

			for (int j = 0; j < sysmsgs.size(); j++) {
				if (sysmsgs.get(j).getTag().equals(dd.getTag())) {
					isIn = true;
					sysmsgs.set(j, dd);
				}
			}
			if (!isIn) {
				sysmsgs.add(dd);
			}

		} else {
			sysmsgs.add(dd);
		}
	}

	public void GetXml() {
		// Clearing first keeps entries from piling up across calls.
		sysmsgs.clear();

		SharedPreferences sharedata = getSharedPreferences("awzdd", MODE_PRIVATE);
		int iMsg = 0;
		for (int i = 0; i < iMsg; i++) {
			DD dd = new DD();
			String id = "0";
			Integer iID = 0;
			dd.setID(sharedata.getString("DD" + i, "-1"));

			dd.setTag(sharedata.getString("DD" + id + "Tag", "-1"));
			dd.setMob(sharedata.getString("DD" + id + "Mob", "-1"));
			dd.setPlace(sharedata.getString("DD" + id + "Place", "-1"));
			dd.setGotoPlace(sharedata.getString("DD" + id + "GotoPlace", "-1"));
			dd.setNeedTime(sharedata.getString("DD" + id + "NeedTime", "-1"));
			dd.setFee(sharedata.getString("DD" + id + "Fee", "-1"));
			dd.setiLAT(sharedata.getString("DD" + id + "iLAT", "-1"));
			dd.setiLNG(sharedata.getString("DD" + id + "iLNG", "-1"));
			dd.setiLAT2(sharedata.getString("DD" + id + "iLAT2", "-1"));
			dd.setiLNG2(sharedata.getString("DD" + id + "iLNG2", "-1"));
			dd.setPinChe(sharedata.getString("DD" + id + "PinChe", "-1"));

			dd.setisOK(sharedata.getString("DD" + id + "isOK", "0"));
			dd.setCarNo(sharedata.getString("DD" + id + "CarNo", "0"));
			// Only entries with a real Tag are kept; "-1" is the default used when a key is
			// missing.
			if (!"-1".equals(dd.getTag()) && !"".equals(dd.getTag()) && dd.getTag() != null){ 
				sysmsgs.add(dd);
			}
		}
		Log.i("270-CActivity", "DD.size():"+sysmsgs.size()); 
	}

	/**
	 * 保存记录
	 */
	public void WriteXml() {
		SharedPreferences sharedata = getSharedPreferences("awzdd", MODE_PRIVATE);
		SharedPreferences.Editor sb = sharedata.edit();
		// Editor.clear() is applied before the puts when the editor commits, so the file ends up
		// holding only what this loop writes.
		sb.clear();
		if (sysmsgs != null && sysmsgs.size() > 0) {
			int cnt = sysmsgs.size();
			for (int i = 0; i < sysmsgs.size(); i++) {
				int j = i;
				Log.i("sysmsgs.get("+i+").getTag()",sysmsgs.get(i).getTag());
				// Entries with a missing tag are skipped and cnt drops by one for each, so DDCOUNT
				// counts only written entries.
				if (!"-1".equals(sysmsgs.get(i).getTag()) && !"".equals(sysmsgs.get(i).getTag()) && sysmsgs.get(i).getTag() != null) {
					String id = sysmsgs.get(i).getID();
					// A non-numeric ID throws NumberFormatException here; commit is then never
					// reached, nothing is saved, and the thread reports message 1.
					int iID = Integer.parseInt(id);
					// Once an entry has been skipped, later entries move down one slot: with
					// entries [tag "-1", valid], i=1 sees cnt 1 < 2 and writes index key "DD0".
					if (cnt<sysmsgs.size()){
						j = i - 1;
						if (j < 0)
							j = 0;
					}
					// "DD<slot>" maps a slot to an order ID, and the detail keys below are named
					// by that ID rather than by the slot.
					sb.putString("DD" + j, sysmsgs.get(i).getID());
					sb.putString("DD" + id + "Tag", sysmsgs.get(i).getTag());
					sb.putString("DD" + id + "Mob", sysmsgs.get(i).getMob());
					sb.putString("DD" + id + "Place", sysmsgs.get(i).getPlace());
					sb.putString("DD" + id + "GotoPlace", sysmsgs.get(i).getGotoPlace());
					sb.putString("DD" + id + "NeedTime", sysmsgs.get(i).getNeedTime());
					sb.putString("DD" + id + "Fee", sysmsgs.get(i).getFee());
					sb.putString("DD" + id + "iLAT", sysmsgs.get(i).getiLAT());
					sb.putString("DD" + id + "iLNG", sysmsgs.get(i).getiLNG());
					sb.putString("DD" + id + "iLAT2", sysmsgs.get(i).getiLAT2());
					sb.putString("DD" + id + "iLNG2", sysmsgs.get(i).getiLNG2());
					sb.putString("DD" + id + "PinChe", sysmsgs.get(i).getPinChe());

					sb.putString("DD" + id + "isOK", sysmsgs.get(i).getisOK());
					sb.putString("DD" + id + "CarNo", sysmsgs.get(i).getCarNo());  
				}
				else cnt--;
			}
			sb.putInt("DDCOUNT", cnt);
		}

		// commit() writes synchronously; that is acceptable here because this runs on the worker
		// thread.
		sb.commit();
	}

	/**
	 * 发起打车群呼
	 */
	private boolean PostData() {
		// The result defaults to success, so the response codes only have to clear it.
		boolean IsLogin = true;

		String uriAPI = CARURL.URL+"GetNearCarPush.asp";
		Log.i("218-POST CARURL.URL", uriAPI);
		HttpPost httpRequest = new HttpPost(uriAPI);
		Log.i("213-POST Tag", Tag);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", Tag));
		params.add(new BasicNameValuePair("Lat", iLAT+""));
		params.add(new BasicNameValuePair("Lon", iLNG+""));
		params.add(new BasicNameValuePair("Lat2", iLAT2+""));
		params.add(new BasicNameValuePair("Lon2", iLNG2+""));
		params.add(new BasicNameValuePair("Mob", CARURL.USER));
		params.add(new BasicNameValuePair("Place", Place));
		params.add(new BasicNameValuePair("GotoPlace", GotoPlace));
		params.add(new BasicNameValuePair("NeedTime", NeedTime));
		params.add(new BasicNameValuePair("Fee", Fee));
		params.add(new BasicNameValuePair("PinChe", PinChe));
 		  
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Form fields are sent as UTF-8, so the Chinese place names keep their characters.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = client.execute(httpRequest);
			// Only HTTP 200 reads the body; any other status shows a toast and fails.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				Log.i("243-POST", strResult);
				// Codes "8", "1", "6", "3" and "7" count as success; "0", "-1", "-2" and any other
				// text fail.
				if ("8".equals(strResult) ) {
					LogOK = true;
				} else if ("1".equals(strResult)||"6".equals(strResult) ||"3".equals(strResult) ||"7".equals(strResult)) {
					LogOK = true;
				} else if ("0".equals(strResult)||"-1".equals(strResult)||"-2".equals(strResult)) {
					LogOK = false;
					IsLogin = false;
				} else {
					IsLogin = false;
				}
			} else {
				Log.i("173-POST Error Response", httpResponse.getStatusLine()
						.toString());
				// Toasts must be shown from the main thread, so each failure path posts its toast
				// with runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ChatPostTag.this,
								"发起群呼失败！请稍后再试.错误信息:Login252"
										+ httpResponse.getStatusLine().toString(), Toast.LENGTH_SHORT).show();
					}
				});
				IsLogin = false;
			}
		} catch (ClientProtocolException e) {
			Log.i("179-POST Exception", String.valueOf(e.getMessage()));

			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ChatPostTag.this,
							"发起群呼失败！请稍后再试.错误信息:Login258"
									+ e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
			IsLogin = false;

		} catch (UnsupportedEncodingException e) {
			Log.i("185-POSTException", String.valueOf(e.getMessage()));
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ChatPostTag.this,
							"发起群呼失败！请稍后再试.错误信息:Login263"
									+ e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
			IsLogin = false;

		} catch (IOException e) {
			Log.i("191-POSTException", String.valueOf(e.getMessage()));
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ChatPostTag.this,
							"发起群呼失败！请稍后再试.错误信息:Login270"
									+ e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
			IsLogin = false;
		} finally {
			// Shutting down the connection manager releases the client's connections on every
			// path, including after exceptions.
			client.getConnectionManager().shutdown();
		}
		return IsLogin;
	}

	public void login_back(View v) {
		ChatPostTag.this.finish();
	}

 
	/**
	 * Worker that runs LoginT off the main thread and always sends the handler one message when it
	 * ends.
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
				// Sent only after LoginT has set LogOK, so the handler reads the final value.
				handler.sendEmptyMessage(0);
			} catch (Exception ex) {
				// Any unchecked failure inside LoginT, such as a bad stored ID, still ends the
				// spinner through the handler.
				handler.sendEmptyMessage(1);
			}
		}
	}
}
