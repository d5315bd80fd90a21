// Stand-in for anjlab android-inapp-billing-v3's com.anjlab.android.iab.v3.PurchaseInfo (details of a completed
// purchase; no purchase completes through this stand-in).
package com.anjlab.android.iab.v3;

public class PurchaseInfo {

    private PurchaseInfo() {
    }
}
