// Stand-in for Google Play billing's BillingResult.
package com.android.billingclient.api;

public class BillingResult extends g_2 {
    BillingResult(int responseCode) {
        super(responseCode);
    }
}
