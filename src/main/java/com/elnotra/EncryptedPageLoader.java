/*
 * Pulls an HTML page out of an image asset and decrypts it. The constructor reads the app's
 * manifest meta-data once. getPage then opens the PNG named there, checks its 8-byte signature and
 * walks the chunk headers until it finds the chunk whose type is "gjWd", and returns that chunk's
 * payload. It decrypts the payload with AES-CBC under a hex key from the meta-data and returns the
 * text only if its SHA-256 hex matches the stored hash. Most failures are printed and turned into
 * a null result.
 */
package com.elnotra;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Formatter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CordovaInterface;

public class EncryptedPageLoader {
	private String tag = "XHMessaging";
	private FragmentActivity activity;
	private Bundle metaData;

	public EncryptedPageLoader(CordovaInterface cordova) {
		activity = (FragmentActivity) cordova.getActivity();

		try {
			// If this lookup throws, metaData stays null, and both loadImageBytes and decrypt
			// dereference it later.
			metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch(Exception e) {
			//Throws exception if metadata is not set!
			e.printStackTrace();
		}
	}

	/**
	 * When no chunk is found, null goes straight into decrypt.
	 */
	public String getPage() {
		return decrypt(loadImageBytes());
	}

	/**
	 * Each byte becomes two lowercase hex digits. Formatter prints a negative byte as its unsigned
	 * value, so {0x89, 0x0a} gives "890a".
	 */
	private static String toHex(byte[] bytes) {
		Formatter formatter = new Formatter();

		for(byte b : bytes) {
			formatter.format("%02x", b);
		}

		return formatter.toString();
	}

	/**
	 * Expects an even-length string: each pair of characters forms one byte, with the first as the
	 * high nibble; "1f" gives (1 << 4) + 15 = 31.
	 */
	private static byte[] fromHex(String hex) {
		int len = hex.length();
		byte[] data = new byte[len / 2];

		for(int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					+ Character.digit(hex.charAt(i+1), 16));
		}

		return data;
	}

	/**
	 * Returns the payload of the first chunk typed "gjWd", or null if the signature differs, no
	 * such chunk exists or reading fails.
	 */
	private byte[] loadImageBytes() {
		AssetManager assets = activity.getAssets();
		InputStream imgStream = null;

		try {
			// The file name comes from the meta-data and is resolved under www/img inside the
			// assets.
			imgStream = assets.open("www/img/" + metaData.getString("XHMessagingImageFilename"));

			//Check signature is correct (PNG)
			byte[] byteArray = new byte[8];
			imgStream.read(byteArray, 0, 8);

			if ("89504e470d0a1a0a".equals(toHex(byteArray))) {

				//Step to matching chunk
				byte[] chunkData = readChunk(imgStream);
				// A chunk header is a 4-byte big-endian length followed by a 4-byte type, and
				// ByteBuffer reads big-endian by default: bytes 00 00 00 0d give 13.
				int length = ByteBuffer.wrap(Arrays.copyOfRange(chunkData, 0, 4)).getInt();
				String tag = new String(Arrays.copyOfRange(chunkData, 4, 8));

				while(chunkData != null) {
					if (tag.equals("gjWd")) {
						//Chunk found
						byteArray = new byte[length];
						// The payload starts right after the header and is exactly length bytes
						// long.
						imgStream.read(byteArray, 0, length);
						return byteArray;
					}

					//Chunk skip
					imgStream.skip(length + 4);
					// The skip above passes the data plus the 4-byte CRC that ends every chunk, so
					// the stream lands on the next header; a 13-byte chunk skips 17 bytes.
					chunkData = readChunk(imgStream);
					// End of stream leaves the loop and falls through to the null return.
					if (chunkData == null) {
						break;
					}
					length = ByteBuffer.wrap(Arrays.copyOfRange(chunkData, 0, 4)).getInt();
					tag = new String(Arrays.copyOfRange(chunkData, 4, 8));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closed on every path, the chunk's return included.
			try {
				if (imgStream != null) imgStream.close();
			} catch (IOException e) {
			}
		}

		return null;
	}

	private String decrypt(byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// AES accepts only 16-, 24- or 32-byte keys, so the meta-data value must be 32, 48 or
			// 64 hex characters.
			byte[] key = fromHex(metaData.getString("XHMessagingKey"));
			// CBC needs an IV of exactly one 16-byte AES block.
			byte[] iv = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};

			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

			// doFinal strips the PKCS5 padding. A wrong key normally surfaces as a padding
			// exception, which the catch below turns into null.
			byte[] decryptArr = cipher.doFinal(input);
			String result = new String(decryptArr);


			MessageDigest digest = MessageDigest.getInstance("SHA-256");

			// The hash covers the decoded text re-encoded in the default charset, not the raw
			// decrypted bytes.
			byte[] hash = digest.digest(result.getBytes());
			String hashHex = toHex(hash);

			// The stored hash must be lowercase hex to match toHex output. A mismatch falls
			// through to null.
			if (hashHex.equals(metaData.getString("XHMessagingHash"))) {
				return result;
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null only at end of stream. A short read still returns the 8-byte array, with its
	 * unfilled bytes left at zero.
	 */
	private byte[] readChunk(InputStream input) throws IOException {
		byte[] arr = new byte[8];
		int count = input.read(arr, 0, 8);

		if (count == -1) {
			return null;
		}

		return arr;
	}
}
