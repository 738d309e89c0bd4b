/*
 * Encrypts and decrypts strings with Blowfish or DES and turns the cipher bytes into text. encrypt
 * and encryptDES take the key and text bytes in the platform default charset and run one doFinal.
 * They pass the result to bin2hex when type is "hex" in any case, and to base64encode otherwise.
 * decrypt and decryptDES always read their input through base64decode, so only the base64 form can
 * be decrypted here. The base64 codec works on a string of '0' and '1' characters, building it
 * from input units and slicing it into output units.
 */
package net.cyvenor.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class Encode {

	/**
	 * Base64 alphabet, used by both base64encode and base64decode; a character's index in it is
	 * its 6-bit value.
	 */
	private static final String	chars	= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encrypt(String key, String text, String type)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException,
			BadPaddingException, NoSuchPaddingException {
		// 鍵文字列よりSecretKeySpecクラスを生成
		SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(),
				"Blowfish");
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
		byte[] encrypted = cipher.doFinal(text.getBytes());

		if (type != null && type.equalsIgnoreCase("hex")) {
			return bin2hex(encrypted);
		}

		return base64encode(encrypted);
	}

	public static String encrypt(String key, String text)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException,
			BadPaddingException, NoSuchPaddingException {
		// An empty type never equals "hex", so this overload always yields base64.
		return encrypt(key, text, "");
	}

	public static String decrypt(String key, String text)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException,
			BadPaddingException, NoSuchPaddingException {
		byte[] encrypted = base64decode(text);

		// 鍵文字列よりSecretKeySpecクラスを生成
		SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(),
				"Blowfish");
		// Blowfishに基づくCipherオブジェクトを生成
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.DECRYPT_MODE, sksSpec);
		byte[] decrypted = cipher.doFinal(encrypted);

		// The bytes are read in the platform default charset, so the text round-trips only when
		// encrypting and decrypting run with the same default.
		return new String(decrypted);
	}

	public static String base64encode(byte[] target) {
		StringBuffer binBuf = new StringBuffer();

		for (int num = 0; num < target.length; num++) {
			// The & 0xff keeps a negative byte in 0..255, and toBinaryString drops leading zeros;
			// parsing those digits as a decimal int and formatting with %08d pads back to 8
			// digits, e.g. byte 5 gives "101" and then "00000101".
			String byteBin = Integer.toBinaryString(target[num] & 0xff);
			binBuf.append(String.format("%08d", Integer.parseInt(byteBin)));
		}

		// Pads the bit string with zeros to a multiple of 6, e.g. the single byte 0x4D gives
		// "01001101" and then "010011010000".
		while (binBuf.length() % 6 != 0) {
			binBuf.append("0");
		}

		StringBuffer base64Str = new StringBuffer();

		// Each 6-bit slice is an index into chars; in the example above, 010011=19 gives 'T' and
		// 010000=16 gives 'Q'.
		for (int num = 0; num <= binBuf.length() - 6; num += 6) {
			String bit6 = binBuf.substring(num, num + 6);

			int pos = Integer.valueOf(bit6, 2);

			String tChar = chars.substring(pos, pos + 1);
			base64Str.append(tChar);
		}

		// Pads with '=' to a multiple of 4 characters, so "TQ" becomes "TQ==".
		while (base64Str.length() % 4 != 0) {
			base64Str.append("=");
		}

		return base64Str.toString();
	}

	public static String encryptDES(String key, String text, String type)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException,
			BadPaddingException, NoSuchPaddingException,
			NoSuchProviderException, ShortBufferException {
		// The key string's bytes go straight into the DES key spec, and init throws
		// InvalidKeyException if they do not form a DES key.
		SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "DES");

		// Get a DES cipher object
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding", "BC");

		// Use the key to encrypt some clear text
		cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
		byte[] input = text.getBytes();
		byte[] raw = cipher.doFinal(input);

		if (type != null && type.equalsIgnoreCase("hex")) {
			return bin2hex(raw);
		}

		return base64encode(raw);
	}

	public static String encryptDES(String key, String text)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException,
			BadPaddingException, NoSuchPaddingException,
			NoSuchProviderException, ShortBufferException {
		return encryptDES(key, text, "");
	}

	public static String decryptDES(String key, String text)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException,
			BadPaddingException, NoSuchPaddingException,
			NoSuchProviderException {
		byte[] encrypted = base64decode(text);

		SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "DES");

		// Get a DES cipher object
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");

		// Use the key to decrypt the encrypted bytes
		cipher.init(Cipher.DECRYPT_MODE, sksSpec);
		byte[] stringBytes = cipher.doFinal(encrypted);
		return new String(stringBytes);
	}

	public static byte[] base64decode(String target) {
		// Everything from the first '=' on is cut off; an '=' at index 0 is not cut, because the
		// test is > 0, and it is then skipped below as a non-alphabet character.
		if (target.indexOf("=") > 0) {
			target = target.substring(0, target.indexOf("="));
		}

		char[] tChars = chars.toCharArray();

		StringBuffer binBuf = new StringBuffer();

		for (int num = 0; num < target.length(); num++) {
			char tChar = target.charAt(num);

			// A character outside the alphabet matches nothing and adds no bits, so it is skipped
			// silently; a match adds its index as six binary digits, e.g. 'T' (19) gives "010011".
			for (int j = 0; j < tChars.length; j++) {
				if (tChar == tChars[j]) {
					String byteBin = Integer.toBinaryString(j);
					binBuf.append(String.format("%06d",
							Integer.parseInt(byteBin)));
					break;
				}
			}
		}

		// Leftover bits that do not fill a whole byte are dropped, so "TQ" (12 bits) yields
		// exactly one byte, 0x4D.
		byte[] retBytes = new byte[binBuf.length() / 8];

		for (int num = 0; num <= binBuf.length() - 8; num += 8) {
			String binC = binBuf.substring(num, num + 8);
			// parseInt gives 0..255, and byteValue wraps values over 127, e.g. "11111111" becomes
			// -1.
			byte b = new Integer(Integer.parseInt(binC, 2)).byteValue();
			retBytes[num / 8] = b;
		}

		return retBytes;
	}

	public static String bin2hex(byte[] target) {
		StringBuffer hexBuf = new StringBuffer();

		for (int num = 0; num < target.length; num++) {
			// Masking with 0xff gives two lowercase hex digits per byte, e.g. -1 becomes "ff".
			String byteHex = String.format("%02x", target[num] & 0xff);
			hexBuf.append(byteHex);
		}
		return hexBuf.toString();
	}

}
