package jp.pelleria.billingrepo;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Callbacks for the billing flow; onPurchaseFinished receives the index of the purchase within the
 * list given to onPurchasesStart.
 */
public interface BillingRepositoryListener {
    void onPurchasesStart(BillingResult responseCode, List<Purchase> purchases);
    void onPurchaseFinished(Purchase purchase, int index);
    void onPurchaseSuccess(Purchase purchase);
    void onConsumeFinished(Purchase purchase,
                           BillingResult billingResult,
                           String s);
}
