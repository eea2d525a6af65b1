// Stand-in for in-app billing: nothing is ever bought, unless a test marks an item purchased.
package com.android.vending.billing;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingStandIn {
    private static final Set<String> purchased = ConcurrentHashMap.newKeySet();

    private BillingStandIn() {
    }

    public static boolean isPurchased(String sku) {
        return purchased.contains(sku);
    }

    /** For tests only. */
    public static void setPurchased(String sku, boolean isPurchased) {
        if (isPurchased) {
            purchased.add(sku);
        } else {
            purchased.remove(sku);
        }
    }
}
