/*
 * Stand-in for the licensing library: a licence server cannot be had here, so every check is
 * refused. It holds no key and lets nothing pass.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/** The policy that would cache the server's answer; with no server there is none to cache. */
public class m {

    public m(Context context, AESObfuscator obfuscator) {
    }
}
