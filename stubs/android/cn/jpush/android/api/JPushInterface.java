// Stand-in for the JPush SDK's JPushInterface, written for this app from its callers; not the vendor's code.
// It keeps the push state that the app sets, in the app's SharedPreferences file "jpush":
//   "stopped" (boolean) true after stopPush, false after resumePush;
//   "alias"   (String)  the alias last set (absent until one is set);
//   "tags"    (Set<String>) the tags last set (absent until some are set).
// Delivery is not rebuilt: a push arrives as a broadcast with the action and extras named below.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	private static final String TAG = "JPush";
	private static boolean debug = false;

	public static void setDebugMode(boolean on) {
		debug = on;
	}

	public static void init(Context ctx) {
		log("init, stopped=" + prefs(ctx).getBoolean("stopped", false));
	}

	public static void stopPush(Context ctx) {
		prefs(ctx).edit().putBoolean("stopped", true).commit();// commit: callers often exit right after
		log("stopPush");
	}

	public static void resumePush(Context ctx) {
		prefs(ctx).edit().putBoolean("stopped", false).commit();
		log("resumePush");
	}

	// null alias or tags leaves that part unchanged.
	public static void setAliasAndTags(Context ctx, String alias, Set<String> tags) {
		SharedPreferences.Editor ed = prefs(ctx).edit();
		if (alias != null)
			ed.putString("alias", alias);
		if (tags != null)
			ed.putStringSet("tags", new HashSet<String>(tags));
		ed.commit();
		log("setAliasAndTags alias=" + alias + " tags=" + tags);
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	private static void log(String s) {
		if (debug)
			Log.d(TAG, s);
	}
}
