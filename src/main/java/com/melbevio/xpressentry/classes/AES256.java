/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding. The byte-array methods take the
 * key and IV directly. The string methods turn one hex string into both a 32-byte key and a
 * 16-byte IV, and exchange ciphertext as Base64 text. A new Cipher is created on each call, so no
 * cipher state is shared between calls.
 */
package com.melbevio.xpressentry.classes;

import android.util.Base64;

import com.melbevio.xpressentry.decode.Conversion;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256 {

    private final String characterEncoding = "UTF-8";
    private final String cipherTransformation = "AES/CBC/PKCS5Padding";
    private final String aesEncryptionAlgorithm = "AES";

    private XPressEntry cXPE;

    public byte[] decrypt(byte[] cipherText, byte[] key, byte[] initialVector)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
                                    InvalidKeyException, InvalidAlgorithmParameterException,
                                    IllegalBlockSizeException, BadPaddingException {
        Cipher              cipher              = Cipher.getInstance(cipherTransformation);
        SecretKeySpec       secretKeySpec       = new SecretKeySpec(key, aesEncryptionAlgorithm);
        IvParameterSpec     ivParameterSpec     = new IvParameterSpec(initialVector);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        // doFinal strips the PKCS5 padding, so the result is 1 to 16 bytes shorter than
        // cipherText.
        return cipher.doFinal(cipherText);
    }

    public byte[] encrypt(byte[] plainText, byte[] key, byte[] initialVector)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
                                    InvalidKeyException, InvalidAlgorithmParameterException,
                                    IllegalBlockSizeException, BadPaddingException {
        Cipher                          cipher          = Cipher.getInstance(cipherTransformation);
        SecretKeySpec                   secretKeySpec   = new SecretKeySpec(key, aesEncryptionAlgorithm);
        IvParameterSpec                 ivParameterSpec = new IvParameterSpec(initialVector);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        // The output length is the input rounded up to the next multiple of 16, with a full extra
        // block when the input already is one: 20 bytes become 32, and 16 become 32.
        return cipher.doFinal(plainText);
    }

    private byte[] getKeyBytes(String key) throws UnsupportedEncodingException{
        // Shorter hex input leaves trailing zero bytes and longer input is cut at 32 bytes; a
        // 20-character hex string gives 10 key bytes followed by 22 zeros.
        byte[] keyBytes         = new byte[32];
        byte[] parameterKeyBytes= Conversion.getInstance().hexStringToByteArray(key);
        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
        return keyBytes;
    }

    public byte[] getIVBytes(String IV) throws UnsupportedEncodingException{
        // Same copy rule as getKeyBytes but with 16 bytes, so a 64-character key string yields an
        // IV equal to the first half of the 32 key bytes.
        byte[] keyBytes         = new byte[16];
        byte[] parameterKeyBytes= Conversion.getInstance().hexStringToByteArray(IV);
        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
        return keyBytes;
    }



    public String encrypt(String plainText, String key)
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {

        // getBytes uses the platform default charset, which on Android is UTF-8, matching the
        // UTF-8 decode in decrypt.
        byte[] plainTextBytes   = plainText.getBytes();
        byte[] keyBytes         = getKeyBytes(key);
        return Base64.encodeToString(encrypt(plainTextBytes, keyBytes, getIVBytes(key)), Base64.NO_WRAP);
    }

    public String decrypt(String encryptedText, String key)
            throws KeyException, GeneralSecurityException,
            GeneralSecurityException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, IOException {

        // Flag 0 is Base64.DEFAULT, which accepts the NO_WRAP output of encrypt.
        byte[] cipheredBytes    = Base64.decode(encryptedText, 0);
        byte[] keyBytes         = getKeyBytes(key);
        return new String(decrypt(cipheredBytes, keyBytes, getIVBytes(key)), characterEncoding);
    }

}
