/*
 * Drives an in-app purchase from launch to server confirmation, keeping the chosen bonus and
 * session cookie in SharedPreferences at each stage. Before the billing flow starts, values are
 * stored under keys per product id. When purchases arrive they are copied to keys per order id,
 * then promoted again when the purchase succeeds. Finishing a purchase posts its JSON, signature,
 * cookie and bonus to the server, and only a server success consumes the purchase and clears the
 * order keys. BillingRepository reports back through the listener methods here, and results go to
 * the BillingCompleteListener, which must be set before any callback.
 */
package jp.pelleria.billingrepo

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import jp.pelleria.support.BasicAuthInterceptor
import jp.pelleria.support.Environment
import jp.pelleria.support.UrlManager

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class Billing(application: Application, sp: SharedPreferences) :
    BillingRepositoryListener {
    private val mBillingRepo = BillingRepository(application)
    private val mSp = sp
    /**
     * Lateinit: reading it before setCompleteListener throws UninitializedPropertyAccessException,
     * so the listener must be set before any purchase or consume callback arrives.
     */
    private lateinit var mBillingCompleteListener: BillingCompleteListener

    init {
        // Registers this object to receive the repository's purchase and consume callbacks.
        mBillingRepo.setListener(this)
    }

    /// 決済準備データ保存用キー
    private fun getSelectedBonusIdKey(sku: String) = "selectedBonusId_" + sku
    /**
     * Keys for values copied from the product-level selection once an order id is known; they stay
     * until the server accepts that order.
     */
    private fun getReservedBonusIdKey(orderId: String) = "reservedBonusId_" + orderId
    private fun getSelectedCookieStringKey(sku: String) = "selectedCookieString_" + sku
    private fun getReservedCookieStringKey(orderId: String) = "reservedCookieString_" + orderId
    /**
     * Key for the cookie promoted for sending; its bonus counterpart uses the bare order id as
     * key.
     */
    private fun getCookieStringKey(orderId: String) = "cookieString_" + orderId

    fun setCompleteListener(listener: BillingCompleteListener) {
        mBillingCompleteListener = listener
    }

    fun launchBillingFlowByChargeNo(activity: Activity, chargeNo: String, bonusId: Int) {
        // Ignores a second launch within 1000 ms: after a launch at 5000 ms, a call at 5600 ms
        // returns because 5600 < 6000.
        if (lastLaunchTimeMillis > 0 && System.currentTimeMillis() < lastLaunchTimeMillis + 1000) {
            return
        }
        lastLaunchTimeMillis = System.currentTimeMillis()
        // The sku is the catalog item's product id; for example, chargeNo "3" gives
        // "jp.pjgrappler.product3".
        val sku = BillingItem.number(chargeNo).toString()
        // The selection is saved before the flow starts so that reservePurchaseInfo can find it by
        // product id when the purchase comes back.
        selectPurchaseInfo(bonusId, sku)
        mBillingRepo.launchBillingFlow(activity, sku)
    }

    /**
     * 決済キャンセルなどで残ったトランザクションの消費が無いか
     */
    fun remainingPurchasesAsync() {
        mBillingRepo.queryPurchasesAsync()
    }

    fun startConnections() {
        mBillingRepo.startDataSourceConnections()
    }

    /**********************************************************************************************/

    private var lastLaunchTimeMillis: Long =0

    /**
     * 完了済みの決済情報が取れた場合も含む
     */
    override fun onPurchasesStart(
        billingResult: BillingResult?,
        purchasesResult: MutableList<Purchase>?
    ) {
        // A non-OK result is only logged, and nothing is reserved.
        if(billingResult?.responseCode != BillingClient.BillingResponseCode.OK){
            Log.d("Billing", "onPurchasesStart " + billingResult)
        }
        else{
            if(purchasesResult.isNullOrEmpty()) return

            // toSet drops repeated equal Purchase entries before each one is reserved.
            purchasesResult.toSet().forEach{
                reservePurchaseInfo(it)
            }
        }
    }

    /**
     * 選択された商品情報を一時保持する
     */
    private fun selectPurchaseInfo(bonusId: Int, sku: String) {
        // The current session cookie is captured at launch, so the later server call uses the
        // cookie that was active when the product was chosen.
        val cookieString : String? = mSp.getString("cookieString", null)

        val selectedBonusIdKey = getSelectedBonusIdKey(sku)
        val selectedCookieStringKey = getSelectedCookieStringKey(sku)

        val editor = mSp.edit()
        // 選択したボーナスIDをセットする
        if (bonusId > 0) {
            editor.putInt(selectedBonusIdKey, bonusId)
        } else {
            // A non-positive bonus clears both the legacy "bonusId" key and this product's key, so
            // later reads fall back to 0.
            editor.remove("bonusId")
            editor.remove(selectedBonusIdKey)
        }
        // 選択状態のCookieを保存する
        editor.putString(selectedCookieStringKey, cookieString)
        // commit writes synchronously, so the selection is stored before launchBillingFlow runs.
        editor.commit()
    }


    /**
     * 決済成功時のデータを一時保持する
     */
    private fun reservePurchaseInfo(purchase: Purchase) {
        val reservedBonusIdKey = getReservedBonusIdKey(purchase.orderId)
        // -1 marks a missing reservation; an order that is already reserved keeps its first values
        // even if a newer selection exists.
        if (mSp.getInt(reservedBonusIdKey, -1) != -1) {
            // 保持済み
            return
        }
        val defaultBonusId = mSp.getInt("bonusId", 0)
        // Only the first product of the purchase is used. The bonus falls back from the product's
        // selection to the legacy "bonusId" key, then to 0.
        val bonusId = mSp.getInt(getSelectedBonusIdKey(purchase.products.first()), defaultBonusId)

        val selectedCookie = mSp.getString(getSelectedCookieStringKey(purchase.products.first()), null)

        // 選択状態を買い付け確定に
        val editor = mSp.edit()
        editor.putInt(reservedBonusIdKey, bonusId)
        editor.putString(getReservedCookieStringKey(purchase.orderId), selectedCookie)
        editor.commit()
    }

    /**
     * サーバー送信用に購入時の情報を保存する
     */
    private fun savePurchaseInfoForSending(purchase: Purchase) {
        val defaultBonusId = mSp.getInt("bonusId", 0)
        val selectedBonusId = mSp.getInt(getSelectedBonusIdKey(purchase.products.first()), defaultBonusId)
        // Fallback chain: the value reserved for this order, else the product's selection, else
        // "bonusId", else 0.
        val bonusId = mSp.getInt(getReservedBonusIdKey(purchase.orderId), selectedBonusId)

        val selectedCookie = mSp.getString(getSelectedCookieStringKey(purchase.products.first()), null)
        val cookie = mSp.getString(getReservedCookieStringKey(purchase.orderId), selectedCookie)

        val editor = mSp.edit()
        // 選択状態を成立状態に格上げ
        editor.putInt(purchase.orderId, bonusId)
        editor.putString(getCookieStringKey(purchase.orderId), cookie)
        editor.commit()
    }

    override fun onPurchaseSuccess(purchase: Purchase?) {
        if (purchase == null) {
            return
        }
        savePurchaseInfoForSending(purchase)
    }

    override fun onPurchaseFinished(purchase: Purchase?, billingResponseCode: Int) {
        if (purchase == null || billingResponseCode != BillingClient.BillingResponseCode.OK) {
            // A non-OK code or a missing purchase reports a mapped result without contacting the
            // server.
            mBillingCompleteListener.onPurchaseComplete(responseCodeToPaymentResult(billingResponseCode))
            return
        }
        processPurchase(purchase)
    }

    private fun responseCodeToPaymentResult(responseCode: Int): PostPaymentResult {
        return when (responseCode) {
            BillingClient.BillingResponseCode.OK -> PostPaymentResult.Success
            BillingClient.BillingResponseCode.USER_CANCELED -> PostPaymentResult.UserCanceled
            // An already-owned item is reported as InProgress rather than as an error.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> PostPaymentResult.InProgress
            else -> PostPaymentResult.UnknownError
        }
    }

    /**
     * The cookie is the one promoted for this order, else "appToken=" plus the stored token. With
     * neither, the method returns without a request or a listener call.
     */
    private fun processPurchase(purchase: Purchase) {
        // serverに送信
        val cookieString = mSp.getString(getCookieStringKey(purchase.orderId), null)
            ?: mSp.getString("appToken", null)?.let {
                "appToken=$it"
            } ?: return

        // The bonus is read from the order-id key, else from the product selection, else 0.
        val defaultBonusId = mSp.getInt(getSelectedBonusIdKey(purchase.products.first()), 0)
        val bonusId = mSp.getInt(purchase.orderId, defaultBonusId)

        Log.d("BILLING", "${purchase.orderId} => $bonusId")
        // A new Retrofit client is built for each purchase; basic auth is added only when
        // Environment.mustBasicAuth() is true.
        val builder = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .baseUrl(UrlManager.baseUrlString)

        if (Environment.mustBasicAuth()) {
            val client = OkHttpClient.Builder()
                .addInterceptor(BasicAuthInterceptor())
                .build()
            builder.client(client)
        }

        val retrofit = builder.build()
        val api = retrofit.create(PostPaymentAPI::class.java)
        // The request runs on a new thread, and its result is handled on the main thread, where
        // the listener is called.
        api.save(
            cookieString,
            purchase.originalJson,
            purchase.signature,
            bonusId
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    Log.d(
                        "BillingRepository",
                        "決済結果のサーバーへの送信終了"
                    )
                    // A response that is not isSuccess gives Failed, and a transport or parsing
                    // error gives InvalidPayment; neither of these consumes the purchase.
                    afterPurchaseFinished(
                        purchase,
                        if (response.isSuccess()) {
                            PostPaymentResult.Success
                        } else {
                            PostPaymentResult.Failed
                        }
                    )
                },
                { e ->
                    // エラー処理
                    afterPurchaseFinished(purchase, PostPaymentResult.InvalidPayment)

                }
            )
    }

    private fun afterPurchaseFinished(
        purchase: Purchase,
        resultType: PostPaymentResult
    ) {
        // Only a server success consumes the purchase and deletes the four order-keyed entries;
        // other results leave them in place. Product-keyed selections are not removed here.
        if (resultType == PostPaymentResult.Success) {
            mBillingRepo.consumePurchaseAsync(purchase)
            mSp.edit().let {
                it.remove(getReservedCookieStringKey(purchase.orderId))
                it.remove(getReservedBonusIdKey(purchase.orderId))
                it.remove(getCookieStringKey(purchase.orderId))
                it.remove(purchase.orderId)
                it.commit()
            }
        }
        mBillingCompleteListener.onPurchaseComplete(resultType)
    }

    override fun onConsumeFinished(
        purchase: Purchase,
        billingResult: BillingResult,
        purchaseToken: String
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // BillingItem.id returns null when the product id matches no catalog entry.
            mBillingCompleteListener.onConsumeComplete(BillingItem.id(purchase.products.first()))
        } else {
            Log.d(
                "Billing",
                "consume finished. " + billingResult.responseCode + ":" + billingResult.debugMessage
            )
        }
    }
}
