// Stand-in for Google Play billing's Purchase and its query result.
package com.android.billingclient.api;

import java.util.List;

public class Purchase extends j_2 {
    Purchase(String productId) {
        super(productId);
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
