package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's obfuscator of stored licence answers; with the licence
 * server stand-in nothing is ever stored.
 */
public class AESObfuscator {
    /**
     * Ignores its arguments, unlike the library, which derives its key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
