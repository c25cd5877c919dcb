/*
 * encrypt and decrypt mirror each other and share one private cipher builder. Each message is the
 * IV followed by the ciphertext and its 16-byte GCM tag, so decrypt splits it at byte 12 before
 * opening it. A key of any other UTF-8 byte length fails in init, and that failure comes out as
 * IllegalArgumentException too.
 */
package app.qpos.plugin;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with a key given as text: AES-GCM keyed by the key's UTF-8 bytes (16, 24 or 32 of
 * them), the random 12-byte IV put before the ciphertext, all as Base64. A wrong key or damaged
 * text throws IllegalArgumentException.
 */
public final class CryptoHelper {
    /**
     * This is GCM's usual nonce size, and decrypt uses the same count to find where the ciphertext
     * starts.
     */
    private static final int IV_LENGTH = 12;

    public static String encrypt(String key, String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call gets a fresh random IV, so encrypting the same text twice gives different
            // output; GCM needs a distinct IV for every encryption under one key.
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // copyOf copies the IV and also makes room for the sealed bytes after it. For example,
            // 8 bytes of text seal to 8 + 16 = 24 bytes, so the message is 36 bytes long.
            byte[] message = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, message, IV_LENGTH, sealed.length);
            return Base64.encodeToString(message, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String decrypt(String key, String text) {
        try {
            byte[] message = Base64.decode(text, Base64.NO_WRAP);
            // The first 12 bytes are taken as the IV and the rest, tag included, go to doFinal.
            // doFinal checks the tag and throws AEADBadTagException, a GeneralSecurityException,
            // for a wrong key or altered bytes.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(message, IV_LENGTH))
                    .doFinal(message, IV_LENGTH, message.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The GCM tag is 128 bits. The key text's UTF-8 byte count picks AES-128, AES-192 or
        // AES-256, so a 16-character ASCII key gives AES-128.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
