/*
 * Holds a fixed list of six subscription product ids and a mutable static flag, premiumUnlocked,
 * which starts false.
 */
package app.recorder;

import java.util.Arrays;
import java.util.List;

public class UnlockerProducts {
    /**
     * Arrays.asList gives a fixed-size list, so calling add or remove on PRODUCT_IDS throws.
     */
    public static final List<String> PRODUCT_IDS = Arrays.asList(
            "radio.unlocker_features_monthly",
            "radio.unlocker_features_6_months",
            "radio.unlocker_features_annual",
            "radio.elite_features_monthly",
            "radio.elite_features_6_months",
            "radio.elite_features_annual"
            );

    public static boolean premiumUnlocked = false;

}
