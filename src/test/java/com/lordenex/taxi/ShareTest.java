/*
 * Checks the intents that tab 4's share buttons and the QR-code screen start, including each
 * intent's action, type, data and extras, all carrying the same share_msg text. The second test
 * makes unresolvable intents fail and expects each button to show its own toast instead.
 */
package com.lordenex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing the app from tab 4 (J27).
 */
public class ShareTest extends AppTest {
	@Test
	public void shareTheApp() {
		DActivity d = start(DActivity.class, intent(DActivity.class));
		// The message is read from the activity's field, so the later checks compare the extras
		// with exactly the text it built.
		String msg = d.share_msg;
		assertTrue(msg, msg.startsWith("#在日照如何更快打车#") && msg.contains("下载地址:"));

		press(d, "微博");
		Intent chooser = nextStarted(d);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("分享", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the real send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("在日照如何更快打车", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(msg, send.getStringExtra(Intent.EXTRA_TEXT));

		press(d, "腾讯");
		Intent page = nextStarted(d);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("share.v.t.qq.com", page.getData().getHost());
		// The message travels as the URL's "title" query parameter, decoded by getQueryParameter.
		assertEquals(msg, page.getData().getQueryParameter("title"));

		press(d, "短信");
		Intent sms = nextStarted(d);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:"), sms.getData());
		assertEquals(msg, sms.getStringExtra("sms_body"));

		press(d, "电话");
		// The phone button only opens the dialer and puts nothing into it.
		assertEquals(Intent.ACTION_CALL_BUTTON, nextStarted(d).getAction());

		press(d, "二维码");
		ShareCode code = start(ShareCode.class, nextStarted(d));
		press(code, "下载");
		assertEquals(Uri.parse("http://203.0.113.10:8001/download/"), nextStarted(code).getData());
		press(code, "网盘");
		assertEquals("pan.baidu.com", nextStarted(code).getData().getHost());
		press(code, "返回");
		assertTrue(code.isFinishing());
	}

	@Test
	public void withoutAnAppForTheLinkEachButtonSaysSo() {
		DActivity d = start(DActivity.class, intent(DActivity.class));
		press(d, "二维码");
		ShareCode code = start(ShareCode.class, nextStarted(d));
		// From here on, Robolectric's startActivity fails for any intent no installed activity
		// resolves, so each press below takes its failure path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		press(d, "腾讯");
		assertEquals("分享到微信、QQ微博失败!请确认是否手机已安装浏览器", ShadowToast.getTextOfLatestToast());
		press(d, "短信");
		assertEquals("请打开短信程序发短信送给您的好友", ShadowToast.getTextOfLatestToast());
		press(d, "电话");
		assertEquals("请按手机的电话按钮拨打给您的好友", ShadowToast.getTextOfLatestToast());
		press(code, "下载");
		assertEquals("打开下载链接失败!请确认是否手机已安装浏览器、联网是否正常", ShadowToast.getTextOfLatestToast());
		press(code, "网盘");
		assertEquals("打开网盘链接失败!请确认是否手机已安装浏览器、联网是否正常", ShadowToast.getTextOfLatestToast());
	}
}
