/*
 * Crypto helpers. One builds an AES/CBC cipher whose key is derived from the device serial number;
 * the others compute SHA-256 and run a single AES/ECB operation with a key the caller supplies.
 * Each catches the checked crypto exceptions, logs or prints them, and returns null or an
 * uninitialised cipher instead of throwing, so callers must check the result.
 */
package com.evvovel.gatemate.util;

import android.os.Build;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;


public class CryptoUtils {
	private static final String tag = "com.evvovel.gatemate.h.b";

	/**
	 * The mode is chosen by iv alone. A null iv means encrypt with a new random 16-byte IV, which
	 * the caller reads back with getIV(); a non-null iv means decrypt with that IV. The key is the
	 * same for every call on one device.
	 */
	public static Cipher createCipher(final int opmode, final byte[] iv) {
		Cipher cipher = null;
		try {
			final String serial = Build.SERIAL;

			// The AES key is derived from the device serial number
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			final MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset. The array must be non-empty, because its
			// length is used as a modulus below.
			final byte[] serialBytes = serial.getBytes();

			// Each byte is XORed in place with the fixed constant shifted right by 0 to 15 bits,
			// and the compound assignment keeps only the low 8 bits; the altered bytes are reused
			// in the loop after the digest.
			for (int i = 0; i < serialBytes.length; i++) {
				serialBytes[i] ^= -915545510 >> (i % 16);
			}

			md.update(serialBytes);
			// MD5 gives 16 bytes, so the result is an AES-128 key.
			byte[] aesKey = md.digest();

			for (int i = 0; i < aesKey.length; i++) {
				// Key bytes are paired with serial bytes in reverse order: for a 10-byte serial,
				// key byte 0 uses serial byte 15 % 10 = 5, and key byte 15 uses serial byte 0.
				aesKey[i] ^= serialBytes[(aesKey.length - 1 - i) % serialBytes.length];
			}

			final SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");

			if (iv == null) {
				// Encrypt with a fresh random IV
				final SecureRandom random = new SecureRandom();
				final byte[] newIv = new byte[16];
				random.generateSeed(newIv.length);
				random.nextBytes(newIv);
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(newIv));
			} else {
				cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
			}
		} catch (final NoSuchAlgorithmException e) {
			Log.e(tag, "Unable to initialize cipher mode = " + opmode, e);
		} catch (final NoSuchPaddingException e) {
			Log.e(tag, "Unable to initialize cipher mode = " + opmode, e);
		} catch (final InvalidKeyException e) {
			Log.e(tag, "Unable to initialize cipher mode = " + opmode, e);
		} catch (final InvalidAlgorithmParameterException e) {
			Log.e(tag, "Unable to initialize cipher mode = " + opmode, e);
		}

		// Null if the cipher could not be obtained; if only init failed, the object is returned
		// uninitialised.
		return cipher;
	}


	/**
	 * Returns a 32-byte digest, or null if SHA-256 is unavailable.
	 */
	public static byte[] sha256(byte[] data) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return digest.digest(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * ECB with NoPadding encrypts each 16-byte block on its own, so cleartext must be a multiple
	 * of 16 bytes and the key 16, 24 or 32 bytes. Otherwise the exception is caught and null is
	 * returned.
	 */
	public static byte[] encrypt(byte[] key, byte[] cleartext) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			return cipher.doFinal(cleartext);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException| InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mirror of encrypt with the same length rules; the output has the same length as the input.
	 */
	public static byte[] decrypt(byte[] key, byte[] encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			return cipher.doFinal(encrypted);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		return null;
	}


}
