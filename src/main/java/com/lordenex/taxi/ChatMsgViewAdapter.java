/*
 * Feeds a list of chat messages to a ListView. It inflates one of two row layouts by each
 * message's type flag, then fills in the time, sender and text views.
 */
package com.lordenex.taxi;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 聊天列表: 收到的消息用 chatting_item_msg_text_left, 发出的用 chatting_item_msg_text_right。
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private List<ChatMsgEntity> coll;
	private LayoutInflater mInflater;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Received messages (flag true) are type 0 and sent ones type 1. The ListView only
		// recycles a row into a position of the same type, which keeps the left and right layouts
		// apart.
		return coll.get(position).getMsgType() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = coll.get(position);
		// A recycled row already has the layout that matches this position's type, so only new
		// rows choose a layout; the three texts are set again every time.
		if (convertView == null) {
			convertView = mInflater.inflate(entity.getMsgType() ? R.layout.chatting_item_msg_text_left
					: R.layout.chatting_item_msg_text_right, null);
		}
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(entity.getDate());
		((TextView) convertView.findViewById(R.id.tv_username)).setText(entity.getName());
		((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(entity.getText());
		return convertView;
	}
}
