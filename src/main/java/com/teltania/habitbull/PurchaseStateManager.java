/*
 * Holds purchase-related SKU names and billing request keys, and looks up prices by SKU from a
 * Bundle that starts empty. GetPrice returns null for any SKU that has not been put into that
 * Bundle, and the service connection and Close have empty bodies.
 */
package com.teltania.habitbull;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

public class PurchaseStateManager {

    /**
     * Product identifiers used as keys when looking up prices.
     */
    private static String sku_freemium_standard = "habitbull_freemium_001";
    private static String sku_freemium_extras = "habitbull_freemium_002";
    private static String sku_freemium_more_extras = "habitbull_freemium_003";
    private static String sku_premium_subscription = "sub_premium";

    /**
     * Public key names for billing request Bundles.
     */
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";

    private Bundle skusAvailable = new Bundle();

    private Context context = null;

    public PurchaseStateManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the string stored under the given SKU, or null when the Bundle has no entry for it.
     */
    public String GetPrice(String sku) {
        return skusAvailable.getString(sku);
    }

    public void Close() {

    }

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
        }
    };
}
