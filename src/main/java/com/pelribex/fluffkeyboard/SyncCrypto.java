/*
 * Derives fixed hex identifiers from a sync id, and encrypts or decrypts JSON with a key derived
 * from that same id. namespace, auth and deviceNamespace each hash the id with SHA-256 under a
 * different prefix and render it through hex. encrypt and decrypt derive the same AES key with
 * PBKDF2-HMAC-SHA256, so both ends need only the sync id. encrypt emits Base64 of the IV followed
 * by the GCM output, and decrypt splits it at byte 12.
 */
package com.pelribex.fluffkeyboard;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** SHA-256 namespace hashes and AES-GCM sync encryption; ciphertext carries a 12-byte IV prefix. */
public final class SyncCrypto {

    /**
     * Gives the same 64-character string for the same id; the prefix keeps it apart from auth's
     * hash of that id.
     */
    public static String namespace(String syncId) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] hash = d.digest(("FluffKeyboard:v1:" + syncId).getBytes(StandardCharsets.UTF_8));
        return hex(hash);
    }

    /** SHA-256 auth hash of the sync id. */
    public static String auth(String syncId) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] hash = d.digest(("FluffKeyboard:auth:v1:" + syncId).getBytes(StandardCharsets.UTF_8));
        return hex(hash);
    }

    /** Per-device theme namespace hash. */
    public static String deviceNamespace(String syncId, String deviceId) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        // The "|" keeps the two ids apart, so ("ab","c") hashes "ab|c" and ("a","bc") hashes
        // "a|bc", unless an id itself holds "|".
        byte[] hash = d.digest(
                ("FluffKeyboard:device-theme:v1:" + syncId + "|" + deviceId).getBytes(StandardCharsets.UTF_8));
        return hex(hash);
    }

    /**
     * encrypt and decrypt must use the same count, or the keys differ and earlier payloads stop
     * decrypting.
     */
    private static final int PBKDF2_ITERS = 180_000;

    public static String encrypt(String syncId, String plainJson) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The salt is the hash of a constant, so the derived key depends only on syncId.
        byte[] salt = sha.digest("FluffKeyboard-sync-kdf-v1".getBytes(StandardCharsets.UTF_8));
        PBEKeySpec spec = new PBEKeySpec(syncId.toCharArray(), salt, PBKDF2_ITERS, 256);
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        SecretKeySpec key = new SecretKeySpec(f.generateSecret(spec).getEncoded(), "AES");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher makes its own, read back on the next line.
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(plainJson.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String syncId, String b64) throws Exception {
        byte[] data = Base64.decode(b64, Base64.NO_WRAP);
        byte[] iv = new byte[12];
        // Input shorter than 12 bytes makes this size negative and throws.
        byte[] ct = new byte[data.length - 12];
        System.arraycopy(data, 0, iv, 0, 12);
        System.arraycopy(data, 12, ct, 0, ct.length);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] salt = sha.digest("FluffKeyboard-sync-kdf-v1".getBytes(StandardCharsets.UTF_8));
        PBEKeySpec spec = new PBEKeySpec(syncId.toCharArray(), salt, PBKDF2_ITERS, 256);
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        SecretKeySpec key = new SecretKeySpec(f.generateSecret(spec).getEncoded(), "AES");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // Throws if syncId differs from the encrypting one or the data was altered, because the
        // GCM tag check fails.
        byte[] pt = c.doFinal(ct);
        return new String(pt, StandardCharsets.UTF_8);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Negative bytes format as unsigned, so -1 gives "ff" and every byte adds exactly two
        // characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
