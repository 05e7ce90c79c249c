package com.mt.airad;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Triple DES encryption/decryption methods.
 */
class TripleDesUtil {

	private static final byte[] secretKeyBytes = "__ThisIsUsedAsAirAdKey__".getBytes();	
	
	public static String decryptText(String ecbInput) {
		try {
			byte[] base64DecodedBytes = Base64.decode(ecbInput.replace("-", "+").replace(
					"_", "/"), Base64.DEFAULT);
			
			return new String(decryptBytes("d50d2de4fd5ac018e9c1683ae5eff41f".getBytes(),base64DecodedBytes), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static String encryptText(String plainText) {
		try {
			byte[] encryptedBytes = encryptBytes("d50d2de4fd5ac018e9c1683ae5eff41f".getBytes(), plainText.getBytes("UTF-8"));
			return new String(Base64.encode(encryptedBytes, Base64.NO_WRAP));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Triple DES encryption method.
	 * @param secretKey secret password in format of byte array.
	 * @param inputBytes bytes to be encrypted.
	 * @return encrypted bytes.
	 */
	public static byte[] encryptBytes(byte[] secretKey, byte[] inputBytes) {
		byte[] resultBytes = null;
		try {			
			DESedeKeySpec keySpec = new DESedeKeySpec(secretKey);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
			SecretKey key = keyFactory.generateSecret(keySpec);

			Cipher c = Cipher.getInstance("desede/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key);
			resultBytes = c.doFinal(inputBytes);
			
		} catch (IllegalBlockSizeException | InvalidKeyException | NoSuchAlgorithmException
				| InvalidKeySpecException	| BadPaddingException | NoSuchPaddingException e) {
			//Do nothing.  Return null instead.
		}
		return resultBytes;
	}

	/**
	 * Triple DES decryption method.
	 * @param secretKeyBytes secret password in format of byte array.
	 * @param inputBytes bytes to be decrypted.
	 * @return decrypted bytes.
	 */
	public static byte[] decryptBytes(byte[] secretKeyBytes, byte[] inputBytes) {
		byte[] resultBytes = null;
		try {
			
			DESedeKeySpec keySpec = new DESedeKeySpec(secretKeyBytes);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("desede");
			SecretKey key = keyFactory.generateSecret(keySpec);
			
			Cipher c = Cipher.getInstance("desede/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key);
			resultBytes = c.doFinal(inputBytes);
			
		} catch (IllegalBlockSizeException | InvalidKeyException | NoSuchAlgorithmException
				| InvalidKeySpecException | BadPaddingException | NoSuchPaddingException e) {
			//Do nothing.  Return null instead.
		}
		return resultBytes;
	}
}
