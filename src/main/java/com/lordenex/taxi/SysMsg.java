/*
 * Plain data holder for one system message: seven String fields, each with a getter and setter,
 * and a toString that lists them all on one line.
 */
package com.lordenex.taxi;

public class SysMsg {
	private String Result;
	private String Title;
	private String From;
	private String Msg;
	private String MsgDate;
	private String Clicks;	
	private String ID;
	
	
	public String getResult() {
		return Result;
	}
	public void setResult(String Result) {
		this.Result = Result;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String Title) {
		this.Title = Title;
	}
	
	public String getFrom() {
		return From;
	}
	public void setFrom(String From) {
		this.From = From;
	}
	public String getMsg() {
		return Msg;
	}
	public void setMsg(String Msg) {
		this.Msg = Msg;
	}
	public String getMsgDate() {
		return MsgDate;
	}
	public void setMsgDate(String MsgDate) {
		this.MsgDate = MsgDate;
	}	
	
	public String getClicks() {
		return Clicks;
	}
	public void setClicks(String Clicks) {
		this.Clicks = Clicks;
	}	
	
	public String getID() {
		return ID;
	}
	public void setID(String ID) {
		this.ID = ID;
	}
	
	@Override
	public String toString(){
		// Fields appear in declaration order as name=value pairs joined by commas, and an unset
		// field prints as null, e.g. "Result=1,Title=null,...,ID=7".
		return "Result="+Result+",Title="+Title+",From="+From
		+",Msg="+Msg+",MsgDate="+MsgDate+",Clicks="+Clicks
		+",ID="+ID;
	}
}
