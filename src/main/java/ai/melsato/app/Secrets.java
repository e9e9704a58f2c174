/*
 * Keeps named strings in the private "secrets" preferences, encrypted under one AES-256 key that
 * key() fetches from the Android Keystore, or generates there the first time. put encrypts with a
 * fresh IV and writes the two base64 parts; get splits them again, decrypts and turns any failure
 * into "" while deleting the stored value. An empty value and a missing name look the same to get
 * and has, since both read "" from the preferences.
 */
package ai.melsato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secret values kept in SharedPreferences, encrypted with AES-GCM under a key held in the
 * Android Keystore. Each value is stored as base64(iv) + ":" + base64(ciphertext).
 */
public final class Secrets {
    private static final String STORE = "AndroidKeyStore";
    private static final String KEY = "melsato-secrets";
    private final SharedPreferences prefs;

    public Secrets(Context c) {
        prefs = c.getSharedPreferences("secrets", Context.MODE_PRIVATE);
    }

    // The Keystore key, created on first use.
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(STORE);
        ks.load(null);
        // An entry under this alias that is not a secret key falls through and a new key is
        // generated under the same alias.
        KeyStore.Entry e = ks.getEntry(KEY, null);
        if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        kg.init(new KeyGenParameterSpec.Builder(KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return kg.generateKey();
    }

    public boolean put(String name, String value) {
        // Storing null or "" deletes the name, so a later get returns "" and has returns false, as
        // for a name never stored.
        if (value == null || value.isEmpty()) { prefs.edit().remove(name).apply(); return true; }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // The IV is picked by the cipher during init, so it is read only after init and must
            // be stored with the ciphertext for get to decrypt.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(value.getBytes("UTF-8"));
            prefs.edit().putString(name,
                Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(ct, Base64.NO_WRAP)).apply();
            return true;
        } catch (Exception e) { Log.w("MelsaToSecrets", "put " + name + ": " + e); return false; }
    }

    public String get(String name) {
        String v = prefs.getString(name, "");
        if (v.isEmpty()) return "";
        try {
            // The limit of 2 splits at the first colon, which base64 never contains; a value with
            // no colon makes parts[1] throw, and the catch drops it.
            String[] parts = v.split(":", 2);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            Log.w("MelsaToSecrets", "get " + name + ": " + e);
            prefs.edit().remove(name).apply();   // an unreadable value is dropped
            return "";
        }
    }

    public boolean has(String name) { return !prefs.getString(name, "").isEmpty(); }
    public void remove(String name) { prefs.edit().remove(name).apply(); }
}
