/*
 * Stand-in for the third-party com.thz.keystorehelper.KeyStoreManager, which older app versions used to keep the
 * database key: it decrypts RSA/ECB/PKCS1 text (Base64) with the private key stored under the alias in the Android
 * key store. Where there is no such key store or key, it throws, as the library does.
 */
package com.thz.keystorehelper;

import android.content.Context;
import android.util.Base64;

import java.security.KeyStore;
import java.security.PrivateKey;

import javax.crypto.Cipher;

public class KeyStoreManager {

    private static KeyStoreManager sInstance;

    public static synchronized KeyStoreManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KeyStoreManager();
        }
        return sInstance;
    }

    public String decryptData(String data, String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
    }
}
