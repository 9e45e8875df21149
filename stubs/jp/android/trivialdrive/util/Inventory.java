// Stand-in for the in-app billing client's inventory (the billing service is not rebuilt): the
// purchases owned by SKU, plain data for the JSON that Unity gets.
package jp.android.trivialdrive.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = new LinkedHashMap<>(purchases);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
