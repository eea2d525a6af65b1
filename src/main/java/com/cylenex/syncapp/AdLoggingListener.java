package com.cylenex.syncapp;

import android.content.Context;

import c.t.t.AppLog;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.ads.AdListener;

/**
 * Logs the events of one ad banner under the screen's name.
 */
class AdLoggingListener extends AdListener {
    static final String PRO_KEY_SKU = "pro_key";

    private final Context context;
    private final String name;

    AdLoggingListener(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    @Override
    public void onAdLoaded() {
        AppLog.debug("Ad {} loaded", name);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        AppLog.debug("Ad {} failed to load, error {}", name, errorCode);
    }

    @Override
    public void onAdOpened() {
        AppLog.debug("Ad {} opened", name);
        AppUtils.logEvent(context, name + "-opened");
    }

    @Override
    public void onAdClosed() {
        AppLog.debug("Ad {} closed", name);
    }

    @Override
    public void onAdLeftApplication() {
        AppLog.debug("Ad {} left the app", name);
    }

    /**
     * Starts the purchase of the Pro key with the store.
     */
    static boolean buyProKey() {
        boolean paid = BillingStandIn.isPurchased(PRO_KEY_SKU);
        AppLog.info("Pro key purchase: {}", paid ? "paid" : "not paid");
        return paid;
    }
}
