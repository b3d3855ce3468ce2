// Stand-in for Google Play billing's result (shrunk name; BillingResult extends it).
package com.android.billingclient.api;

public class g_2 {
    private final int responseCode;

    g_2(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
