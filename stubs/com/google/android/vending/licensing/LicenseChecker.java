package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the store's licence server, which can't be reached here: every check is refused
 * as not licensed.
 */
public class LicenseChecker {
    private static final int NOT_LICENSED = 561;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Answers at once on the caller's thread, unlike the library, which asks the store service
        // and calls back later.
        callback.dontAllow(NOT_LICENSED);
    }
}
