package com.google.android.vending.licensing;

/**
 * Stand-in for the store's licensing library, which no registry here serves: the answers a
 * licence check gives back.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
