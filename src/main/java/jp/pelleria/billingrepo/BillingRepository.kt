/*
 * Wraps the Play Billing client for one-time in-app products. It connects, caches product details,
 * launches purchase flows and forwards the outcomes to one BillingRepositoryListener. Callers must
 * call setListener and then startDataSourceConnections before anything else, because the listener
 * and the client are lateinit fields that the callbacks read. A successful connection loads
 * product details into mProductDetailMap and re-reads owned purchases. Owned-purchase queries and
 * completed purchase flows both pass through processPurchases, which reports purchased items on an
 * IO coroutine. A disconnect triggers an immediate reconnect, and the next successful setup
 * reloads everything.
 */
package jp.pelleria.billingrepo

import android.app.Activity
import android.app.Application
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Registers itself as both the purchase-update listener and the connection-state listener of the
 * client it builds, so all billing results come back through its overrides.
 */
class BillingRepository(private val application: Application) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Must be assigned before any billing callback fires, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mRepositoryListener: BillingRepositoryListener
    /**
     * Only startDataSourceConnections builds this; every other public method assumes that call has
     * already run.
     */
    private lateinit var mBillingClient: BillingClient
    /**
     * Maps product id to its details. Each successful query adds or overwrites entries, none are
     * ever removed, and launchBillingFlow works only for ids found here.
     */
    private var mProductDetailMap: MutableMap<String, ProductDetails> = mutableMapOf()

    fun setListener(listener: BillingRepositoryListener) {
        mRepositoryListener = listener
    }

    /**
     * Entry point to BillingRepository. This creates instance of BillingClient and establishes a
     * connection.
     */
    fun startDataSourceConnections() {
        Log.d(LOG_TAG, "startDataSourceConnections")

        instantiatePlayBillingService()
        connectToPlayBillingService()
    }

    private fun instantiatePlayBillingService() {
        val builder = BillingClient.newBuilder(application.applicationContext)

        // With pending purchases enabled, purchases still awaiting payment arrive in the PENDING
        // state, which processPurchases only logs.
        builder.enablePendingPurchases().setListener(this)

        mBillingClient = builder.build()
    }

    private fun connectToPlayBillingService() {
        Log.d(LOG_TAG, "connectToPlayBillingService")
        // Skipping a client that is already ready keeps repeated reconnect requests from starting
        // a second connection.
        if (!mBillingClient.isReady) {
            mBillingClient.startConnection(this)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(LOG_TAG, "onBillingSetupFinished successfully")
                // This runs after every successful setup, including reconnects, so the cache is
                // refreshed and owned purchases are reported again each time.
                initProductDetailMap(BillingItem.idList)
                queryPurchasesAsync()
            }
            // Unavailable billing and other failures are only logged: nothing retries here and the
            // listener is not told.
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d(LOG_TAG, "onBillingSetupFinished ${formatMessageByBillingResult(billingResult)}")
            }
            else -> {
                Log.d(LOG_TAG, "onBillingSetupFinished ${formatMessageByBillingResult(billingResult)}")
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d(LOG_TAG, "onBillingServiceDisconnected")
        // Reconnects at once with no delay; a successful reconnect comes back through
        // onBillingSetupFinished.
        connectToPlayBillingService()
    }

    /**
     * Queries the owned in-app purchases and hands them to processPurchases.
     */
    fun queryPurchasesAsync() {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP).build()
        Log.d(LOG_TAG, "queryPurchasesAsync called")

        // The result code is not checked here, so the list is passed on as it is; an empty list
        // ends with no listener calls.
        mBillingClient.queryPurchasesAsync(params) { billingResult, purchasesResult ->
            Log.d(LOG_TAG, "queryPurchasesAsync INAPP results: ${purchasesResult.size}")
            processPurchases(purchasesResult)
        }
    }

    /**
     * Collects the purchased items with a valid signature and passes them to afterPurchasesAsync.
     * Pending purchases are only logged.
     *
     * @param purchasesResult purchases reported by the Play Store.
     */
    private fun processPurchases(purchasesResult: List<Purchase>) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            Log.d(LOG_TAG, "processPurchases called")
            // Using a set stops equal Purchase objects from being reported twice.
            val consumables = HashSet<Purchase>(purchasesResult.size)
            Log.d(LOG_TAG, "processPurchases newBatch content $purchasesResult")
            for (purchase in purchasesResult) {
                // Purchases in any state other than PURCHASED or PENDING match no branch and are
                // dropped.
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        if (isSignatureValid(purchase)) {
                            consumables.add(purchase)
                        }
                    }
                    Purchase.PurchaseState.PENDING -> {
                        Log.d(LOG_TAG, "Received a pending purchase of SKU: ${purchase.products.first()}")
                    }
                }
            }

            Log.d(LOG_TAG, "processPurchases consumables content $consumables")
            // This call runs on an IO dispatcher thread, so onPurchaseFinished is invoked from
            // there.
            afterPurchasesAsync(consumables.toList())
        }

    /**
     * Nothing in this class calls this; the listener decides when to consume, and the result comes
     * back through onConsumeFinished together with the original purchase.
     */
    fun consumePurchaseAsync(consumable: Purchase) {
        Log.d(LOG_TAG, "handleConsumablePurchasesAsync foreach it is $consumable")
        val params = ConsumeParams.newBuilder().setPurchaseToken(consumable.purchaseToken).build()
        mBillingClient.consumeAsync(params) { billingResult, purchaseToken ->
            mRepositoryListener.onConsumeFinished(consumable, billingResult, purchaseToken)
        }
    }

    /**
     * Reports each purchase with OK, so two purchased items give two onPurchaseFinished calls and
     * an empty list gives none.
     */
    fun afterPurchasesAsync(purchases: List<Purchase>) {
        for (purchase in purchases) {
            mRepositoryListener.onPurchaseFinished(purchase, BillingClient.BillingResponseCode.OK)
        }
    }

    /**
     * Queries the product details of the given in-app product ids and caches them in
     * mProductDetailMap, keyed by product id.
     *
     * @param productIdList ids of the products to query
     */
    private fun initProductDetailMap(productIdList: List<String>) {
        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        productIdList.forEach {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build())
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        Log.d(LOG_TAG, "initProductDetailMap for $productIdList")
        mBillingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // Process the result.
                    productDetailsList.forEach {
                        val sku = it.productId
                        mProductDetailMap[sku] = it
                    }
                }
                // This only reconnects; the details are reloaded once setup succeeds again through
                // onBillingSetupFinished.
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    connectToPlayBillingService()
                }
                else -> {
                    Log.e(LOG_TAG, "initProductDetailMap ${formatMessageByBillingResult(billingResult)}")
                }
            }
        }
    }

    fun launchBillingFlow(activity: Activity, productId: String): Int? {
        val productDetail = mProductDetailMap[productId]
        // On a cache miss, starts a background query for just this id and returns ITEM_UNAVAILABLE
        // at once, so the caller must retry after the details arrive.
        if (productDetail == null) {
            //must re-init
            initProductDetailMap(listOf(productId))
            return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
        }

        val productList = mutableListOf<BillingFlowParams.ProductDetailsParams>()
        productList.add(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetail)
                .build())
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build()

        // The billing UI will be initiated by calling BillingClient#launchBillingFlow.
        // The result of the launch will be delivered to the PurchasesUpdatedListener we setup when
        // instantiating BillingClient.
        // The listener will be called with the result of the purchase (e.g., success/failure).
        mBillingClient.launchBillingFlow(activity, params).apply {
            // This return leaves launchBillingFlow with the launch code; the purchase outcome
            // itself arrives later in onPurchasesUpdated.
            return this.responseCode
        }
    }

    /**
     * Called by the billing client with the result of a purchase flow.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult,
                                    purchases: MutableList<Purchase>?) {
        // Called first for every result, before any branch-specific callback.
        mRepositoryListener.onPurchasesStart(billingResult, purchases)
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // onPurchaseSuccess fires for every returned purchase whatever its state, pending
                // ones included. The later onPurchaseFinished covers only PURCHASED items that
                // pass isSignatureValid.
                purchases?.forEach { mRepositoryListener.onPurchaseSuccess(it) }
                // A null list with OK becomes an empty list, which produces no further calls.
                processPurchases(purchases ?: listOf())
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // Handle an error caused by a user cancelling the purchase flow.
                Log.i(LOG_TAG, "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}")
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(LOG_TAG, "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}")
                // Re-reads owned purchases so the owned item is reported again with OK through
                // processPurchases, separately from the null-purchase notice below.
                queryPurchasesAsync()
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                Log.i(LOG_TAG, "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}")
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.i(LOG_TAG, "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}")
                // The failure is reported before reconnecting, so the listener hears of it
                // whatever the reconnect does.
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
                connectToPlayBillingService()
            }
            else -> {
                Log.i(LOG_TAG, "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}")
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }
        }
    }

    private fun formatMessageByBillingResult(result: BillingResult): String {
        // For example, code 1 with message x gives "code: 1, message:x".
        return String.format("code: %s, message:%s", result.responseCode, result.debugMessage)
    }

    // No signature verification is done; every purchase is accepted.
    fun isSignatureValid(purchase: Purchase): Boolean {
        return true
    }

    companion object {
        const val LOG_TAG = "BillingRepository"
    }
}
