package kr.ac.lanririo.m.util.helper;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the lock password with AES under the key this class holds. The same entry always gives
 * the same bytes, so the two password screens compare and store the hex of the result.
 */
public class Crypt {

	private static final byte[] KEY = "lanririo-m-lock!".getBytes();

	private final SecretKeySpec keySpec = new SecretKeySpec(KEY, "AES");

	public byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		// UTF-8 makes the bytes the same on every device. With PKCS5 padding, an entry of up to 15
		// bytes gives 16 bytes, and 16 bytes gives 32.
		return cipher.doFinal(text.getBytes("UTF-8"));
	}

	public static String bytesToHex(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask gives a value of 0 to 255, so every byte is two digits: -1 gives "ff" and
			// 10 gives "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
