/*
 * Both directions share cipher, which builds a fresh key and Cipher on every call, so no cipher
 * state is kept between calls. encrypt goes UTF-8 bytes, then DES, then Base64; decrypt undoes
 * those steps in reverse order.
 */
package com.dradatro.hugotv;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

// DES for the settings file: encrypt gives one Base64 line, decrypt reads it back.
public class DESCoder {
	private static final String KEY = "HugoTv05";

	public static String encrypt(String data) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String data) throws Exception {
		// Text that is not Base64, or bytes whose padding does not check, make decode or doFinal
		// throw. That reaches the caller as an Exception.
		byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP));
		return new String(out, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode) throws Exception {
		// DESKeySpec takes the first 8 bytes of the constant as the key.
		SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8)));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher;
	}
}
