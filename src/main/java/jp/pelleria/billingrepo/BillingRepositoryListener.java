package jp.pelleria.billingrepo;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Callbacks for the billing flow; onPurchaseFinished receives the billing response code, with a null
 * purchase when the flow did not end in one.
 */
public interface BillingRepositoryListener {
    void onPurchasesStart(BillingResult billingResult, List<Purchase> purchases);
    void onPurchaseFinished(Purchase purchase, int billingResponseCode);
    void onPurchaseSuccess(Purchase purchase);
    void onConsumeFinished(Purchase purchase,
                           BillingResult billingResult,
                           String purchaseToken);
}
