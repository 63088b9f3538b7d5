package com.zalbezo.gp.utils;

import java.security.MessageDigest;

/**
 * MD5 签名
 */
public class MD5Utils {

	/**
	 * 文本的 MD5，小写十六进制
	 */
	public static String md5Sign(String content) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff drops the sign, and %02x pads, so 0x0a gives "0a" and the result is
				// always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
