/*
 * Profile edit form that loads the same preference keys as User_Info, plus the saved password,
 * into editable fields; on save it stores the profile locally and posts it to the server. btn_ok
 * is the single save path: it requires the two password boxes to match, commits nickname, area,
 * signature and mobile, calls PostData, and writes the new password only when the server reply is
 * exactly "1". PostData returns "1", "0" or "-1", folding every other outcome into "-1".
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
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

public class User_Info_Edit extends Activity{


    private EditText nicheng,area,qianming,mob,mima,mima2,user_pic; //可编辑控件变量
    
    /**
     * User and User_pic have no edit boxes; they are read from preferences in onCreate and sent to
     * the server unchanged.
     */
    private String User,Nicheng,User_pic,Area,Qianming,Mob,Mima,Mima2;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_info_edit);

		nicheng = (EditText) findViewById(R.id.nicheng);       
		area = (EditText) findViewById(R.id.area);       
		qianming = (EditText) findViewById(R.id.qianming);       
		mob = (EditText) findViewById(R.id.mob);       
		mima = (EditText) findViewById(R.id.mima);       
		mima2 = (EditText) findViewById(R.id.mima2);  
		

        //获取SharedPreferences对象
        Context ctx = User_Info_Edit.this;
        SharedPreferences sharedata = ctx.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
        
        Nicheng = sharedata.getString("Nicheng", "爱打的");
        User = sharedata.getString("mUser", null);
        User_pic = sharedata.getString("User_pic", null);
        Area = sharedata.getString("Area", "日照");
        Qianming = sharedata.getString("Qianming", "这个家伙很懒，连签名都懒得写");
        Mob = sharedata.getString("Mob", null);
        Mima = sharedata.getString("mPassword", null);
        // Both password boxes start with the saved password, so saving without touching them
        // passes the match check in btn_ok.
        Mima2 = Mima;
        if(Nicheng !=null ){nicheng.setText(Nicheng);}
        if(Mob !=null ){mob.setText(Mob);}else{
        	Mob = User;          
            mob.setText(Mob);
        }
        area.setText(Area);
        qianming.setText(Qianming);
        mima.setText(Mima);
        mima2.setText(Mima2);
       
        
    }
    
	public void btn_back(View v) {
		
		finish();
        
    }
	
	/**
	 * Delegates to btn_ok so both buttons run the same save path.
	 */
	public void user_info_edit(View v) {// 个人信息保存到服务器 本地配置信息保存
		btn_ok(v);
    }
	
	public void head_xiaohei(View v) {
    }
	
    public void btn_ok(View v) {
    	// On a mismatch nothing is written and the screen stays open with a toast.
    	if(mima.getText().toString().equals(mima2.getText().toString())){
	        SharedPreferences sharedata = User_Info_Edit.this.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = sharedata.edit();
	        editor.putString("Nicheng", nicheng.getText().toString());
	        editor.putString("Area", area.getText().toString());
	        editor.putString("Qianming", qianming.getText().toString());
	        editor.putString("Mob", mob.getText().toString());
	        // The profile fields are committed before the upload, so they stay saved locally even
	        // when PostData reports failure.
	        editor.commit();
	        String strResult = PostData();
	        //  上传服务器
	        // The password is stored only once the server has it too, so that the next login still matches.
	        if("1".equals(strResult)){editor.putString("mPassword", mima.getText().toString()).commit();Toast.makeText(this,"个人信息已保存到服务器,本地配置信息已更新",Toast.LENGTH_SHORT).show();}
	        else{Toast.makeText(this,"本地配置信息已更新,但是个人信息未保存到服务器，请稍后再试",Toast.LENGTH_SHORT).show();}        
	
	        // The screen closes after either toast, so a failed upload is not retried from here.
	        finish();
    	}else{Toast.makeText(this,"两次输入的密码不一致！",Toast.LENGTH_SHORT).show();}
    }
	
	/* 上传服务器资料 */
	private String PostData() {
		String strResult = "-1";
		
		// The endpoint path is appended to the base address CARURL.URL.
		String uriAPI = CARURL.URL  + "UserChgInfo.asp";
		HttpPost httpRequest = new HttpPost(uriAPI);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Nicheng", nicheng.getText().toString()));
		params.add(new BasicNameValuePair("User", User));
		params.add(new BasicNameValuePair("User_pic", User_pic));
		params.add(new BasicNameValuePair("Area", area.getText().toString()));
		params.add(new BasicNameValuePair("Qianming", qianming.getText().toString()));
		params.add(new BasicNameValuePair("Mob", mob.getText().toString()));
		params.add(new BasicNameValuePair("Mima", mima.getText().toString()));

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				//取出返回字符串
				strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.i("128-POST", strResult);
				// Only exact bodies map through: "1" returns "1", but "1\n" or "ok" matches none
				// of the three and also ends at return "-1".
				if("1".equals(strResult)){
					return "1";
				}else if("0".equals(strResult)){
				    return "0";
				}else if("-1".equals(strResult)){
				    return "-1";
				}
			}
		}catch (ClientProtocolException e) {
			// Each catch logs, shows a toast with the exception message, and falls through to
			// return "-1", so btn_ok then shows its failure toast as well.
			Log.i("141-POST Exception", String.valueOf(e.getMessage()));
			Toast.makeText(this,"个人信息上传失败！请稍后再试.错误信息:User_Info_Edit148"+e.getMessage(),Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}catch (UnsupportedEncodingException e) {
			Log.i("145-POSTException", String.valueOf(e.getMessage()));
			Toast.makeText(this,"个人信息上传失败！请稍后再试.错误信息:User_Info_Edit153"+e.getMessage(),Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}catch (IOException e) {
			Log.i("148-POSTException", String.valueOf(e.getMessage()));
			Toast.makeText(this,"个人信息上传失败！请稍后再试.错误信息:User_Info_Edit158"+e.getMessage(),Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return "-1";
	}
    
    
}
