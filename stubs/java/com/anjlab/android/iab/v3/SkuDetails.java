// Stand-in for anjlab android-inapp-billing-v3's com.anjlab.android.iab.v3.SkuDetails (a product's store listing).
package com.anjlab.android.iab.v3;

/**
 * Only id and price text here; the library's SkuDetails also has title and description.
 */
public class SkuDetails {

    public final String productId;
    public final String priceText;

    SkuDetails(String productId, String priceText) {
        this.productId = productId;
        this.priceText = priceText;
    }
}
