/*
 * Callbacks fired once a purchase result is posted or an item is consumed.
 */
package jp.pelleria.billingrepo;

public interface BillingCompleteListener {
    public void onPurchaseComplete(PostPaymentResult result);
    public void onConsumeComplete(BillingItem item);
}
