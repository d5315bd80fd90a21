// Stands in for the Google Play in-app billing service that billing.IabHelper talks to.
// There is no Play store here: billing is supported, nothing is owned and a purchase never
// completes. Only a test's own call to setOwned marks a product owned.
package com.android.vending.billing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    // package name -> (sku -> purchase token)
    private static final Map<String, Map<String, String>> owned = new LinkedHashMap<>();

    public static int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /** Owned products of the package: sku -> purchase token. */
    public static synchronized Map<String, String> getPurchases(String packageName) {
        Map<String, String> purchases = owned.get(packageName);
        return purchases == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(purchases);
    }

    /** No purchase screen here: the buyer never completes the purchase. */
    public static int purchase(String packageName, String sku) {
        return RESULT_USER_CANCELED;
    }

    public static synchronized int consumePurchase(String packageName, String purchaseToken) {
        Map<String, String> purchases = owned.get(packageName);
        if (purchases != null && purchases.values().remove(purchaseToken)) {
            return RESULT_OK;
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** For tests only: marks the product owned and returns its purchase token. */
    public static synchronized String setOwned(String packageName, String sku) {
        String token = UUID.randomUUID().toString();
        Map<String, String> purchases = owned.get(packageName);
        if (purchases == null) {
            purchases = new LinkedHashMap<>();
            owned.put(packageName, purchases);
        }
        purchases.put(sku, token);
        return token;
    }
}
