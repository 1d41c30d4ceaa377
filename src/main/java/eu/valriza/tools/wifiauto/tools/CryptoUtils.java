/*
 * Converts between hex text and bytes and wraps the platform AES cipher, so strings can be stored
 * as uppercase hex ciphertext and read back. encryptString and decryptString both decode a hex
 * key, run the cipher and return the empty string on any failure, so a failure looks the same as
 * an empty result.
 */
package eu.valriza.tools.wifiauto.tools;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    /**
     * Returns the fixed hex key string that SettingsReader passes to decryptString.
     */
    public static String getSecretKey() {
        final String secretKey="YOUR_AES_KEY_HEX";
        return secretKey;
    }

    private static byte[] aesEncrypt(byte[] keyBytes, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] aesDecrypt(byte[] keyBytes, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec=new SecretKeySpec(keyBytes, "AES");
        Cipher cipher=Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted=cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * Each pair of characters becomes one byte, so an odd trailing character is ignored. Values 80
     * to FF wrap to negative bytes: "FF" parses to 255 and then becomes -1. Non-hex text throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(hex.substring((2*i), (2*i+2)), 16).byteValue();
        }
        return bytes;
    }

    public static String bytesToHex(byte[] data)
    {
        if (data==null) {
            return "";
        }
        else {
            int len = data.length;
            String str = "";
            StringBuffer d=new StringBuffer(data.length*2);
            for (int i=0; i<len; i++) {
                byte bb=data[i];
                appendHexByte(d, bb);
            }
            str=d.toString();
            return str;
        }
    }

    /**
     * The & 0x0F masks off the sign extension of the shift: for bb = -1 (0xFF), bb>>4 is -1 and
     * masking gives 15, 'F'. For 0x3A it writes '3' then 'A'.
     */
    private static void appendHexByte(StringBuffer d, byte bb) {
        d.append("0123456789ABCDEF".charAt((bb>>4)&0x0F));
        d.append("0123456789ABCDEF".charAt(bb&0x0F));
    }

    /**
     * value.getBytes uses the platform default charset, and decryptString rebuilds the text with
     * the same default. The key hex must decode to an AES key length of 16, 24 or 32 bytes;
     * otherwise cipher init fails and the empty string results.
     */
    public static String encryptString(String key, String value) {
        String hxStr="";

        try {
            byte[] secretKey = hexToBytes(key);
            byte[] clear = value.getBytes();
            byte[] crypted = aesEncrypt(secretKey, clear);
            hxStr = bytesToHex(crypted);
        }
        catch(Exception e) {
        }

        return hxStr;
    }

    public static String decryptString(String key, String hxStr) {
        String plainStr="";

        try {
            byte[] crypted = hexToBytes(hxStr);
            byte[] secretKey = hexToBytes(key);
            byte[] decrypted = aesDecrypt(secretKey, crypted);
            plainStr=new String(decrypted);
        }
        catch(Exception e) {
        }

        return plainStr;
    }
}
