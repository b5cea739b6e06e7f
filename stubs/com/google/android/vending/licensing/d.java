/*
 * Stand-in for the licensing library: a licence server cannot be had here, so every check is
 * refused. It holds no key and lets nothing pass.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/** The licence checker. */
public class d {

    /** The reason the policy gives for a copy that is not licensed. */
    public static final int NOT_LICENSED = 0x231;

    public d(Context context, m policy, String encodedPublicKey) {
    }

    /** Checks the licence: with no licence server to ask, the answer is always no. */
    public void a(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
