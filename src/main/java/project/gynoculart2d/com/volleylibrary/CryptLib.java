/*
 * Turns each plaintext into a Base64 string. The AES key is hashed once per instance and kept,
 * while a fresh random IV is drawn on every call, so encrypting equal inputs gives different
 * outputs. The IV is prepended to the ciphertext so a decryptor can read it from the first 16
 * bytes.
 */
package project.gynoculart2d.com.volleylibrary;

// Encrypts the patient fields the sync sends. Scheme: Base64_NO_WRAP( IV[16] || AES-256-CBC-PKCS5(UTF-8 text) ), key = SHA-256(UTF-8 "clinic-app-shared-key"), random IV per call.

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptLib {

    private static final String SECRET = "clinic-app-shared-key";

    /**
     * A single Cipher is re-initialised on every call, and Cipher objects are not thread-safe, so
     * one instance serves one thread at a time.
     */
    private final Cipher _cx;
    private final byte[] _key;

    public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
        _cx = Cipher.getInstance("AES/CBC/PKCS5Padding");
        _key = MessageDigest.getInstance("SHA-256").digest(SECRET.getBytes(StandardCharsets.UTF_8));
    }

    public String encryptString(String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        _cx.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(_key, "AES"), new IvParameterSpec(iv));
        byte[] cipherText = _cx.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // The output is 16 IV bytes plus the plaintext padded up to the next multiple of 16. For
        // example, 5 UTF-8 bytes become 16 bytes of ciphertext, 32 bytes in total, which is 44
        // Base64 characters.
        byte[] result = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }
}
