/*
 * Drives the shop's purchase path in a Robolectric run of the app. A buy link on the page stores
 * the chosen bonus and cookie in preferences under the product's name. The billing repository's
 * purchase callback then reserves and saves them under the order id, and a dialog reports each
 * outcome. Helpers start the game with a stored cookie and user id, build signed Purchase objects
 * from JSON, and push results straight into the billing objects the activity holds. Each test
 * reads back preferences, dialog arguments, logs and web view reloads.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.pelleria.billingrepo.Billing;
import jp.pelleria.billingrepo.BillingRepository;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Seeds the cookie and user id before the activity is built, hands the screen over with
     * ChangeNextViewController, then loads the shop page. It waits until mBilling is set, because
     * every later helper reads that object and it is not there at once.
     */
    private static AppRun startGame() {
        AppRun.prefs().edit().putString("cookieString", "appToken=tok; userId=42").putString("userId", "42").commit();
        AppRun run = new AppRun().unity("ChangeNextViewController", "").pageLoaded("https://game.example/shop/index");
        run.waitFor(() -> AppRun.field(run.activity, "mBilling") != null);
        return run;
    }

    private static Billing billing(AppRun run) {
        return AppRun.field(run.activity, "mBilling");
    }

    /**
     * Builds a purchase whose productId ends in the given number and whose token comes from the
     * order id. For example, ("GPA.1", 3) gives product3 and token-GPA.1. The preference keys
     * checked below carry the same product name and order id.
     */
    private static Purchase purchase(String orderId, int product) throws Exception {
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"packageName\":\"jp.pjgrappler\","
                + "\"productId\":\"jp.pjgrappler.product" + product + "\",\"purchaseTime\":1,"
                + "\"purchaseState\":0,\"purchaseToken\":\"token-" + orderId + "\"}", "signature");
    }

    /** The billing client reports the end of a purchase flow. */
    private static void billingClientReports(AppRun run, int code, Purchase... purchases) {
        // Goes past Billing to the repository inside it and calls onPurchasesUpdated, the callback
        // a billing client would call.
        BillingRepository repository = AppRun.field(billing(run), "mBillingRepo");
        // No purchases passes a null list, not an empty one.
        List<Purchase> list = purchases.length == 0 ? null : new ArrayList<>(List.of(purchases));
        repository.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), list);
    }

    private static String purchaseDialogTitle(AppRun run) {
        // The completion dialog can appear after background work, so this waits for the fragment
        // tagged purchaseComplete before reading its title argument.
        run.waitFor(() -> run.dialog("purchaseComplete") != null);
        Fragment dialog = run.dialog("purchaseComplete");
        return dialog.getArguments().getString("title");
    }

    @Test
    public void aChargeOnThePageStartsTheFlowAndNothingIsBought() {
        AppRun run = startGame();
        // The buy link with charge_no=3 must be taken by navigate. It must also hide the loading
        // layout and store bonus 7 and the cookie under keys carrying product3, with no completion
        // dialog yet, since nothing is bought.
        assertTrue(run.navigate("https://game.example/shop/buy?charge_no=3&bonusId=7"));
        assertFalse(run.isVisible(R.id.loadingLayout));
        assertEquals(7, AppRun.prefs().getInt("selectedBonusId_jp.pjgrappler.product3", 0));
        assertEquals("appToken=tok; userId=42",
                AppRun.prefs().getString("selectedCookieString_jp.pjgrappler.product3", null));
        assertNull(run.dialog("purchaseComplete"));

        // A bonusId that is not a number is refused with the invalidBonusId dialog.
        assertTrue(run.navigate("https://game.example/shop/buy?charge_no=3&bonusId=x"));
        assertEquals("The purchase is invalid.", run.dialog("invalidBonusId").getArguments().getString("message"));
    }

    @Test
    public void aHandedInPurchaseIsReservedSavedAndPostedToTheServer() throws Exception {
        AppRun run = startGame();
        run.navigate("https://game.example/shop/buy?charge_no=3&bonusId=7");
        // The buy link chose bonus 7 for product3, and GPA.1 is for product3. So the bonus is
        // copied to keys carrying the order id, together with the cookie.
        billingClientReports(run, BillingResponseCode.OK, purchase("GPA.1", 3));
        assertEquals(7, AppRun.prefs().getInt("reservedBonusId_GPA.1", -1));
        assertEquals(7, AppRun.prefs().getInt("GPA.1", -1));
        assertEquals("appToken=tok; userId=42", AppRun.prefs().getString("cookieString_GPA.1", null));
        // game.example can't be reached here: the post fails and the purchase is kept unconsumed
        assertEquals("The purchase is invalid.", purchaseDialogTitle(run));
        // The bonus saved under GPA.1 is still there after the failure.
        assertEquals(7, AppRun.prefs().getInt("GPA.1", -1));
    }

    @Test
    public void aPurchaseIsReservedOnceWithTheBonusChosenFirst() throws Exception {
        AppRun run = startGame();
        run.navigate("https://game.example/shop/buy?charge_no=3&bonusId=7");
        // The same order is started twice. The first start reserves bonus 7, and a second start
        // after bonus 9 is chosen must not replace it.
        billing(run).onPurchasesStart(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                Collections.singletonList(purchase("GPA.2", 3)));
        Thread.sleep(1100);
        run.navigate("https://game.example/shop/buy?charge_no=3&bonusId=9");
        billing(run).onPurchasesStart(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                Collections.singletonList(purchase("GPA.2", 3)));
        assertEquals(7, AppRun.prefs().getInt("reservedBonusId_GPA.2", -1));

        // GPA.3 is for product4, for which no buy link stored a bonus, so the success falls back
        // to the bonusId preference set here, 5.
        AppRun.prefs().edit().putInt("bonusId", 5).commit();
        billing(run).onPurchaseSuccess(purchase("GPA.3", 4));
        assertEquals("no selection for the product: the stored bonusId", 5, AppRun.prefs().getInt("GPA.3", -1));
    }

    @Test
    public void aCancelAndAnItemAlreadyOwnedShowTheirDialogs() {
        AppRun run = startGame();
        // A cancel and an item already owned both arrive with no purchases, and each shows its own
        // title. A new run is started for the second case, so the dialog read is the one it
        // produced.
        billingClientReports(run, BillingResponseCode.USER_CANCELED);
        assertEquals("The purchase was cancelled.", purchaseDialogTitle(run));

        run = startGame();
        billingClientReports(run, BillingResponseCode.ITEM_ALREADY_OWNED);
        assertEquals("A previous purchase is still being processed.", purchaseDialogTitle(run));
    }

    @Test
    public void aConsumedPurchaseSendsThePaymentEventsAndReloadsThePage() throws Exception {
        AppRun run = startGame();
        // Reloads are counted from here, so only the reload caused by the consume is measured.
        int reloads = shadowOf(run.webView()).getReloadInvocations();
        // A successful consume of product3 must do three things: log three token lines and one
        // event line under sendMatchedEvent in that order, log the same event to
        // FirebaseAnalytics, and reload the web view once.
        billing(run).onConsumeFinished(purchase("GPA.4", 3),
                BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), "token-GPA.4");
        run.idle();
        List<String> tracked = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("sendMatchedEvent")) tracked.add(log.msg);
        assertEquals(List.of("token: zfgndy", "token: uglbpk", "token: o6z3yh", "event: p730"), tracked);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("logEvent p730")));
        assertEquals(reloads + 1, shadowOf(run.webView()).getReloadInvocations());

        // A consume that ends with ERROR must not reload, so the count stays at one above the
        // start.
        billing(run).onConsumeFinished(purchase("GPA.5", 1),
                BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), "token-GPA.5");
        run.idle();
        assertEquals(reloads + 1, shadowOf(run.webView()).getReloadInvocations());
    }
}
