/*
 * Encrypts and decrypts strings with AES-128 in CBC mode. Each encrypt call draws a new IV, so
 * encrypting the same text twice gives two different strings that both decrypt to it. decrypt
 * takes the IV from the first 16 decoded bytes, so it only reads output produced by encrypt with
 * the same key.
 */
package com.gartara.gartara;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES vault for the local login. The key is derived from SafeConstants.PRIVATE_KEY; the cipher
 * text is Base64 of a random IV followed by the encrypted text.
 */
public class SafeCrypto {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;

    public SafeCrypto() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(SafeConstants.PRIVATE_KEY.toString().getBytes("UTF-8"));
            // Only the first 16 of the 32 digest bytes are used, which gives a 128-bit AES key.
            key = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (Exception e) {
            // Any failure while building the key is wrapped as unchecked, so the constructor
            // declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
        // The output is 16 bytes plus the padded length: 20 bytes of text pad to 32, giving 48
        // bytes before Base64.
        byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        // NO_WRAP leaves out line breaks, so the result is a single line.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String text) throws Exception {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(CIPHER);
        // Input shorter than 16 bytes after decoding makes the IV spec throw. A wrong key or
        // altered data usually fails padding in doFinal. Both errors reach the caller.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
    }
}
