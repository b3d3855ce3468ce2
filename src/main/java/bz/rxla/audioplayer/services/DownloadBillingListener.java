/*
 * Billing connection callback for the download service. Once setup succeeds, it queries
 * subscription purchases and marks billing ready if any purchase id is in the unlocker product
 * list. If billing is still not ready, it turns off the custom-location and MP3 settings.
 * Recording is started after every setup callback, whether the response failed or an exception was
 * thrown.
 */
package bz.rxla.audioplayer.services;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import app.recorder.RecordingUtil;
import app.recorder.UnlockerProducts;

class DownloadBillingListener implements BillingClientStateListener {

    final DownloadService2 service;

    DownloadBillingListener(DownloadService2 s) {
        service = s;
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        try {
            // Response code 0 is the billing library's OK code. Any other code skips the purchase
            // check and the settings reset, but still reaches startRecording.
            if (billingResult.getResponseCode() == 0) {
                Purchase.PurchasesResult result = service.billingClient.queryPurchases("subs");
                for (int len = 0; len < result.getPurchasesList().size(); len++) {
                    if (UnlockerProducts.PRODUCT_IDS != null && UnlockerProducts.PRODUCT_IDS.contains(result.getPurchasesList().get(len).i()))
                        service.billingReady = true;
                }
                if(!service.billingReady){
                    service.settings.putBooleanNow("saveToCustomLocation", false);
                    service.settings.putBooleanNow("saveAsMP3", false);
                }

                service.deviceIdle = true;
            }
        } catch (Exception e) {
            RecordingUtil.noOp("DownloadService2", e.getMessage());
        }

        service.startRecording();
    }
}
