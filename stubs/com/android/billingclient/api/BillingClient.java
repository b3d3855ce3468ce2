// Stand-in for Google Play billing's BillingClient: the plain-named face of c_2, which answers unpaid.
package com.android.billingclient.api;

import android.content.Context;

public class BillingClient extends c_2 {

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        a(listener);
    }

    public static final class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
