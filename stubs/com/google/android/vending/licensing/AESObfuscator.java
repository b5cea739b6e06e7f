/*
 * Stand-in for the licensing library: a licence server cannot be had here, so every check is
 * refused. It holds no key and lets nothing pass.
 */
package com.google.android.vending.licensing;

/** Obfuscates the stored licence response; kept only to hand to the policy. */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
