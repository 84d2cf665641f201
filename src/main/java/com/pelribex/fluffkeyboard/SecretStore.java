/*
 * Keeps named string values in a private preferences file, encrypted with an AES-GCM key held in
 * the Android keystore. The constructor loads or creates that key. put encrypts a value and stores
 * the IV plus ciphertext as Base64, and get reverses this, turning a missing or unreadable entry
 * into an empty string.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecretStore {
    private static final String ALIAS = "fluffkeyboard.secure.v1";
    private final SharedPreferences prefs;
    private final SecretKey key;

    public SecretStore(Context context) {
        prefs = context.getSharedPreferences("secure", Context.MODE_PRIVATE);
        // If key lookup or creation fails, the constructor throws IllegalStateException.
        key = getKey();
    }

    private SecretKey getKey() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // The same alias is reused across runs, so values written earlier stay readable as
            // long as that keystore entry exists.
            if (store.containsAlias(ALIAS)) return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public void put(String name, String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The cipher picks a fresh IV on each call. It is stored in front of the ciphertext
            // because decryption needs it.
            byte[] iv = cipher.getIV();
            // A null value is stored as the encryption of an empty string.
            byte[] data = cipher.doFinal((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            byte[] complete = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, complete, 0, iv.length);
            System.arraycopy(data, 0, complete, iv.length, data.length);
            // apply writes in the background. put throws IllegalStateException if encryption
            // fails.
            prefs.edit().putString(name, Base64.encodeToString(complete, Base64.NO_WRAP)).apply();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public String get(String name) {
        String stored = prefs.getString(name, "");
        if (stored.isEmpty()) return "";
        try {
            byte[] complete = Base64.decode(stored, Base64.NO_WRAP);
            // The layout expects a 12-byte IV at the front, matching what put stores.
            byte[] iv = new byte[12];
            byte[] data = new byte[complete.length - iv.length];
            System.arraycopy(complete, 0, iv, 0, iv.length);
            System.arraycopy(complete, iv.length, data, 0, data.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // doFinal checks the 128-bit tag. A changed value, a too-short entry or a different
            // key throws, and the catch returns "".
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }
}
