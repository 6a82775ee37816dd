package com.syvolin.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher shared with the API server: AES (ECB, PKCS5 padding) keyed by the MD5 digest of
 * the key text, written as Base64 without line breaks. The app encrypts the password keyed by
 * MD5(username); the server encrypts the user's rules keyed by the web token. decrypt gives null
 * when the text does not decrypt with that key.
 */
public class SecurityUtil {

	public static String encrypt(String plain, String key) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8")),
					Base64.NO_WRAP);
		} catch (Exception e) {
			L.l("encrypt: " + e);
			return null;
		}
	}

	public static String decrypt(String cipherText, String key) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.NO_WRAP)),
					"UTF-8");
		} catch (Exception e) {
			L.l("decrypt: " + e);
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES"));
		return cipher;
	}
}
