package com.syvolin.utils;

import java.security.MessageDigest;

/**
 * MD5 of a text as 32 lower-case hex digits; used to name cache files after their URL or path.
 */
public class MD5Config {

	public static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
