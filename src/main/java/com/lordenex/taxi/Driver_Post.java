/*
 * Shows the reviews of one driver in a list. onCreate takes the car number and an optional
 * ready-made XML string from the launching intent. initData fetches and parses the reviews through
 * GetDrvPost and URLReadXmlByPull, builds display rows, and drawData binds those rows to the
 * ListView. When the static DRVPOST is non-empty it replaces the network download as the XML
 * source, so it must be set before initData runs. All loading happens synchronously inside
 * onCreate, with parsed DrvPost records held in drvposts between the fetch and the row building.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class Driver_Post extends Activity {

	private ListView listView;
	private List<Map<String, Object>> contents;
	SimpleAdapter adapter;
	Bundle bundle;
	/**
	 * Filled by GetDrvPost. It stays null if parsing throws before the first successful load,
	 * which initData treats like an empty result.
	 */
	private List<DrvPost> drvposts = null;
	String CARNO;
	/**
	 * Because it is static, a value from one launch stays visible to the static URLReadXmlByPull
	 * and to later instances until it is overwritten. onCreate overwrites it whenever the intent
	 * carries extras, and sets it to null if that key is absent.
	 */
	static String DRVPOST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.driver_post);
		
		listView = (ListView) findViewById(R.id.plc_list);
		
		this.bundle = this.getIntent().getExtras();
		if (bundle!= null)
		{
			this.CARNO = bundle.getString("CARNO");
			this.DRVPOST = bundle.getString("DRVPOST");
		}
		
		try {
			if (contents != null)
				contents.clear();
			contents = initData();
			drawData(contents);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void btn_back(View v) {
		this.finish();
	}

	// 初始化listView的内容
	public List<Map<String, Object>> initData() {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		try {
			GetDrvPost();
			// A null list from a failed fetch and an empty list both fall to the else branch and
			// its not-found toast. drawData then shows its own empty-result toast as well.
			int sz = drvposts == null ? 0 : drvposts.size();
			if (drvposts!= null && sz>0){
				for (int i=0;i<drvposts.size();i++){
					// Records whose Result text is "Err" are skipped, so the row count can be
					// smaller than drvposts.size(). The ID stored in each map is the index into
					// drvposts, not the row position.
					if (!"Err".equals(drvposts.get(i).getResult())){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("PIC", R.drawable.drv);
						map.put("ID", i);
						map.put("pingjia","评价:"+drvposts.get(i).getStar()+"星");
						map.put("pingjiashijian", "评价时间:"+drvposts.get(i).getDate());
						String StrPost=drvposts.get(i).getPost();
						// An empty review text is shown as the placeholder "无" instead of a blank
						// label.
						if (StrPost.length()==0)
							StrPost="无";
						map.put("pinglun",  "评论:"+ StrPost);
						map.put("chengzuoshijian", "乘坐时间:"+drvposts.get(i).getDriveTime());
						String cus =drvposts.get(i).getCustomer();
						// Names longer than five characters are masked to their first two
						// characters, three asterisks and their last four. For example, "ABCDEFGH"
						// (8 chars) becomes "AB" + "***" + "EFGH", giving "AB***EFGH". Names of
						// five or fewer characters are shown unchanged.
						if (cus.length()>5){
							cus =cus.substring(0,2)+"***";
							cus = cus +drvposts.get(i).getCustomer().substring(drvposts.get(i).getCustomer().length()-4, drvposts.get(i).getCustomer().length());
						}
						map.put("chengke",  "乘客:"+ cus);
						map.put("chengzuodidian", "乘坐地点:"+drvposts.get(i).getPlace());
						items.add(map);
					}
				}
			}
			else{
				Toast.makeText(this.getApplicationContext(), "没有找到该司机的评论!",Toast.LENGTH_SHORT).show();	
			}
		} catch (Exception e) {
			Log.i("168-exception-onCreate:", "onCreate");
			Toast.makeText(this.getApplicationContext(), "载入司机评论数据出错 :(", Toast.LENGTH_SHORT).show();	
			e.printStackTrace();
		}
		return items;

	}// end:initData()

	// 将initData()初始化的数据渲染到ListView中
	public void drawData(List<Map<String, Object>> items) {
		try {
			// The key array and the view-id array are matched by position, so each key such as
			// "pinglun" fills the view at the same index. Map keys not listed here, like "ID", are
			// not displayed.
			adapter = new SimpleAdapter(this, items, R.layout.drvpostlistitem, new String[] { "PIC","pingjia",
				"pingjiashijian", "pinglun" ,"chengzuoshijian" ,"chengke" ,"chengzuodidian"}, new int[] { R.id.listitem_pic,
				R.id.listitem_pingjia, R.id.listitem_pingjiashijian, R.id.listitem_pinglun , R.id.listitem_chengzuoshijian ,R.id.listitem_chengke,R.id.listitem_chengzuodidian });
			listView.setAdapter(adapter);
		} catch (Exception e) {
			Log.i("214-exception-onCreate:", "onCreate");
			Toast.makeText(this.getApplicationContext(), "展现数据出错 :(", Toast.LENGTH_SHORT).show();	
			e.printStackTrace();
		}
		if (items.size() == 0) {
			Toast.makeText(
					this.getApplicationContext(),
					"没有找到相关记录", Toast.LENGTH_SHORT).show();
		}
	}// end: drawData()
	
	/**
	 * Posts CARNO as a UTF-8 form field and returns the response body. It returns "-1" for a
	 * non-200 status or for any protocol, encoding or I/O error, after showing a toast with the
	 * status line or the exception message.
	 */
	private String GetDriverPost(String telephone) {
		String uriAPI = CARURL.URL + "GetDriverPost.asp";
		Log.i("369-POST CARURL.URL",uriAPI);
		HttpPost httpRequest = new HttpPost(uriAPI);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("CARNO", this.CARNO ));
		String strResult = "";
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpclient
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				Log.i("384-POST",strResult);
			} else {
				Log.i("388-POST Error Response", httpResponse.getStatusLine()
						.toString());
				Toast.makeText(this, "提交信息失败！请稍后再试." + "错误信息:Drivers389"
						+ httpResponse.getStatusLine().toString(),
						Toast.LENGTH_SHORT).show();
				strResult= "-1";
			}
		} catch (ClientProtocolException e) {
			Log.i("394-POST Exception", String.valueOf(e.getMessage()));
			Toast.makeText(this,
					"提交信息失败！请稍后再试." + "错误信息:Drivers395" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			strResult= "-1";
		} catch (UnsupportedEncodingException e) {
			Log.i("400-POSTException", String.valueOf(e.getMessage()));
			Toast.makeText(this,
					"提交信息失败！请稍后再试." + "错误信息:Drivers401" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			strResult= "-1";
		} catch (IOException e) {
			Log.i("406-POSTException", String.valueOf(e.getMessage()));
			Toast.makeText(this,
					"提交信息失败！请稍后再试." + "错误信息:Drivers407" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			strResult= "-1";
		}
		// Reached on success and after each of the three caught exceptions, so the client's
		// connections are released on all of those paths.
		httpclient.getConnectionManager().shutdown();
		return strResult;
		
	}
	public void GetDrvPost(){
		// Uri.encode escapes the car number so that characters like spaces or & cannot break the
		// query string. Exceptions from parsing are only printed, which leaves drvposts with its
		// previous value.
		String xmlUrlPath=CARURL.URL+"GetDriverPost.asp?CARNO="+Uri.encode(CARNO);
		try{
			drvposts = URLReadXmlByPull(xmlUrlPath);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	/**
	 * Builds DrvPost records from XML. Each ResultBack element starts a new record, its known
	 * child elements fill the matching fields, and the record is appended to the list when
	 * ResultBack closes.
	 */
	public static List<DrvPost> URLReadXmlByPull(String xmlUrlPath)
			throws Exception {
		   List<DrvPost> listDrvPost=new ArrayList<DrvPost>();
		       DrvPost drvPost = null;
		       // The URL is parsed even when DRVPOST supplies the data, so a malformed path throws
		       // in both cases.
		       URL url = new URL(xmlUrlPath);
		       //获得pull解析器对象
		       XmlPullParserFactory pullParserFactory=XmlPullParserFactory.newInstance();
		       XmlPullParser xmlPullParser=pullParserFactory.newPullParser();
		       //获得数据源: 已传入的DRVPOST优先, 否则从网络读取
		     InputStream in=null;
		     // A non-empty DRVPOST is parsed from its bytes instead of opening a connection. In
		     // that case in stays null.
		     if (DRVPOST!=null&&!("".equals(DRVPOST))){
		    	 	ByteArrayInputStream isu = new ByteArrayInputStream(DRVPOST.getBytes());
		    	 	xmlPullParser.setInput(isu, "UTF-8");
		     }
		     else{
		         in=url.openConnection().getInputStream();
		         xmlPullParser.setInput(in, "UTF-8");
		     }
		       Log.i("231-RLReadXmlByPull","PullParseXML....start....");
		       int eventCode=xmlPullParser.getEventType();
		       while(eventCode!=XmlPullParser.END_DOCUMENT){
		    	   // getName returns null for text events, which none of the cases use.
		    	   String nodeName=xmlPullParser.getName();
		           switch (eventCode)
		           {
		             case XmlPullParser.START_DOCUMENT:
		                 break;
		             case XmlPullParser.START_TAG:
		                 //实例化对象
		                 if ("ResultBack".equals(nodeName))
			                 drvPost = new DrvPost();
		                
		                 // Child tags are ignored until the first ResultBack opens. nextText reads
		                 // the element's text and moves the parser to its end tag, so the loop's
		                 // next() continues after that element.
		                 if ("Result".equals(nodeName)&&drvPost!=null)
		                 {
		                	 drvPost.setResult(xmlPullParser.nextText());
		                 }
		                 if ("Post".equals(nodeName)&&drvPost!=null)
		                 {
		                	 drvPost.setPost(xmlPullParser.nextText());
		                 }
			             if ("Date".equals(nodeName)&&drvPost!=null)
			             {
			            	 drvPost.setDate(xmlPullParser.nextText());
			             }
			             if ("Star".equals(nodeName)&&drvPost!=null)
			             {
			            	 drvPost.setStar(xmlPullParser.nextText());
			             }
			             if ("Place".equals(nodeName)&&drvPost!=null)
			             {
			            	 drvPost.setPlace(xmlPullParser.nextText());
			             }
			             if ("DriveTime".equals(nodeName)&&drvPost!=null)
			             {
			            	 drvPost.setDriveTime(xmlPullParser.nextText());
			             }
			             if ("Customer".equals(nodeName)&&drvPost!=null)
			             {
			            	 drvPost.setCustomer(xmlPullParser.nextText());
			             }
		                 break;
		             case XmlPullParser.END_TAG:
		                // drvPost is only replaced at the next ResultBack start tag, so each
		                // closing tag adds one distinct record.
		                if ("ResultBack".equals(nodeName))
		                 {
		                    //ResultBack结束时将该条评论加入列表
		                	 listDrvPost.add(drvPost);
		                 }
		                 break;
		             default:
		                 break;
		           }   
		          //获取xmlPullParser的下一个解析事件
		          eventCode=xmlPullParser.next();
		       }//end-while
		       // Only the network stream needs closing; the byte-array input used for DRVPOST
		       // holds no connection.
		       if (in!=null) in.close();
		       return listDrvPost;

	}//end:URLReadXmlByPull
	

}
