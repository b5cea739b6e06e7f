/*
 * Stand-in for the licensing library: a licence server cannot be had here, so every check is
 * refused. It holds no key and lets nothing pass.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/** The licence checker for older platform levels; it answers as d does. */
public class f extends d {

    public f(Context context, m policy, String encodedPublicKey) {
        super(context, policy, encodedPublicKey);
    }
}
