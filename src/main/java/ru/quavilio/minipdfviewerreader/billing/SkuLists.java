/*
 * Supplies the fixed SKU ids to query per product type: "inapp" gets the ad-removal and donation
 * ids, and any other type string gets the empty subscription list.
 */
package ru.quavilio.minipdfviewerreader.billing;

import java.util.Arrays;
import java.util.List;

public final class SkuLists {

    private static final String[] inappSkus = {
            "remove_ads_v1",
            "donate_v1"};

    private static final String[] subsSkus = {};

    static List<String> skusForType(String type) {

        return type.equals("inapp") ?
                Arrays.asList(inappSkus) : Arrays.asList(subsSkus);
    }
}
