package com.cylenex.syncapp;

import android.content.Context;

/**
 * Stand-in for the licence server check: there is no server to ask, so no copy is licensed.
 */
class LicenseChecker {
    static boolean isLicensed(Context context) {
        return false;
    }
}
