/*
 * Wraps InAppBillingService calls for this app's package name behind listener callbacks. Each
 * operation calls the service, turns its response code into an IabResult and calls the listener
 * before returning, on the caller's thread, even the methods named Async. Owned purchases are read
 * back from the service as a sku-to-token map, which fills an Inventory or a single Purchase.
 */
package com.teltania.habitbull.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import java.util.Map;

/**
 * Talks to the in-app billing service for the package of the given context.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = InAppBillingService.RESULT_OK;

    private final String packageName;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        // Only the package name is kept; every later service call identifies the app by it.
        packageName = context.getPackageName();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        int response = InAppBillingService.isBillingSupported(packageName);
        // Any code other than OK is reported as not supported, with the service's code kept in the
        // result.
        listener.onIabSetupFinished(new IabResult(response,
                response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing not supported."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        // Each owned sku becomes one Purchase; an empty map gives an empty inventory, still
        // reported as OK.
        for (Map.Entry<String, String> purchase : InAppBillingService.getPurchases(packageName).entrySet()) {
            inventory.addPurchase(new Purchase(purchase.getKey(), purchase.getValue()));
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        int response = InAppBillingService.purchase(packageName, sku);
        // On failure the listener receives a null Purchase, so listeners must check the result
        // before using the purchase.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed: " + sku), null);
            return;
        }
        // After a successful purchase the token is read back from the owned purchases by sku.
        String token = InAppBillingService.getPurchases(packageName).get(sku);
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful."), new Purchase(sku, token));
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // Consumption sends only the token; the sku appears only in the result message.
        int response = InAppBillingService.consumePurchase(packageName, purchase.getToken());
        listener.onConsumeFinished(purchase, new IabResult(response,
                response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
                        : "Error consuming sku " + purchase.getSku()));
    }

    /**
     * The billing service answers purchases directly (launchPurchaseFlow), so no activity
     * result belongs to it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
