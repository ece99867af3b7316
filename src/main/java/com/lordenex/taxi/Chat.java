/*
 * Passenger-side group chat for a taxi call. It joins a push tag group, shows the passenger's
 * messages and driver replies in a list, and sends each outgoing line by HTTP POST on a worker
 * thread, which reports back through the main-thread handler. The group id Tag is shared by all
 * lifecycle methods and is saved as "NewTag" in the "awztaxi" preferences, so a later launch
 * without a TAG extra joins the same group again. Tag strings need the company id in the static
 * CARURL.COM, so getUserInfo has to run before any tag is built. A driver reply that carries an
 * order id updates the stored order in "awzdd" and adds a ride record to the ten-slot history in
 * "awzhistory".
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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

/**
 * Reads the extras ID, TAG, ALIAS, EXTRA, MSG and NEW. With NEW true, MSG is shown as a driver
 * message. Otherwise a group-joined notice is built from the tag.
 */
public class Chat extends Activity implements View.OnClickListener{
	
	
	private ListView mListView;
    private ChatMsgViewAdapter mAdapter;
    /**
     * Backs mAdapter. Each message is appended here and then followed by notifyDataSetChanged and
     * a scroll to the last row.
     */
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
    /**
     * Txt and Sendno are set by send() and read on the worker thread through LoginT. Alias only
     * comes from the extras.
     */
    private String Txt,Tag,Alias,Sendno;
    /**
     * ReturnErr is written by MsgPost on the worker thread and shown by the handler after the
     * thread posts its message.
     */
    private String ID,EXTRA,MSG,ReturnErr;
    private ProgressBar pb;	//进度条
    private Button mBtnSend;
    private Button mBtnBack;
    private EditText mEditTextContent;
    /**
     * Holds the last content passed to getMsg, so an identical repeat delivery is dropped. It must
     * be non-null before the first getMsg call.
     */
    private String strContOld;
    /**
     * Result of the latest MsgPost. The handler reads it.
     */
    boolean LogOK=false;
    /**
     * Stored orders. GetXml fills it with at most one entry, and PostToSrv reads index 0.
     */
    private List<DD> sysmsgs=null;
    /**
     * Ride history in display order, newest date first, filled by GetHisXml from ten stored slots.
     */
    private List<HIS> hiss=null;
    /**
     * Loaded from preferences. When false, push is resumed on every getUserInfo call and stopped
     * when the user leaves by btn_back or cancels the order.
     */
    boolean PushSrvAutoRun=false;
    private int MaxID;
    /**
     * Created as a field, so it is bound to the main thread's looper. The send thread posts here,
     * and all view changes happen here. It posts 0 on a normal return and 1 on an exception; the
     * failure line is shown unless the send returned normally with LogOK true.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
              if (msg.what == 0) {
                 	Log.i("97","Handler_drawData_Start");
              }
      	      // A message 0 with LogOK false means the server replied but did not accept the
      	      // message. ReturnErr then holds the error body or status line, or stays empty for a
      	      // reply MsgPost does not recognise.
      	      if (LogOK && msg.what == 0)        	
      	      {
      	    	  pb.setVisibility(View.GONE);
      	      }
      	      else
      	      {
      	    	  pb.setVisibility(View.GONE);
      	    	  getMsg("系统","消息发送失败,错误原因:"+ReturnErr);
      	      }
              Log.i("133-","Handler_drawData_End");
        }
    };
    
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.chat_xiaohei);
            
            pb = (ProgressBar) findViewById(R.id.pb);  
            
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            
            // initView must come before initData, because initData binds the adapter to the
            // ListView that initView looks up.
            initView();
            initData();
            
            
            // Sets CARURL.COM, which every tag string below uses.
            getUserInfo();
            
            // The lists must exist before getMsg can run at the end of this method, because a
            // reply with an order id reaches GetXml and clears sysmsgs.
            sysmsgs = new ArrayList<DD>();
            hiss= new ArrayList<HIS>();
            
            // getMsg calls strContOld.equals, so the field must be set before the first incoming
            // message is shown.
            strContOld="";
            Bundle bundle = getIntent().getExtras();
    		// Without extras, nothing is joined or shown here; onResume may still join the saved
    		// group.
    		if (bundle != null) {
    			boolean isnew = bundle.getBoolean("NEW",false);
    			ID=bundle.getString("ID");
    			Tag=bundle.getString("TAG");
            	Alias=bundle.getString("ALIAS");
            	EXTRA=bundle.getString("EXTRA");
            	MSG=bundle.getString("MSG");
            	
            	Log.i("127-onCreate","MSG:"+MSG);
            	
            	// The push tags become "chengke,<company>,<Tag>" in upper case. For example,
            	// company "ABC" and Tag "12345" give "CHENGKE,ABC,12345", registered as three
            	// tags. getTagMsg parses Tag as a number.
            	if (!("".equals(Tag)) && Tag!=null)
            	{
            		String stag="chengke,"+CARURL.COM.trim()+","+Tag;
            		stag=stag.toUpperCase();
            		setTag(stag);
            		Log.i("Tag-onCreate",stag);
            		if (!isnew)
            		getTagMsg(Tag,MSG);
                } 
            	else 
            	if ("".equals(Tag) || Tag==null)
            	{
            		// No TAG extra, so the group saved by an earlier launch is joined instead.
            		SharedPreferences sharedata =getSharedPreferences("awztaxi",Context.MODE_PRIVATE);
            		String mU=sharedata.getString("NewTag","");
            		
            		if (!("".equals(mU)) && mU!=null)
                    {
            			Tag=mU;
            			String stag="chengke,"+CARURL.COM.trim()+","+Tag;
        	    		stag=stag.toUpperCase();
        	    		Log.i("Tag-XML-onCreate",stag);
        	    		setTag(stag);
                		if (!isnew)
                		getTagMsg(Tag,MSG);
                    } 
            	}
            	
            	// Saves the group so that onResume and later launches without a TAG extra rejoin
            	// it.
            	if (!("".equals(Tag)) && Tag!=null)
            	{
            		SharedPreferences sharedata =getSharedPreferences("awztaxi",Context.MODE_PRIVATE);
	    			Editor sharedataEdit =sharedata.edit();    				
					sharedataEdit.putString("NewTag", Tag);
					sharedataEdit.commit();
            	}
            	// A new message is passed through getMsg. That method parses the "Fr0M:…-Ms9:…"
            	// wire format and may save an order.
            	if (isnew)
    	        	getMsg("司机",MSG);
    		}
        }
	
	/**
	 * Reloads the user and push settings from preferences every time it is called. A stored user
	 * cleared in the settings leaves the logged-in one in place. The company id is the first 3
	 * characters of the user, so a user shorter than 3 characters makes substring throw.
	 */
	private void getUserInfo()
    {
    
    		String s = 	CARURL.USER;
    		String s1 = Tag ;
    		
    		SharedPreferences sharedata =getSharedPreferences("awztaxi",Context.MODE_PRIVATE);
    		String mUser=sharedata.getString("mUser","");
    		PushSrvAutoRun=sharedata.getBoolean("PushSrvAutoRun", false);
    		String mU=sharedata.getString("NewTag",null);
    		
    		
    		if (!"".equals(mUser)) {
    			CARURL.USER=mUser;
    		}
    		CARURL.COM=CARURL.USER.trim().toUpperCase().substring(0,3);//公司ID为输入名称的前3位
    		
    		if (!PushSrvAutoRun)
    		{
            	JPushInterface.resumePush(getApplicationContext());
            	
            	Log.i("188-Chat","PushInterface.init CARURL.USER:"+CARURL.USER);
                Log.i("189 Tag+mU",Tag+" mu:"+mU);
    		}
    }
	
