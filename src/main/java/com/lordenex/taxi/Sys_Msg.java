/*
 * Activity that shows one message handed to it through intent extras. onCreate copies the message
 * strings, shows Title in the title view and a three-line body of sender, date and text in the
 * info view, and okbutton0 closes it.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Sys_Msg extends Activity{
	private DRV drv;
	
	private String	Title;
	private String Msg_Info;
	private String From;
	private String Msg;//内容
	private String MsgDate; //时间
	private String ID;	
			
	Bundle bundle;
	public TextView display_info;
	public TextView display_title;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_info);
		display_info=(TextView) findViewById(R.id.display_info);
		display_title=(TextView) findViewById(R.id.display_title);	
		
	//获取bundle
	bundle=this.getIntent().getExtras();
	
	// Without extras every field stays null, and the concatenation below prints the text null in
	// place of From and MsgDate.
	if(bundle != null){	
		Title=bundle.getString("Title");
		From=bundle.getString("From");
		Msg=bundle.getString("Msg");	
		MsgDate=bundle.getString("MsgDate");	
		ID=bundle.getString("ID");	
	}
	//bundle接收数据end
	try { 			
			display_title.setText(Title);	
			Msg_Info="来自:"+From+	"\n"+	
			"日期:"+	MsgDate+"\n"+Msg;
			display_info.setText(Msg_Info);		
	}catch (Exception e) {e.printStackTrace();}	
    }
    
	public void okbutton0(View v) {
		finish();
	}

}
