/*
 * Shows up to ten saved taxis as a list, reading them from the "awzdrivers" preferences on every
 * resume and letting the user call a driver, fetch its ratings or clear its slot. GetXml fills
 * drvs with ten slots keyed by suffix 0 to 9. initData turns the non-empty slots into row maps
 * that hold display text, raw values and the slot index under "ID". drawData binds those rows and
 * wires the click handlers. The handlers change drvs in place and save the whole list with
 * WriteXml, so each drvs index must stay equal to its key suffix in the preferences.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Drivers extends Activity {
	/**
	 * Row maps now bound to the list; deleting removes from it by list position, so it must be the
	 * very list passed to drawData.
	 */
	private List<Map<String, Object>> contents;
	private ListView listView;
	/**
	 * Holds ten slots after GetXml; a slot's index is both its preference key suffix and the "ID"
	 * stored in its row.
	 */
	private List<DRV> drvs = null;
	/**
	 * Counts the non-empty slots found by initData and drops by one on each delete; place_add
	 * refuses to add once it reaches 10.
	 */
	private int ListCount;
	SimpleAdapter adapter; // 进行数据到控件的映射的适配器

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drivers);
		listView = (ListView) findViewById(R.id.plc_list);
		drvs = new ArrayList<DRV>();
		ListCount = 0;
	}

	@Override
	protected void onResume() {
		if (contents != null)
			contents.clear();
		// Reloading on every resume means any change written to the "awzdrivers" preferences while
		// this screen was hidden shows up on return.
		contents = initData();
		drawData(contents);
		super.onResume();
	}

	/**
	 * Always yields exactly ten entries, one per suffix 0..9; a missing key reads as 0 or "0", and
	 * a taxi of "0" later marks the slot as empty.
	 */
	public void GetXml() {
		drvs.clear();
		SharedPreferences sharedata = getSharedPreferences("awzdrivers", MODE_PRIVATE);
		for (int i = 0; i < 10; i++) {
			DRV drv = new DRV();
			drv.star = sharedata.getFloat("star" + i, 0);
			drv.date = sharedata.getString("date" + i, "0");
			drv.driver = sharedata.getString("driver" + i, "0");
			drv.mob = sharedata.getString("mob" + i, "0");
			drv.taxi = sharedata.getString("taxi" + i, "0");
			drvs.add(drv);
		}
		// Logging only; the loop has no effect on drvs.
		for (int i = 0; i < drvs.size(); i++) {
			Log.i("87-Drivers read xml ok", "i:" + i + " drvs:" + drvs.get(i).driver + " star："
					+ drvs.get(i).star + " date:" + drvs.get(i).date + " mob:" + drvs.get(i).mob + " taxi:"
					+ drvs.get(i).taxi);
		}
	}

	/**
	 * Writes every slot back under the same suffixed keys, so all ten stored slots are
	 * overwritten; commit runs synchronously even when nothing was put.
	 */
	public void WriteXml() {
		SharedPreferences.Editor sharedata = getSharedPreferences("awzdrivers", MODE_PRIVATE).edit();
		if (drvs != null && drvs.size() > 0) {
			for (int i = 0; i < drvs.size(); i++) {
				sharedata.putFloat("star" + i, drvs.get(i).star);
				sharedata.putString("date" + i, drvs.get(i).date);
				sharedata.putString("driver" + i, drvs.get(i).driver);
				sharedata.putString("mob" + i, drvs.get(i).mob);
				sharedata.putString("taxi" + i, drvs.get(i).taxi);
			}
		}
		sharedata.commit();
	}

	public List<Map<String, Object>> initData() {
		List<Map<String, Object>> result_contents = new ArrayList<Map<String, Object>>();
		// Reset before counting so repeated resumes do not add up.
		ListCount = 0;
		try {
			GetXml();
			int sz = drvs.size();
			if (drvs != null && sz > 0) {
				for (int i = 0; i < drvs.size(); i++) {
					// A slot counts as used only when its taxi number is not "0"; e.g. with slots
					// 0 and 3 filled, two rows are made with ID 0 and 3, and ListCount ends at 2.
					if (!("0".equals(drvs.get(i).taxi))) {
						ListCount++;
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("PIC", R.drawable.star); // 加入图片

						String StrDriver = drvs.get(i).driver;
						// Names longer than 13 characters keep their first 13 followed by "...".
						if (StrDriver.length() > 13) {
							map.put("DRIVER", StrDriver.substring(0, 13) + "...");
						} else {
							map.put("DRIVER", StrDriver);
						}

						// Keeps the slot index so handlers can map a list position back to drvs
						// after empty slots were skipped.
						map.put("ID", i);
						map.put("DATE", "乘车时间:" + drvs.get(i).date);
						map.put("STARS", "总评价:" + drvs.get(i).star + "颗星");
						map.put("DRIVER", "");
						map.put("MOB", "手机:" + drvs.get(i).mob + " 点击呼叫该车");
						map.put("TAXI", "车号:" + drvs.get(i).taxi);

						// The PRV entries keep the raw, unformatted values; the adapter below does
						// not bind them.
						map.put("PRVDATE", drvs.get(i).date);
						map.put("PRVSTAR", drvs.get(i).star);
						map.put("PRVDRIVER", drvs.get(i).driver);
						map.put("PRVMOB", drvs.get(i).mob);
						map.put("PRVTAXI", drvs.get(i).taxi);
						result_contents.add(map);
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), "没有满足条件的记录,赶快体验一下用[爱打的]找车的乐趣吧!", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			Log.i("168-exception-onCreate:", "onCreate");
			Toast.makeText(getApplicationContext(), "载入司机数据出错 :(", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return result_contents;
	}

	public void drawData(List<Map<String, Object>> data) {
		try {
			// Keys and view ids pair up by position, so the two arrays must keep the same order
			// and length.
			adapter = new SimpleAdapter(this, data, R.layout.drvlistitem,
					// 使用SimpleAdapter支持list进行自定义控件的数据加载
					new String[] { "PIC", "DRIVER", "TAXI", "STARS", "DATE", "MY_STAR", "MOB" },
					new int[] { R.id.listitem_pic, R.id.listitem_driver, R.id.listitem_taxi, R.id.listitem_star,
							R.id.listitem_date, R.id.listitem_my_star, R.id.listitem_mob });
			listView.setAdapter(adapter);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, final long id) {
					// The dialog's item index picks the action: 0 calls the driver, 1 fetches
					// ratings, 2 deletes the slot.
					new AlertDialog.Builder(Drivers.this).setTitle("请选择操作").setItems(R.array.drivercontent,
							new DialogInterface.OnClickListener() { // 对话框列表点击事件
								@Override
								public void onClick(DialogInterface dialog, int which) {
									getResources().getStringArray(R.array.drivercontent);

									if (which == 0) {
										// The slot is found from the row's ID, not from position,
										// because positions skip empty slots.
										int id = Integer
												.parseInt(((Map) parent.getItemAtPosition(position)).get("ID")
														.toString());

										String Tel = drvs.get(id).mob;
										// Today's date is stamped and saved before the number is
										// checked, so it is stored even when the call is not
										// placed.
										drvs.get(id).date = GetDate();
										WriteXml();
										String strResult;
										// Only numbers PhoneNumberUtils accepts as global are
										// dialed; ACTION_CALL places the call at once rather than
										// opening the dialer.
										if (!PhoneNumberUtils.isGlobalPhoneNumber(Tel)) {
											strResult = "号码有误!";
											Toast.makeText(getApplicationContext(), strResult, Toast.LENGTH_SHORT).show();
										} else {
											Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Tel));
											startActivity(intent);
										}
									}
									if (which == 1) {

										Toast.makeText(getApplicationContext(), "正在查找评价，请稍侯...", Toast.LENGTH_SHORT)
												.show();
										int id = Integer
												.parseInt(((Map) parent.getItemAtPosition(position)).get("ID")
														.toString());

										// GetDriverPost returns "-1" both for a server "-1" and
										// for any failure, and both show the same toast; any other
										// reply goes to Driver_Post with the car number.
										String GetDrvPost = GetDriverPost(drvs.get(id).taxi);
										if ("-1".equals(GetDrvPost))
											Toast.makeText(getApplicationContext(), "暂未评价", Toast.LENGTH_SHORT).show();
										else {
											Intent intent = new Intent();
											intent.setClass(Drivers.this, Driver_Post.class);
											Bundle toDrvPost = new Bundle();
											toDrvPost.putString("CARNO", drvs.get(id).taxi);
											toDrvPost.putString("DRVPOST", GetDrvPost);
											intent.putExtras(toDrvPost);
											startActivity(intent);
										}

									}

									if (which == 2) {
										// Declared final so the confirm listener below can read
										// it.
										final int id = Integer
												.parseInt(((Map) parent.getItemAtPosition(position)).get("ID")
														.toString());
										String tit = "是否真的删除?";
										AlertDialog.Builder builder = new AlertDialog.Builder(Drivers.this);
										builder.setTitle("删除确认\n" + tit).setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dlg, int arg1) {
														Log.i("275 driver id:", id + "");
														// Removes by list position from contents, which the
														// adapter shows, while the slot itself is found by
														// id.
														contents.remove(position);

														// Blanking every field to "0" makes GetXml and
														// initData treat the slot as empty next time.
														drvs.get(id).driver = "0";
														drvs.get(id).star = 0;
														drvs.get(id).date = "0";
														drvs.get(id).mob = "0";
														drvs.get(id).taxi = "0";

														// Saves the blanked slot, then rebuilds the adapter
														// from the trimmed contents so the row disappears at
														// once.
														WriteXml();
														ListCount--;
														drawData(contents);
													}
												}).setNegativeButton("取消", null).show();
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
					return true;
				}
			});
			// 添加单击侦听
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					Toast.makeText(getApplicationContext(), "正准备拨打号码", Toast.LENGTH_SHORT).show();
					// Same path as action 0 of the long-press menu: resolve the slot from ID,
					// stamp and save the date, then dial if the number is valid.
					int iid = Integer.parseInt(((Map) parent.getItemAtPosition(pos)).get("ID").toString());
					String Tel = drvs.get(iid).mob;
					drvs.get(iid).date = GetDate();
					WriteXml();

					String strResult;
					if (!PhoneNumberUtils.isGlobalPhoneNumber(Tel)) {
						strResult = "号码有误!";
						Toast.makeText(getApplicationContext(), strResult, Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Tel));
						startActivity(intent);
					}
				}
			});
		} catch (Exception e) {
			Log.i("214-exception-onCreate:", "onCreate");
			Toast.makeText(getApplicationContext(), "展现数据出错 :(", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		// Checked even after a binding failure, so an empty list still gets a message.
		if (data.size() == 0)
			Toast.makeText(getApplicationContext(), "没有找到相关记录", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 根据CarNo获取司机信息
	 */
	private String GetDriversInfo(String CarNo) {
		// Posts CarNo as a UTF-8 form to GetDriversInfo.asp and returns the body on HTTP 200; any
		// other status or an exception gives "-1" plus a toast. A body of "-1" is returned
		// unchanged, so a caller sees the same value for a server "-1" and a failure.
		String Res;
		String uriAPI = CARURL.URL + "GetDriversInfo.asp";
		Log.i("345-POST CARURL.URL", uriAPI);
		Log.i("346-CARURL.USER", CARURL.USER);
		HttpPost httpRequest = new HttpPost(uriAPI);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("CarNo", CarNo));
		try {
			// 设置字符集
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
			// 请求httpRequest
			httpRequest.setEntity(httpentity);
			// 取得默认的HttpClient
			HttpClient httpclient = new DefaultHttpClient();
			// 取得HttpResponse
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// HttpStatus.SC_OK表示连接成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取得返回的字符串
				String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				Log.i("333-POST", result);
				if ("-1".equals(result))
					Res = "-1";
				else {
					Res = result;
				}
			} else {
				Res = "-1";
				Log.i("340-POST Error Response", httpResponse.getStatusLine().toString());
				Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Drivers341" + httpResponse.getStatusLine().toString(),
						Toast.LENGTH_SHORT).show();
			}
			// Reached only when execute returned a response; the catch branches do not shut the
			// client down.
			httpclient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			Res = "-1";
			Log.i("346-POST Exception", String.valueOf(e.getMessage()));
			Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Drivers347" + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Res = "-1";
			Log.i("352-POSTException", String.valueOf(e.getMessage()));
			Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Drivers352" + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		} catch (IOException e) {
			Res = "-1";
			Log.i("358-POSTException", String.valueOf(e.getMessage()));
			Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Drivers359" + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		}
		return Res;
	}

	/**
	 * 根据CarNo获取司机评价记录
	 */
	private String GetDriverPost(String CarNo) {
		// Sends the same form as GetDriversInfo to GetDriverPost.asp and hands back any body
		// received with HTTP 200 unchanged; any other status or an exception gives "-1" plus a
		// toast.
		String Res;
		String uriAPI = CARURL.URL + "GetDriverPost.asp";
		Log.i("369-POST CARURL.URL", uriAPI);
		HttpPost httpRequest = new HttpPost(uriAPI);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("CarNo", CarNo));
		try {
			// 设置字符集
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
			// 请求httpRequest
			httpRequest.setEntity(httpentity);
			// 取得默认的HttpClient
			HttpClient httpclient = new DefaultHttpClient();
			// 取得HttpResponse
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// HttpStatus.SC_OK表示连接成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取得返回的字符串
				String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				Log.i("384-POST", result);
				Res = result;
			} else {
				Res = "-1";
				Log.i("388-POST Error Response", httpResponse.getStatusLine().toString());
				Toast.makeText(this, "查找失败！请稍后再试.错误信息:Drivers389" + httpResponse.getStatusLine().toString(),
						Toast.LENGTH_SHORT).show();
			}
			httpclient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			Res = "-1";
			Log.i("394-POST Exception", String.valueOf(e.getMessage()));
			Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Drivers395" + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Res = "-1";
			Log.i("400-POSTException", String.valueOf(e.getMessage()));
			Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Drivers401" + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		} catch (IOException e) {
			Res = "-1";
			Log.i("406-POSTException", String.valueOf(e.getMessage()));
			Toast.makeText(this, "登陆失败！请稍后再试.错误信息:Drivers407" + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		}
		return Res;
	}

	/**
	 * Calendar.MONTH counts from zero, so a month value of 2 becomes 3 and is padded to "03"; a
	 * day of 5 becomes "05", giving the year followed by "0305".
	 */
	public String GetDate() {
		final Calendar c = Calendar.getInstance();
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

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 返回
	public void btn_back(View v) {
		finish();
	}

	@SuppressWarnings("deprecation")
	public void place_add(View v) {
		// Ten is the limit because GetXml and WriteXml handle exactly ten slots.
		if (ListCount >= 10) {// 如果已经添加了10个常用车辆
			Toast.makeText(getApplicationContext(), "只能保存十个常用车辆！请删除某一个不常用的再进行添加。", Toast.LENGTH_SHORT)
					.show();
		} else {
			final CharSequence[] items = { "从打车记录中选择" };
			new AlertDialog.Builder(this).setTitle("请选择添加方式")
					.setItems(items, new DialogInterface.OnClickListener() { // 对话框列表点击事件
								@Override
								public void onClick(DialogInterface dialog, int item) {
									Log.i("onClickdialog", "item:" + item);
									if (item == 1) {
										Toast.makeText(getApplicationContext(), "此处需要联网查找，敬请期待", Toast.LENGTH_SHORT)
												.show();

									}
									// Opens Call_History with the extra ACT set to "GETDRV".
									if (item == 0) { // 从打车记录中选择
										Intent intent = new Intent();
										intent.setClass(
												Drivers.this,
												Call_History.class);
										Bundle toCall_History = new Bundle(); // 激活Call_History时传入来源
										toCall_History.putString("ACT", "GETDRV");
										intent.putExtras(toCall_History);
										startActivity(intent);
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							d.dismiss();
						}
					}).show();
		}

	}

}
