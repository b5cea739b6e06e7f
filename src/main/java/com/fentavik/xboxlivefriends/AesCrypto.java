/*
 * Decrypts hex-encoded AES ciphertext into a String. The iv text is hashed with MD5 to form a
 * 16-byte AES-128 key, the hex is converted to bytes, and those bytes are decrypted with the
 * provider's default AES transformation. The plaintext is decoded with the platform default
 * charset.
 */
package com.fentavik.xboxlivefriends;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/* AES decryption helpers. */

public class AesCrypto {
    public static String secretKey = "YOUR_SECRET_KEY";

    public static String decrypt(String iv, String encypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The iv argument is the only key input, and its bytes come from the platform default
        // charset, so the same string gives the same key only where that charset agrees.
        byte[] derived = deriveKey(iv.getBytes());
        byte[] bytes_to_decrypt = hexToBytes(encypted);

        byte[] decrypted = decryptBytes(derived,bytes_to_decrypt);
        String plaintext = new String(decrypted);

        return plaintext;
    }

	/* This simply derives the key */
	private static byte[] deriveKey(byte[] key) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] thedigest = md.digest(key);
        SecretKeySpec skc = new SecretKeySpec(thedigest, "AES");

        return skc.getEncoded();
    }

	/* This handles the actual decryption process */
	private static byte[] decryptBytes(byte[] derived, byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(derived, "AES");
        // Bare AES leaves the mode and padding to the provider's defaults. Wrong key material
        // usually surfaces as BadPaddingException from doFinal.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(bytes);

        return decrypted;
    }

	/* This basically converts a hex string to a bytes array */
	public static byte[] hexToBytes(String hex) {
        // Each pair of hex digits becomes one byte, and an odd trailing digit is ignored. For
        // example, 0aff gives bytes 10 and -1, because 255 wraps when narrowed to a byte.
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }

        return bytes;
    }
}
