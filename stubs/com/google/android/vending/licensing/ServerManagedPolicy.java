package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licensing library's policy: the licence server stand-in refuses every check,
 * so there is no server answer to keep.
 */
public class ServerManagedPolicy {
    /**
     * Ignores both arguments, unlike the library's policy, which keeps licence answers through
     * them.
     */
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