	/**
	 * Acts only when CARURL.USER is empty or null. It then loads the stored user, derives the
	 * company id from its first 3 characters, and registers the user as the push alias through
	 * setAlias.
	 */
	private void getUserInfoBAK()
    {
    		if (("".equals(CARURL.USER)) || CARURL.USER==null) 
    		{
    			
    			SharedPreferences sharedata =getSharedPreferences("awztaxi",Context.MODE_PRIVATE);
    			String mUser=sharedata.getString("mUser","");
    			
    			CARURL.USER=mUser;
    			CARURL.COM=CARURL.USER.trim().toUpperCase().substring(0,3);//公司ID为输入名称的前3位
    			
    			//初始化极光推送用户别名Alias ，使用输入的手机号
        		setAlias(CARURL.USER);
    		}
    }
	
	/**
	 * Registers an alias together with tags from a comma-separated list. If either is empty, or
	 * any part fails JiaoYan.isValidTagAndAlias, nothing is registered, not even the valid parts.
	 */
	private void setTagAlias(String tagS,String alias) {
        String tag = tagS;

        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(alias)) {
            return;
        }
        if (!JiaoYan.isValidTagAndAlias(alias)) {
            return;
        }

        // ","隔开的多个 转换成 Set
        String[] sArray = tag.split(",");
        // LinkedHashSet keeps the split order and drops repeats, so "CHENGKE,ABC,ABC" yields two
        // tags.
        Set<String> tagSet = new LinkedHashSet<String>();
        for (String sTagItme : sArray) {
            if (!JiaoYan.isValidTagAndAlias(sTagItme)) {
                return;
            }
            tagSet.add(sTagItme);
        }

