/*
 * Wraps and unwraps the database key with an AES-GCM key kept under one key store alias.
 * generateKeyStoreKey must have run before encrypt or decrypt, since both fetch that key by alias.
 * decrypt reads only the format that encrypt writes, and it reports and swallows every failure.
 */
package com.melbevio.xpressentry.db;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.melbevio.xpressentry.classes.CrashReport;

import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the database key (pref "secretDatabaseKey") encrypted with an AES key that lives in the
 * Android key store. The stored text is Base64 of the GCM IV followed by the cipher text.
 */
public class KeyStoreHelper {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String ALIAS = "xpressentry_db_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    public static void generateKeyStoreKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // An AndroidKeyStore must be loaded before it can be queried, and it takes no stream or
        // password.
        keyStore.load(null);
        // The key is created only when the alias is absent, so the call can be repeated. A new key
        // would leave earlier stored text undecryptable.
        if (!keyStore.containsAlias(ALIAS)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            // The key may only be used with the GCM mode and no padding listed here, which is what
            // TRANSFORMATION asks for.
            keyGenerator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            keyGenerator.generateKey();
        }
    }

    private static SecretKey getKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(ALIAS, null);
    }

    public static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the provider picks a fresh one on each call, and getIV reads it
        // back.
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        byte[] iv = cipher.getIV();
        byte[] data = cipher.doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array(),
                Base64.NO_WRAP);
    }

    /** Gives "" when the text cannot be decrypted, so the database is then opened without a key. */
    public static String decrypt(String encrypted) {
        try {
            byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes are taken as the IV, with a 128-bit tag, matching the IV and the
            // default tag that encrypt's provider produces.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, all, 0, 12));
            // doFinal also checks the GCM tag, so altered or truncated text throws and ends in the
            // catch.
            return new String(cipher.doFinal(all, 12, all.length - 12), "UTF-8");
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return "";
        }
    }
}
