// Stand-in for the in-app billing client's purchase (the billing service is not rebuilt): plain
// data for the JSON that Unity gets.
package jp.android.trivialdrive.util;

public class Purchase {

    private final String orderId;
    final String sku;
    private final String developerPayload;
    private final long purchaseTime;

    Purchase(String orderId, String sku, String developerPayload, long purchaseTime) {
        this.orderId = orderId;
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.purchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }
}
