// Stand-in for Google Play billing's purchase (shrunk name; Purchase extends it): i() is the product id.
package com.android.billingclient.api;

public class j_2 {
    private final String productId;

    j_2(String productId) {
        this.productId = productId;
    }

    public String i() {
        return productId;
    }
}
