// Stand-in for anjlab android-inapp-billing-v3's com.anjlab.android.iab.v3.BillingProcessor: a store where nothing
// is owned and purchases never complete. Only a test may mark a product owned, with setOwnedForTest.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    private static final String PRICE_TEXT = "€1.99";

    private static final Set<String> ownedProducts = new HashSet<>();

    private final IBillingHandler handler;
    private boolean connected;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    public static synchronized void setOwnedForTest(String productId) {
        ownedProducts.add(productId);
    }

    private static synchronized boolean isOwned(String productId) {
        return ownedProducts.contains(productId);
    }

    public void initialize() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                handler.onBillingInitialized();
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPurchased(String productId) {
        return isOwned(productId);
    }

    public boolean isSubscribed(String productId) {
        return isOwned(productId);
    }

    /** Like the library, answers later on the main thread, not from inside the call. */
    public void loadOwnedPurchasesFromGoogleAsync(final IPurchasesResponseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesSuccess();
            }
        });
    }

    /**
     * Returns false and opens nothing, whereas the library launches Google Play's purchase screen,
     * so onProductPurchased is never called from here.
     */
    public boolean purchase(Activity activity, String productId) {
        return false;
    }

    public boolean subscribe(Activity activity, String productId) {
        return false;
    }

    /**
     * Calls the listener at once on the calling thread, with the fixed PRICE_TEXT for any product
     * id. The library asks Google Play and answers later.
     */
    public void getSubscriptionListingDetailsAsync(String productId, ISkuDetailsResponseListener listener) {
        List<SkuDetails> products = new ArrayList<>();
        products.add(new SkuDetails(productId, PRICE_TEXT));
        listener.onSkuDetailsResponse(products);
    }

    public void getPurchaseListingDetailsAsync(ArrayList<String> productIds, ISkuDetailsResponseListener listener) {
        List<SkuDetails> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(new SkuDetails(productId, PRICE_TEXT));
        }
        listener.onSkuDetailsResponse(products);
    }
}
