package com.zalbezo.gp.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密、解密（SDK 自己的密钥，结果为 Base64 文本）
 * 同一内容加密结果相同，数据库按加密后的值查找订单
 */
public class AESEncode {

	/**
	 * The key text is 16 ASCII bytes, so this is AES-128. ECB with a fixed key gives the same
	 * output for the same input, which the order lookups rely on.
	 */
	private static final String KEY = "ZalbeZoSDKAesKey";

	private SecretKeySpec keySpec;

	public AESEncode() throws Exception {
		keySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
	}

	public String encrypt(String content) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		// NO_WRAP keeps the text on one line, so stored and queried values compare equal.
		return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public String decrypt(String content) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		return new String(cipher.doFinal(Base64.decode(content, Base64.NO_WRAP)), "UTF-8");
	}
}
