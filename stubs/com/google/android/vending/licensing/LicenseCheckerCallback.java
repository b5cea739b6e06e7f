/*
 * Stand-in for the licensing library: a licence server cannot be had here, so every check is
 * refused. It holds no key and lets nothing pass.
 */
package com.google.android.vending.licensing;

/** Told the outcome of a licence check. */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
