package com.melbevio.xpressentry.activity.freedom;

import com.melbevio.xpressentry.decode.Conversion;

public class XTeaCrypto {

    public static String padRight(String s, int n, char c) {
        StringBuilder sb = new StringBuilder(s.length() + n);
        sb.append(s);
        for (int i = 0; i < n; ++i) {
            sb.append(c);
        }
        return sb.toString();
    }

    public String encrypt(String data, String key, int length, boolean isKeyInHex) {

        if (data.length() == 0) { // It should be a minimum of 1 character
            throw new IllegalArgumentException("Data must be at least 1 character in length.");
        }

        int offset = data.length();

        if (length == 0) {
            offset = data.length() % 8;
        } else if (length % 8 != 0) {
            throw new IllegalArgumentException("Length must be divisible by 8.");
        } else {
            offset = data.length();
        }
        long[] Key;
        if (isKeyInHex) {
            Key = FormatHexKey(key);
        } else {
            Key = FormatKey(key);
        }

        int padding = 8 - (data.getBytes().length % 8) % 8;

        byte[] dataByteArray = new byte[data.getBytes().length + padding];

        int count = dataByteArray.length;

        byte[] a = data.getBytes();

        System.arraycopy(a, 0, dataByteArray, 0, a.length);

        byte[] firstInt = new byte[4];
        byte[] secondInt = new byte[4];

        String tempData = "";
        for (int i = 0; i < count; i += 8) {

            System.arraycopy(dataByteArray, i, firstInt, 0, 4);
            int intA = toInt32(firstInt, 0);

            System.arraycopy(dataByteArray, i + 4, secondInt, 0, 4);
            int intB = toInt32(secondInt, 0);

            int[] v = new int[]{intA, intB};

            xtea_encode(v, Key);

            tempData +=
                    BitConverter.byteArrayToHexString(BitConverter.GetBytes(v[0]), false);
            tempData +=
                    BitConverter.byteArrayToHexString(BitConverter.GetBytes(v[1]), false);
        }
        return tempData;

    }

    public int toInt32(byte[] bytes, int index) {
        return (bytes[index + 3] & 0xff) << 24 |
                (bytes[index + 2] & 0xff) << 16 |
                (bytes[index + 1] & 0xff) << 8 |
                (bytes[index + 0] & 0xff);
    }

    public void xtea_encode(int[] v, long[] k) {

        long y, z;
        long sum = 0;
        long delta = 0x9e3779b9l;
        long n = 32;

        y = v[0] & 0xFFFFFFFFL;
        z = v[1] & 0xFFFFFFFFL;

        long modulus = 0x100000000L;

        while (n-- > 0) {
            y = (y + ((((z << 4) ^ (z >> 5)) + z) ^ (sum + k[(int) (sum & 3)]))) % modulus;
            sum = (sum + delta) % modulus;
            z = (z + ((((y << 4) ^ (y >> 5)) + y) ^ (sum + k[(int) ((sum >> 11) & 3)]))) % modulus;
        }

        v[0] = (int) y;
        v[1] = (int) z;

    }

    private void xtea_decode(int[] v, long[] k) {
        int v0 = v[0], v1 = v[1], i;

        int delta = (int) 0x9e3779b9;

        int sum = (int) ((delta * 32) & 0xffffffffL);

        for (i = 0; i < 32; ++i) {
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >> 11) & 3]);
            sum -= delta;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);

        }
        v[0] = v0;
        v[1] = v1;
    }

    public String decrypt(String data, String key, boolean isKeyInHex) {
        long[] Key;
        if (isKeyInHex) {
            Key = FormatHexKey(key);
        } else {
            Key = FormatKey(key);
        }

        int[] a = new int[2];

        byte[] dataByteArray = new byte[data.length() - 1];

        int counter = 0;
        for (int k = 0; k < (data.length() - 1); k += 16) {
            for (int i = 0; i <= 1; i++) {
                a[i] = BitConverter.toInt32_2(BitConverter.hexStringToByteArray(data.substring((i * 8) + k, (i * 8) + k + 8), false), 0);
            }

            xtea_decode(a, Key);

            for (int i = 0; i <= 1; i++) {
                byte[] result = BitConverter.GetBytes(a[i]);


                for (int j = 0; j <= 3; j++) {
                    dataByteArray[counter] = result[j];
                    counter++;
                }

            }
        }


        String data_decrypted = new String(dataByteArray);

        int index = data_decrypted.length() - 1;
        char[] t = data_decrypted.toCharArray();

        while (t[index] == 32) {
            index--;
        }

        return data_decrypted.substring(0, index + 1).replace("\u0000", "");

    }

    private long[] FormatKey(String key) {

        if (key.length() <= 0 || key.length() > 16)
            throw new IllegalArgumentException("Key must be between 1 and 32 HEX characters in length.");
        return FormatHexKey(Conversion.stringToHex(key));
    }

    private long[] FormatHexKey(String key) {

        if (key.length() <= 1 || key.length() > 32)
            throw new IllegalArgumentException("Key must be between 1 and 32 HEX characters in length.");
        String modifiedKey = XTeaCrypto.padRight(key, 32, '0').substring(0, 32);

        long[] toReturn = new long[4];

        int index = 0;

        for (int i = 0; i < modifiedKey.length() - 1; i += 8) {
            toReturn[index] = ConvertHexStringToUint(modifiedKey.substring(i, i + 8));
            index++;
        }

        return toReturn;
    }

    private long ConvertHexStringToUint(String number) {

        String reversed = number.substring(6, 8) + number.substring(4, 6)
                + number.substring(2, 4) + number.substring(0, 2);

        return Long.parseLong(reversed, 16);

    }
}
