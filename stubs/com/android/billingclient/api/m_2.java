// Stand-in for Google Play billing's purchases listener (shrunk name).
package com.android.billingclient.api;

import java.util.List;

public interface m_2 {
    void onPurchasesUpdated(g_2 billingResult, List<j_2> purchases);
}
