/*
 * Holds a product's sku and the token that IabHelper sends to the billing service to consume it;
 * both are fixed at construction.
 */
package com.teltania.habitbull.billing;

/**
 * An owned in-app product.
 */
public class Purchase {

    private final String sku;
    private final String token;

    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
