/*
 * Turns two push broadcasts into screen launches; every other action is ignored. A received custom
 * message starts Chat with a NEW flag, the id, the body and the raw extras. An opened notification
 * starts Sys_Msg with the title, alert and id, plus two fields parsed from its JSON extras.
 */
package com.lordenex.taxi;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

/**
 * 接收推送: 自定义消息 (司机的回复) 打开打车群 Chat; 用户点开的通知打开系统消息 Sys_Msg。
 * 通知的附加字段 (JSON) 带 From 和 MsgDate。
 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Bundle out = new Bundle();
		Intent i;
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			i = new Intent(context, Chat.class);
			out.putBoolean("NEW", true);
			out.putString("ID", bundle.getString(JPushInterface.EXTRA_MSG_ID));
			out.putString("MSG", bundle.getString(JPushInterface.EXTRA_MESSAGE));
			out.putString("EXTRA", bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			i = new Intent(context, Sys_Msg.class);
			out.putString("Title", bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE));
			out.putString("Msg", bundle.getString(JPushInterface.EXTRA_ALERT));
			out.putString("ID", bundle.getString(JPushInterface.EXTRA_MSG_ID));
			try {
				// Missing extras default to an empty object, and optString gives an empty string
				// for an absent key; malformed JSON only leaves both fields out.
				JSONObject extra = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA, "{}"));
				out.putString("From", extra.optString("From"));
				out.putString("MsgDate", extra.optString("MsgDate"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			return;
		}
		i.putExtras(out);
		// A receiver's context has no activity task, so the new-task flag is needed to start an
		// activity from it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
