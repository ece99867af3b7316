/*
 * Returns false for null, for any character outside the set, or when the string is over the byte
 * limit. Each CJK character takes three UTF-8 bytes, so 13 of them fit where 40 ASCII characters
 * do.
 */
package com.lordenex.taxi;

import java.io.UnsupportedEncodingException;

/**
 * 校验推送的别名和标签: 字母、数字、下划线和汉字, UTF-8 下不超过 40 字节。
 */
public class JiaoYan {
	public static boolean isValidTagAndAlias(String s) {
		try {
			return s != null && s.matches("[A-Za-z0-9_\u4E00-\u9FA5]+") && s.getBytes("UTF-8").length <= 40;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}
}
