// Stand-in for Google Play billing's client (shrunk name; BillingClient extends it). It reaches no
// store: setup always succeeds on the main looper and no subscription is found, so every user reads
// as unpaid. Only a test's own call to addPurchase may add one.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    private static final List<Purchase> purchases = new ArrayList<>();

    c_2() {
    }

    /** For tests only: the store answers with a purchase of that product from now on. */
    public static void addPurchase(String productId) {
        purchases.add(new Purchase(productId));
    }

    public static a_2 a(Context context) {
        return new a_2();
    }

    /** Connects; the listener hears the setup result on the main looper. */
    public void a(BillingClientStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingSetupFinished(new BillingResult(0)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    public static class a_2 {
        public a_2 a(m_2 listener) {
            return this;
        }

        public a_2 b() {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
