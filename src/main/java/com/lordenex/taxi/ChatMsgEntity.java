/*
 * Plain holder for one chat line: sender name, display date and text, plus a flag that defaults to
 * true and picks which side of the chat list the line is drawn on.
 */
package com.lordenex.taxi;

/**
 * 一条聊天消息: msgType true 为收到的 (司机或系统), false 为乘客发出的。
 */
public class ChatMsgEntity {
	private String name;
	private String date;
	private String text;
	private boolean msgType = true;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public boolean getMsgType() {
		return msgType;
	}
	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}
}