        //调用JPush API设置Tag
        JPushInterface.setAliasAndTags(getApplicationContext(), alias, tagSet);
         Log.i("211-tagSet:"+tag,"alias:"+alias);
    }
	
	/**
	 * Registers only tags, passing a null alias. One invalid part after splitting on commas aborts
	 * the whole call.
	 */
	private void setTag(String NewTag) {
        String tag = NewTag;
        
        if (TextUtils.isEmpty(tag)) {
            return;
        }
       
        
        // ","隔开的多个 转换成 Set
        String[] sArray = tag.split(",");
        Set<String> tagSet = new LinkedHashSet<String>();
        for (String sTagItme : sArray) {
            if (!JiaoYan.isValidTagAndAlias(sTagItme)) {
                return;
            }
            tagSet.add(sTagItme);
        }

    
        //调用JPush API设置Tag
        JPushInterface.setAliasAndTags(getApplicationContext(), null, tagSet);
        
        
        Log.i("229-tagSet",tag);
        
    }
	
	private void setAlias(String NewAlias) {
        // The value is upper-cased before the empty check, so NewAlias must not be null.
        String alias = NewAlias.toUpperCase();
        
        if (TextUtils.isEmpty(alias)) {
            return;
        }
        if (!JiaoYan.isValidTagAndAlias(alias)) {
            return;
        }

        //调用JPush API设置Alias
        JPushInterface.setAliasAndTags(getApplicationContext(), alias, null);

        Log.i("249-alias",alias);
        
    }



		@Override  
	    public void onResume(){  
	        Log.i("154-onResume","onResume");
	          
	    	getUserInfo();
			
	       	if (("".equals(Tag)) || Tag==null)
	    	{
	    		SharedPreferences sharedata =getSharedPreferences("awztaxi",Context.MODE_PRIVATE);
	    		String mU=sharedata.getString("NewTag",null);
	    		
	    		if (!("".equals(mU)) && mU!=null)
	            {
	    			Tag=mU;
	    			Log.i("Tag-XML-onNewIntent",Tag);
	    			String stag="chengke,"+CARURL.COM.trim()+","+Tag;
		    		stag=stag.toUpperCase();
		    		
		    		
		    		setTag(stag);
	            } 
	    	}
			
	    	super.onResume();  
	    }
		
	    @Override  
	    protected void onNewIntent(Intent intent) {  
	        super.onNewIntent(intent);  
	        // Replaces the stored intent, so the getIntent call below reads the new extras rather
	        // than the ones the screen was first started with.
	        setIntent(intent);
	        
	        getUserInfo();
	        
	        
	        Bundle bundle = getIntent().getExtras();
    		if (bundle != null) {
    			boolean isnew = bundle.getBoolean("NEW",false);
    			ID=bundle.getString("ID");
            	String TagTmp=bundle.getString("TAG");
            	Alias=bundle.getString("ALIAS");
            	EXTRA=bundle.getString("EXTRA");
            	MSG=bundle.getString("MSG");
            	
            	Log.i("143-onNewIntent","onNewIntent ok MSG:"+MSG);
            	// Unlike onCreate, a group already in memory wins over the TAG extra. TagTmp is
            	// used only when Tag is empty or null, and the saved "NewTag" only when both are
            	// missing.
            	if (!("".equals(Tag)) && Tag!=null)
            	{
            		Log.i("Tag-onNewIntent",Tag);
            		String stag="chengke,"+CARURL.COM.trim()+","+Tag;
            		stag=stag.toUpperCase();
            		setTag(stag);
            		if (!isnew)
            		getTagMsg(Tag,MSG);
                } 
            	else 
            	if (!("".equals(TagTmp)) && TagTmp!=null)
            	{
            		Log.i("TagTmp-onNewIntent",TagTmp);
            		Tag=TagTmp;
            		String stag="chengke,"+CARURL.COM.trim()+","+Tag;
            		stag=stag.toUpperCase();
            		setTag(stag);
            		if (!isnew)
            		getTagMsg(Tag,MSG);
            	}
            	else 
            	if ("".equals(Tag) || Tag==null)
            	{
            		SharedPreferences sharedata =getSharedPreferences("awztaxi",Context.MODE_PRIVATE);
            		String mU=sharedata.getString("NewTag","");
            		
            		if (!("".equals(mU)) && mU!=null)
                    {
            			Tag=mU;
            			String stag="chengke,"+CARURL.COM.trim()+","+mU;
            			stag=stag.toUpperCase();
                		Log.i("Tag-XML-onNewIntent",Tag);
                		setTag(stag);
                		if (!isnew)
                		getTagMsg(Tag,MSG);
                    } 
            	} 
            	
            	// Saves whichever group was chosen above, for later launches.
            	if (!("".equals(Tag)) && Tag!=null)
            	{
            		SharedPreferences sharedata =getSharedPreferences("awztaxi",Context.MODE_PRIVATE);
	    			Editor sharedataEdit =sharedata.edit();    				
					sharedataEdit.putString("NewTag", Tag);
					sharedataEdit.commit();
            	}
            	
            	if (isnew)
            	{
    	        	getMsg("司机",MSG);
            	}
    		}
   	}
   
	
	 public void initView() 
	    {
	        mListView = (ListView) findViewById(R.id.listview);
	        mBtnSend = (Button) findViewById(R.id.btn_send);
	        mBtnSend.setOnClickListener(this);
	        mBtnBack= (Button) findViewById(R.id.btn_back);
	        mBtnBack.setOnClickListener(this);
	        mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
	        // right_btn opens the cancel-order dialog instead of going through onClick.
	        findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) { Chat_Exit(v); }
	        });
	    }
   
     public void initData()
     {
    	 mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
	        mListView.setAdapter(mAdapter);
     }
     
     /**
      * 按下Back键时回到主界面并关闭当前Activity
      */
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         
     	// Back reopens Main with SINGLE_TOP and closes this screen. Unlike btn_back, it leaves
     	// push running.
     	if (keyCode ==KeyEvent.KEYCODE_BACK )
     	{
 			Log.i("132","KEYCODE_BACK");
 			
 			Intent intent = new Intent(Chat.this,Main.class );
 	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
 	        startActivity(intent);
 			finish();
     	}
     	
		// Returns false for every key, so the event is never reported as consumed.
		return false; 
    	 
     }
     
    @Override
    public void onClick(View v) {
    	switch (v.getId())
    	{
        	case R.id.btn_back:
        		Log.i("127","btn_back");
        		
        		// Push is stopped only when the user has not set it to run on its own.
        		if (!PushSrvAutoRun)
        		{
            		JPushInterface.stopPush(getApplicationContext());
        		}
                
        		Intent intent = new Intent(Chat.this,Main.class );
        		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivity(intent);
    			finish();
        		
        		break;
        	case R.id.btn_send:
            send();
            break;
           default:
        	break;
		}	
    }
   
     public void head_xiaohei(View v) {
     }
     
     public void Chat_Exit(View v) {
 		
    	 // Confirm dialog: "Cancel the order? After cancelling you will not receive any driver
    	 // replies." The negative button has no listener, so it only closes the dialog.
    	 new AlertDialog.Builder(this).setTitle("确认撤单?撤单后将收不到任何司机回复的消息。")
    	 .setPositiveButton("确定", new DialogInterface.OnClickListener() {
    	  
    		     @Override
    		     public void onClick(DialogInterface dialog, int which) 
    		     {
    		 	   // 点击“确认”后的操作
    		    	 SharedPreferences sharedata1 =getSharedPreferences("awztaxi",Context.MODE_PRIVATE);
 	    			Editor sharedataEdit =sharedata1.edit();    				
 					 
 					 // Clearing "NewTag" and Tag keeps onResume and later launches from rejoining
 					 // this group.
 					 sharedataEdit.putString("NewTag", "");
 					 sharedataEdit.commit();
 					
 					Tag="";
 					// Registers the tags again as "CHENGKE,<company>" only, dropping the group
 					// tag.
 					String stag="chengke,"+CARURL.COM.trim();
 	        		stag=stag.toUpperCase();
 	        		setTag(stag);
 	        		
 	        		if (!PushSrvAutoRun)
 	        		{
 	            		JPushInterface.stopPush(getApplicationContext());
 	        		}
 	        		
 	        		Intent intent = new Intent(Chat.this,Main.class );
 	        		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
 	        		startActivity(intent);
 	    			finish();
    		     }
    	  })
    	 .setNegativeButton("取消",null)
    	 .show();
         }
     
     
     /**
      * Shows one incoming message. contString must not be null, because it is compared and then
      * measured. FromName replaces the default sender "司机" unless it is empty or null, and a
      * parsed "Fr0M:" field replaces both.
      */
     private void getMsg(String FromName,String contString)
     {
    	    String strFrom="司机";
    	    String strMsg=contString;
    	    String strOther="";
    	    
    	    // A message equal to the previous one is ignored, but strContOld is still updated at
    	    // the end of the method.
    	    if (!strContOld.equals(contString))
    	    {
    	    	
    	    	if (!"".equals(FromName) && FromName!=null)
    	    		strFrom=FromName;
    	    	
    	    	if (contString.length() > 0) 
            	{
                  // Wire format is "Fr0M:<sender>-Ms9:<text>-0Th:<order id>". Text is cut up to
                  // "-0Th:", or runs to the end when a message carries no order id.
                  if (contString.indexOf("Fr0M:")>=0 &&  contString.indexOf("-Ms9:")>=0)	
                  {
                  		// Example: "Fr0M:D1-Ms9:hello-0Th:77" gives sender "D1", text "hello" and
                  		// order id "77".
                  		strFrom=contString.substring(contString.indexOf("Fr0M:")+"Fr0M:".length(),contString.indexOf("-Ms9:"));
                  		strMsg=contString.substring(contString.indexOf("-Ms9:")+"-Ms9:".length(),contString.indexOf("-0Th:")>=0 ? contString.indexOf("-0Th:") : contString.length());
                  		
                  		if (contString.indexOf("-0Th:")>=0)
                  		strOther=contString.substring(contString.indexOf("-0Th:")+"-0Th:".length(),contString.length());
                  		
                  		// Only a message with a non-empty order id updates the stored order and
                  		// writes a ride record.
                  		if (!"".equals(strOther))
                  		{
                  			//更新订单并保存乘车记录
                  			String strMob=strMsg.substring(strMsg.indexOf("随车电话:")+"随车电话:".length(),strMsg.indexOf(" 现在"));
                  			Log.i("428-strMob",strMob);
                  			upXML(strFrom,strOther,strMob);
                  			Log.i("430-PostToSrv","PostToSrv");
                  			PostToSrv();
                  		}
                  	  }
                  	
                  ChatMsgEntity entity = new ChatMsgEntity();
                  entity.setDate(getDate());
                  entity.setName(strFrom);
                  // true marks an incoming row. send() uses false for the passenger's own rows.
                  entity.setMsgType(true);
                  entity.setText(strMsg);
                  mDataArrays.add(entity);
                  mAdapter.notifyDataSetChanged();
               	  mListView.setSelection(mListView.getCount() - 1);

               }
    	    }
     
     strContOld=contString;
     
     }
     
     /**
      * tag must be a numeric millisecond timestamp (as from GetSysTag), or parseLong throws.
      * Each larger unit is computed only when the smaller one
      * reaches its limit. Example: 7500 s gives 125 minutes and 2 hours, which shows "2小时前".
      */
     private void getTagMsg(String tag,String msg)
     {
    	 Date time = new Date(Long.parseLong(tag));
    	 Long timenow=(System.currentTimeMillis()-Long.parseLong(tag))/1000;
    	 Long minutes=(long) 0.00;
    	 Long hour=(long) 0.00;
    	 Long days=(long) 0.00;
    	 String newTimes="";
    	 
    	 if (timenow>=60)
    		 minutes=timenow/60;
    	 
    	 if (minutes>=60)
    		  hour=minutes/60;
    		  
    	 if (hour>=24)
 			  days=hour/24; 
    			  
    	 SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 newTimes = sdf1.format(time);
		 
		 Log.i("280-timenow",""+timenow);
		 Log.i("281-sencond",""+minutes);
		 Log.i("282-newTimes",""+newTimes);
		 		  
		// msg must not be null. When it is empty, the times are computed but no notice is added.
		if (msg.length() > 0) 
    	{
    		ChatMsgEntity entity = new ChatMsgEntity();
            entity.setDate(getDate());
            entity.setName("系统");
            entity.setMsgType(true);
            String CKMsg="您已进入临时打车群"+tag+",";
        	
        	// The largest non-zero unit is chosen. For example, 45 s leaves minutes at 0 and shows
        	// "(刚才)".
        	if (days>0)
        	  	  CKMsg=CKMsg+"创建时间:"+newTimes+"("+days+"天前)";
            else 
            if (hour>0)
          	  CKMsg=CKMsg+"创建时间:"+newTimes+"("+hour+"小时前)";
            else 
            if (minutes>0)
          	  CKMsg=CKMsg+"创建时间:"+newTimes+"("+minutes+"分钟前)";
            else 
          	  CKMsg=CKMsg+"创建时间:"+newTimes+"(刚才)";
            
            CKMsg=CKMsg+",请等待司机接单.如果长时间没有司机响应请重新发起呼叫";
        
            entity.setText(CKMsg);
            mDataArrays.add(entity);
            mAdapter.notifyDataSetChanged();
    		mListView.setSelection(mListView.getCount() - 1);
        }
     }
 		
 		
     
   /**
    * The message is added to the list before the group check, so it stays visible even when the
    * toast says there is no group or driver to send it to.
    */
   private void send() {
  	
 		String contString = mEditTextContent.getText().toString();
 		
         if (contString.length() > 0) 
         {
         	// A one-character message is padded with a leading space, so "a" is sent as " a".
         	if (contString.length()==1)
         		contString=" "+contString;
         	
         	
           ChatMsgEntity entity = new ChatMsgEntity();
           entity.setDate(getDate());
           entity.setName("乘客");
           entity.setMsgType(false);
           entity.setText(contString);
           mDataArrays.add(entity);
           mAdapter.notifyDataSetChanged();// 通知ListView，数据已发生改变

           mEditTextContent.setText("");// 清空编辑框数据
           mListView.setSelection(mListView.getCount() - 1);// 发送一条消息时，ListView显示选择最后一项

           // Uses the same wire format that getMsg parses, with an empty order id. The sender is
           // "乘客" plus the last 4 characters of CARURL.USER, so user "ABC1234567" with text "hi"
           // gives "Fr0M:乘客4567-Ms9:hi-0Th:". A user shorter than 4 characters makes substring
           // throw.
           Txt="Fr0M:乘客"+CARURL.USER.substring(CARURL.USER.length()-4,CARURL.USER.length())+"-Ms9:"+contString+"-0Th:";
          Sendno="1";
          
          // A message is posted only when a group tag or an alias is known.
          if ((("".equals(Tag)) || Tag==null)
                  && (("".equals(Alias)) || Alias==null))
  		  {
        	  Toast.makeText(this,"没有加入打车聊天群或指定司机进行对话", Toast.LENGTH_SHORT).show();
  		  }
          
          else //则调用拼车服务中心接口
          {
        	  sendMsg();
          }
                
         
	  				    
         }
} 
     
     
  /**
   * Builds "yyyy-MM-dd HH:mm:ss" by hand. The month test uses the zero-based Calendar.MONTH, so
   * index 2 becomes "3" and then "03", while index 9 becomes "10" with no padding.
   */
  private String getDate() {
      Calendar c = Calendar.getInstance();

      String year = String.valueOf(c.get(Calendar.YEAR));
      String month = String.valueOf(c.get(Calendar.MONTH) + 1);// 获取当前月份
      if (c.get(Calendar.MONTH)<9)
    	  month="0"+month;
      
      String day =String.valueOf(c.get(Calendar.DAY_OF_MONTH));
      
      if (c.get(Calendar.DAY_OF_MONTH)<10)
    	  day="0"+day;
      
      String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
      if (c.get(Calendar.HOUR_OF_DAY)<10)
    	  hour="0"+hour;
      
      String mins =String.valueOf(c.get(Calendar.MINUTE));
      if (c.get(Calendar.MINUTE)<10)
    	  mins="0"+mins;
      
      String sens = String.valueOf(c.get(Calendar.SECOND));
      if (c.get(Calendar.SECOND)<10)
    	  sens="0"+sens;

      StringBuffer sbBuffer = new StringBuffer();
      sbBuffer.append(year + "-" + month + "-" + day + " " + hour + ":" + mins+ ":" + sens);
      return sbBuffer.toString();
      
  }
     
     /**
      * Runs the HTTP post off the main thread, because Android does not allow network calls on the
      * main thread.
      */
     class ExcuteRunnable extends Thread
     {
     private String dat;
     		ExcuteRunnable(String dat)
     		{
     			this.dat = dat;
     		}
       		public void run()
     		{
     			try {
     			    Log.i("147-","Thread_run");
     			    LoginT();
     			    Log.i("149-","Thread_search_car(null) ok");
     				// Message 0 is sent even when MsgPost returned false. The handler then uses
     				// LogOK to decide whether to show the failure line.
     				handler.sendEmptyMessage(0);
     		} catch (Exception e) {
     			// Reached only by exceptions that MsgPost does not catch itself, since it handles
     			// the IO and protocol exceptions.
     			handler.sendEmptyMessage(1);
     		}
     	}
     }
		
	
	public void sendMsg()
	{
		// Shown on the main thread before the worker starts. The handler hides it again on both
		// outcomes.
		pb.setVisibility(View.VISIBLE);
		
		new ExcuteRunnable("").start();

	}
	
	private void LoginT()
	{
		
		// Reads Tag, Alias, Txt and Sendno when the worker runs, not when send() was called.
		LogOK=MsgPost(Tag,Alias,Txt,Sendno);
    }
	
	
	/**
	 * Returns the current time in milliseconds as a decimal string, the format getTagMsg parses.
	 */
	private String GetSysTag(){
		String tag="";
		tag=""+System.currentTimeMillis();
		return tag;
	}
	
	
	private boolean MsgPost(String tag,String alias,String txt,String sendno)
	{
		// Starts as true, so when all four inputs are "" nothing is posted and the method reports
		// success.
		boolean tmp=true;
		ReturnErr="";
		
		// null does not equal "", so null inputs pass this test. Each field is then added only
		// when it is neither empty nor null.
		if (!"".equals(tag) || !"".equals(alias) || !"".equals(txt) || !"".equals(sendno))
		{
			String uriAPI = CARURL.URL+"pushtodrv.asp";
			
			Log.i("586-POST CARURL.URL",uriAPI);
			
			
			HttpPost httpRequest = new HttpPost(uriAPI); 
			
			List <NameValuePair> params = new ArrayList<NameValuePair>(); 
			
			
			
			if (!"".equals(tag) && tag!=null)
				params.add(new BasicNameValuePair("tag", tag));
			if (!"".equals(alias) && alias!=null)
				params.add(new BasicNameValuePair("alias", alias));
			if (!"".equals(txt) && txt!=null)
				params.add(new BasicNameValuePair("txt", txt));
			if (!"".equals(sendno) && sendno!=null)
				params.add(new BasicNameValuePair("sendno", sendno));
			
			
			DefaultHttpClient client = new DefaultHttpClient();
			try 
			{
				Log.i("603-post tag:"+tag,"alias"+alias);
				
				// The form is encoded as UTF-8 so the Chinese text reaches the server intact.
				httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8)); 
				HttpResponse httpResponse = client.execute(httpRequest); 
				
				
				
				// Only status 200 reads the body. Any other status becomes a failure, with the
				// status line as the reason.
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) //200
				{ 
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					
					Log.i("612-POST",strResult);
									
					//如果成功的话返回值
					if ("1".equals(strResult))
					{
						tmp=true;
					}
					else
						if (strResult.startsWith("err-"))
						{
							tmp=false;
							ReturnErr=strResult;
						}
					else
						if ("-1".equals(strResult))
						{
							tmp=false;
							ReturnErr="发送失败!服务器错误,请稍后再试";
	        	      	}
					else
						tmp=false;
					
				}				
				else
				{
					Log.i("255-POST Error Response",httpResponse.getStatusLine().toString());
					
					tmp=false;
					ReturnErr=httpResponse.getStatusLine().toString();
					
				}
			} 
			catch (ClientProtocolException e)
			{ 
				Log.i("261-POST Exception",String.valueOf(e.getMessage()));
				// This method runs on the worker thread, so the toast is posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() { Toast.makeText(Chat.this,"发送失败！请稍后再试.错误信息:Login261"+e.getMessage(),Toast.LENGTH_SHORT).show(); }
				});
				e.printStackTrace();
				
				tmp=false;
				ReturnErr=e.getMessage();
			} 
			
			catch (UnsupportedEncodingException e)
			{ 
				Log.i("267-POSTException",String.valueOf(e.getMessage()));
				tmp=false;
				ReturnErr=e.getMessage();
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				Log.i("273-POSTException",String.valueOf(e.getMessage()));
				tmp=false;
				ReturnErr=e.getMessage();
				e.printStackTrace();
			}
			finally
			{
				// Shuts down the client's connections on every path, including after a caught
				// exception.
				client.getConnectionManager().shutdown();
			}
		}
		
		return tmp;
		
	}
	
	/**
	 * Registers two tags, "<company>" and "CHENGKE", without the group tag.
	 */
	private void setTag() {
		String stag=CARURL.COM.trim()+",chengke";
        String tag = stag.toUpperCase();
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        // ","隔开的多个 转换成 Set
        String[] sArray = tag.split(",");
        Set<String> tagSet = new LinkedHashSet<String>();
        for (String sTagItme : sArray) {
            if (!JiaoYan.isValidTagAndAlias(sTagItme)) {
                return;
            }
            tagSet.add(sTagItme);
        }

       
        //调用JPush API设置Tag
        JPushInterface.setAliasAndTags(getApplicationContext(), null, tagSet);
         Log.i("194-tagSet",tag);
        
    }
	
	
	/**
	 * Reloads the stored order, records the order id, car and phone on entries whose tag equals
	 * the current group, and saves them again. strOther must be an integer string, because
	 * WriteXml parses the id.
	 */
	public void upXML(String strFrom,String strOther,String strMob)
	{
		
        GetXml();
        
        
        if (sysmsgs != null && sysmsgs.size() >0)
		{
        	Log.i("698-upXML sysmsgs.size()",""+sysmsgs.size());
			for (int j = 0; j < sysmsgs.size(); j++) 
			{

		     if (sysmsgs.get(j).getTag().equals(Tag))
			  {
				 sysmsgs.get(j).setID(strOther);
				 sysmsgs.get(j).setCarNo(strFrom);
				 sysmsgs.get(j).setMob(strMob);
			  }
			 }
        }
		
		
		// WriteXml clears all of "awzdd" first, so afterwards the file holds only what sysmsgs
		// holds.
		WriteXml();
	    
		
	}
	
	/**
	 * Reads one order only. The id comes from key "DD0", and the fields come from keys built with
	 * that id, as WriteXml writes them. The entry is kept only if its tag is neither missing ("-1")
	 * nor empty.
	 */
	public void GetXml(){
        
     	DD dd = new DD();
     	sysmsgs.clear();
     	
     	SharedPreferences sharedata =getSharedPreferences("awzdd",Context.MODE_PRIVATE);
         int i=0;String id=sharedata.getString("DD"+i, "-1");
         // The parsed value is discarded, so this line only throws when "DD0" is not an integer.
         // An empty store gives "-1", which parses, and then the tag lookup also returns "-1", so
         // nothing is added.
         Integer.parseInt(id);
         
     		dd.setID(sharedata.getString("DD"+i, "-1"));
     		// Field keys embed the id. With "DD0" equal to "77", the tag is read from "DD77Tag"
     		// and the phone from "DD77Mob".
     		dd.setTag(sharedata.getString("DD"+id+"Tag", "-1"));
     		dd.setMob(sharedata.getString("DD"+id+"Mob", "-1"));
     		dd.setPlace(sharedata.getString("DD"+id+"Place", "-1"));
     		dd.setGotoPlace(sharedata.getString("DD"+id+"GotoPlace", "-1"));
     		dd.setNeedTime(sharedata.getString("DD"+id+"NeedTime", "-1"));
     		dd.setFee(sharedata.getString("DD"+id+"Fee", "-1"));
     		dd.setiLAT(sharedata.getString("DD"+id+"iLAT", "-1"));
     		dd.setiLNG(sharedata.getString("DD"+id+"iLNG", "-1"));
     		dd.setiLAT2(sharedata.getString("DD"+id+"iLAT2", "-1"));
     		dd.setiLNG2(sharedata.getString("DD"+id+"iLNG2", "-1"));
     		dd.setPinChe(sharedata.getString("DD"+id+"PinChe", "-1"));
     		dd.setisOK(sharedata.getString("DD"+id+"isOK", "0"));
     		dd.setCarNo(sharedata.getString("DD"+id+"CarNo", "0"));
     		
     		
     		 
     		Log.i("740-CActivity","his.getTag():"+dd.getTag());
     		
     		if (!("-1".equals(dd.getTag())) && !("".equals(dd.getTag())) && dd.getTag()!=null)
        	 sysmsgs.add(dd);
                  	
         Log.i("744-Chat","DD.size():"+sysmsgs.size());

    }
	
	/**
	 * Clears the "awzdd" file and writes each order with a usable tag. The entry's position goes
	 * under "DD<n>" and its fields under keys built from its id, the layout GetXml reads.
	 */
	public void WriteXml(){
			
	       SharedPreferences.Editor sharedata =getSharedPreferences("awzdd",Context.MODE_PRIVATE).edit();
	       sharedata.clear();
			
			if (sysmsgs != null && sysmsgs.size() >0)
			{
				int cnt=sysmsgs.size();
				for (int i = 0; i < sysmsgs.size(); i++) 
				{
	 			  int j=i;
	 			  Log.i("738sysmsgs.get("+i+").getTag()",sysmsgs.get(i).getTag());
	 			  // Entries whose tag is "-1", empty or null are not written, and cnt is
	 			  // decremented.
	 			  if (!("-1".equals(sysmsgs.get(i).getTag())) && !("".equals(sysmsgs.get(i).getTag())) && sysmsgs.get(i).getTag()!=null)
	 			  {
	 				  String id=sysmsgs.get(i).getID();
	 				  // Throws unless the id is an integer string. The result is unused.
	 				  Integer.parseInt(id);
	 			
	 			  // After any entry has been skipped, the position key moves down by one, but
	 			  // never below 0. For example, a skipped entry followed by order A writes A as
	 			  // "DD0".
	 			  if (cnt<sysmsgs.size())
	 			  {
	 				  j=i-1;
	 				  if (j<0)
	 					  j=0;
	 			  }
	 
	 			  
				  sharedata.putString("DD"+j, sysmsgs.get(i).getID());
	 			  sharedata.putString("DD"+id+"Tag", sysmsgs.get(i).getTag());
	 			  sharedata.putString("DD"+id+"Mob", sysmsgs.get(i).getMob());
	 			  sharedata.putString("DD"+id+"Place", sysmsgs.get(i).getPlace());
	 			  sharedata.putString("DD"+id+"GotoPlace", sysmsgs.get(i).getGotoPlace());
	 			  sharedata.putString("DD"+id+"NeedTime", sysmsgs.get(i).getNeedTime());
	 			  sharedata.putString("DD"+id+"Fee", sysmsgs.get(i).getFee());
	 			  sharedata.putString("DD"+id+"iLAT", sysmsgs.get(i).getiLAT());
	 			  sharedata.putString("DD"+id+"iLNG", sysmsgs.get(i).getiLNG());
	 			  sharedata.putString("DD"+id+"iLAT2", sysmsgs.get(i).getiLAT2());
	 			  sharedata.putString("DD"+id+"iLNG2", sysmsgs.get(i).getiLNG2());
	 			  sharedata.putString("DD"+id+"PinChe", sysmsgs.get(i).getPinChe());
	 			  sharedata.putString("DD"+id+"isOK", sysmsgs.get(i).getisOK());
	 			  sharedata.putString("DD"+id+"CarNo", sysmsgs.get(i).getCarNo());
	 			          		  			  
	 			  }
	 			  else 
	 			  {
					    cnt--;
	 			  }
	 	  
	            }

				 // DDCOUNT is the number of entries written. It is stored only when sysmsgs was
				 // non-empty.
				 sharedata.putInt("DDCOUNT", cnt);
	     	}

		    sharedata.commit();
	    
	}
	
	/**
	 * Reads the ten history slots. Missing slots default to plc "0" and date "0", which marks a
	 * slot as empty.
	 */
	public void GetHisXml(){
       
		ArrayList<HIS> hiss0 = new ArrayList<HIS>();
    	hiss.clear();
    	SharedPreferences sharedata =getSharedPreferences("awzhistory",Context.MODE_PRIVATE);
        
    	int i=0;
        for (i = 0; i < 10; i++) {
     	HIS his = new HIS();
     	
     		his.plc=sharedata.getString("plc"+i, "0");
     		his.lat=sharedata.getInt("his"+i+"_lat", 0);
     		his.lng=sharedata.getInt("his"+i+"_lng", 0);
     		his.gps=sharedata.getBoolean("his"+i+"_gps", false);
     		his.star =sharedata.getFloat("his"+i+"_star", 0);
     		his.date =sharedata.getString("his"+i+"_date","0");
     		his.driver= sharedata.getString("driver"+i,"0");
     		his.mob = sharedata.getString("driver"+i+"_mob","0");
     		his.taxi = sharedata.getString("taxi"+i,"0");
     		
     		hiss0.add(his);
    	}
        
        if (hiss0 != null && hiss0.size() >0)
        {
        	int[] arr = new int[10];
     	     	
     		for ( i = 0; i < hiss0.size(); i++)
     		{
     		  // Each date must parse as an int. yyyyMMdd values have 8 digits and stay below
     		  // Integer.MAX_VALUE.
     		  arr[i] = Integer.parseInt(hiss0.get(i).date);	
     		}
     		
     	    // Sorted ascending, then walked from the end, so the history comes out newest first.
     	    // For example, dates "0", "5" and "3" give the order 5, 3, 0, with empty slots last.
     	    Arrays.sort(arr);
     	    
     	   
     	    // 按日期从新到旧排列
     	   for(i=arr.length - 1;i>=0; i--)
     		 {
        		for (int j = 0; j < hiss0.size(); j++)
    			{
        			if (arr[i]==Integer.parseInt(hiss0.get(j).date)){
	    	    		 	
	    	    			HIS his = new HIS();
	    	    			his.plc=hiss0.get(j).plc;
	    	    			his.lat=hiss0.get(j).lat; 
	    	    			his.lng=hiss0.get(j).lng; 
	    	    			his.gps=hiss0.get(j).gps; 
	    	    			his.star=hiss0.get(j).star; 
	    	    			his.date=hiss0.get(j).date; 
	    	    			his.driver=hiss0.get(j).driver; 
	    	    			his.mob=hiss0.get(j).mob; 
	    	    			his.taxi=hiss0.get(j).taxi; 
	    	    			
	    	    			hiss.add(his);
	    	    			// A matched slot's date is set to "-1", so a later equal value in arr
	    	    			// does not add the same slot twice.
	    	    			hiss0.get(j).date="-1";
        			}
       			}
       		}
        }
    	
    }
		
	
	/**
	 * Writes the slots in hiss order from index 0. The file is not cleared, so slots beyond
	 * hiss.size() keep their old values.
	 */
	public void WriteHisXml(){
       	SharedPreferences.Editor sharedata =getSharedPreferences("awzhistory",Context.MODE_PRIVATE).edit();
		
		if (hiss != null && hiss.size() >0)
		{
			for (int i = 0; i < hiss.size(); i++) 
			{
				Log.i("853-WriteHisXml","select i:"+i+" plc:"+hiss.get(i).plc);
				sharedata.putString("plc"+i, hiss.get(i).plc);
				sharedata.putInt("his"+i+"_lat", hiss.get(i).lat);
				sharedata.putInt("his"+i+"_lng", hiss.get(i).lng);
				sharedata.putBoolean("his"+i+"_gps", hiss.get(i).gps);
				sharedata.putFloat("his"+i+"_star", hiss.get(i).star);
				sharedata.putString("his"+i+"_date", hiss.get(i).date);
				sharedata.putString("driver"+i, hiss.get(i).driver);
				sharedata.putString("driver"+i+"_mob", hiss.get(i).mob);
				sharedata.putString("taxi"+i, hiss.get(i).taxi);
			}
		}
		
	    sharedata.commit();
	}
	
	 /**
	  * Today's date as yyyyMMdd. Month 3 and day 7 give the suffix "0307".
	  */
	 public String GetDateT()
	 {

	    	int mYear,mMonth,mDay;
	    	String date="";
	        String m,d;

	    	Calendar c = Calendar.getInstance();

	    	mYear = c.get(Calendar.YEAR); //获取当前年份
	    	mMonth = c.get(Calendar.MONTH) + 1;//获取当前月份
	    	m=mMonth+"";
	    	mDay = c.get(Calendar.DAY_OF_MONTH);//获取当前月份的日期号码
	    	d=mDay+"";
	    	
	    	if (mMonth<10)
	    	{m="0"+m;}
	    	
	    	if (mDay<10)
	    	{d="0"+d;}
	    	
	    	date=  mYear+ m +d ;
	    	
	    	return date;
	    }
	 
	 
	 // 由 yyyy-MM-dd 开头的日期时间得到 yyyyMMdd
	 public String GetDate(String dates)
	 {
    	String date="";

    	// The input must be at least 10 characters long, or substring throws.
    	date= dates.substring(0,10).replace("-", "");

    	return date;
    }
	
	 /**
	  * Adds the order at sysmsgs index 0 to the ride history, using a free slot if there is one.
	  */
	 private void PostToSrv() {
		// This runs before the try, so an empty sysmsgs or a NeedTime shorter than 10 characters
		// throws out to getMsg instead of reaching the catch below.
		String date=GetDate(sysmsgs.get(0).getNeedTime());
	    try
        {
	    	GetHisXml();
	    	int i;
	    	for (i = 0; i < 10; i++) 
	    	{
	    		Log.i("902-his_ADD PostToSrv","select i:"+i+" plc:"+hiss.get(i).plc);
	    		
	    		// plc "0" marks an empty slot. The first one in newest-first order receives the
	    		// ride.
	    		if ("0".equals(hiss.get(i).plc))
	    	  	{
	    			 hiss.get(i).plc=sysmsgs.get(0).getPlace();
	  	       	     // The coordinates must parse as ints. Otherwise the catch shows the error
	  	       	     // toast and nothing is written.
	  	       	     hiss.get(i).lat=Integer.parseInt(sysmsgs.get(0).getiLAT()); 
	  	       	     hiss.get(i).lng=Integer.parseInt(sysmsgs.get(0).getiLNG()); 
	  	       	     hiss.get(i).gps=false; 
	  	       	     hiss.get(i).star=0; 
	  	       	     hiss.get(i).date=date; 
	  	       	     hiss.get(i).driver=sysmsgs.get(0).getMob(); 
	  	       	     hiss.get(i).mob=sysmsgs.get(0).getMob(); 
	  	       	     hiss.get(i).taxi=sysmsgs.get(0).getCarNo(); 
	  	       	     
	  	       	     // 找到空位后结束循环，循环结束时 i 为 100
	  	       	     i=99;
	    	  	}
	         }
	    	
	    	
	    	// i is 100 only when a free slot was filled. If every slot was taken, the loop ends
	    	// with i at 10.
	    	if (i==100)
			{
				 WriteHisXml();
				 Toast.makeText(this,"乘车记录已保存", Toast.LENGTH_SHORT).show();
				 
			}
			else
			{
				Toast.makeText(this,"只能保存十个历史记录！系统自动删除最早的一条乘车记录。", Toast.LENGTH_SHORT).show();
				
				// When all slots are full, the last entry is overwritten. After GetHisXml's sort,
				// that entry has the oldest date.
				hiss.get(hiss.size()-1).plc=sysmsgs.get(0).getPlace();
	  	       hiss.get(hiss.size()-1).lat=Integer.parseInt(sysmsgs.get(0).getiLAT()); 
	  	       hiss.get(hiss.size()-1).lng=Integer.parseInt(sysmsgs.get(0).getiLNG()); 
	  	       hiss.get(hiss.size()-1).gps=false; 
	  	       hiss.get(hiss.size()-1).star=0; 
	  	       hiss.get(hiss.size()-1).date=date; 
	  	       hiss.get(hiss.size()-1).driver=sysmsgs.get(0).getMob(); 
	  	       hiss.get(hiss.size()-1).mob=sysmsgs.get(0).getMob(); 
	  	       hiss.get(hiss.size()-1).taxi=sysmsgs.get(0).getCarNo(); 
	  	       
	  	     WriteHisXml();
			}
	    	
        }
        catch (Exception e) 
        {      	    				
		 		// Any failure inside the try shows the error toast. WriteHisXml is skipped if the
		 		// failure came before it.
		 		Log.i("461-exception-SearchAcvity:","WriteHisXml");	    
		 		Toast.makeText(getApplicationContext(), "保存乘车记录出错 :( 当前的乘车记录未被保存。", Toast.LENGTH_SHORT).show();
		 		
		 		e.printStackTrace();
        } 
	 }


}
