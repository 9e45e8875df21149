/*
 * Robolectric tests drive AndroidNativeBillingUtil, the bridge that Unity's C# calls, against the
 * IabHelper stub. They read what it sent back from the log lines that the UnityPlayer stub writes.
 * Each test starts from a fresh UnityPlayerActivity with the static iabHelper cleared. For
 * purchases, itemPurchase starts AndroidNativeBilling; the test then builds that activity from the
 * started intent and answers the store screen it opens with a result code. The cases are: init,
 * both once and after a failed setup; item information before and after init; a cancelled
 * purchase; a purchase before init; and a purchase that stays owned until consumed.
 */
package jp.co.telvirex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import jp.android.trivialdrive.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeBillingUtilTest {

    private static final String GAME_OBJECT = "Shop";
    private static final String SKU = "jp.co.bralatix.neko.item01";
    private static final String SKUS = "[\"" + SKU + "\",\"jp.co.bralatix.neko.item02\"]";

    private UnityPlayerActivity unity;
    private AndroidNativeBillingUtil billing;

    @Before
    public void passUnityActivity() {
        // iabHelper is static and outlives each test, so it is reset before a new bridge is made;
        // otherwise an earlier test's set-up helper, with its owned purchases, would carry over.
        AndroidNativeBillingUtil.iabHelper = null;
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        billing = new AndroidNativeBillingUtil();
        billing.passUnityActivity(unity);
    }

    /** The last message that reached the Unity method, after the main looper ran. */
    private static String unity(String method) {
        // Posted main-looper work runs first, so any message the bridge posted has been logged
        // before the search.
        shadowOf(Looper.getMainLooper()).idle();
        // The search runs from the newest line back, so a repeated call yields its latest answer;
        // the message is the text between "method(" and the final ")": "Shop.onInitResult({...})"
        // gives "{...}", and "Shop.onInitResult()" gives "".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        String prefix = "." + method + "(";
        for (int i = logs.size() - 1; i >= 0; i--) {
            String msg = logs.get(i).msg;
            int at = msg.indexOf(prefix);
            if (at >= 0) {
                return msg.substring(at + prefix.length(), msg.length() - 1);
            }
        }
        // Reached only when the method never got a message, not even an empty one.
        throw new AssertionError("nothing reached " + method);
    }

    private static JsonObject json(String message) {
        return JsonParser.parseString(message).getAsJsonObject();
    }

    /**
     * itemPurchase only starts AndroidNativeBilling with the SKU and payload as extras; building
     * the activity from that intent is what opens the store screen.
     */
    private AndroidNativeBilling startPurchase() {
        billing.itemPurchase(SKU, "chara-42");
        Intent intent = shadowOf(unity).getNextStartedActivity();
        assertEquals(AndroidNativeBilling.class.getName(), intent.getComponent().getClassName());
        assertEquals(SKU, intent.getStringExtra(AndroidNativeBillingUtil.SERVICEID));
        assertEquals("chara-42", intent.getStringExtra(AndroidNativeBillingUtil.UNIQUECHARA));
        return Robolectric.buildActivity(AndroidNativeBilling.class, intent).setup().get();
    }

    private static void answerPurchaseScreen(AndroidNativeBilling activity, int resultCode) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The screen is started with the code handed to launchPurchaseFlow, and the stub helper
        // answers only a result carrying that same code.
        assertEquals(10001, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, resultCode, null);
        assertTrue(activity.isFinishing());
    }

    /**
     * The SKUs owned right now, read from the synchronous item information JSON; an empty set
     * means nothing was bought or everything was consumed.
     */
    private Set<String> owned() {
        return json(billing.getItemInformation(SKUS)).getAsJsonObject("inventory").getAsJsonObject("purchases").keySet();
    }

    @Test
    public void initReportsSetupOnceAndKeepsTheHelper() {
        billing.init("KEY", GAME_OBJECT);
        JsonObject result = json(unity("onInitResult")).getAsJsonObject("result");
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_OK, result.get("response").getAsInt());
        // The first Unity line goes to the game object named in init, so that name is where
        // results are sent.
        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg.startsWith(GAME_OBJECT + ".onInitResult("));

        IabHelper helper = AndroidNativeBillingUtil.iabHelper;
        // A second init sends an empty message and keeps the same helper, so setup runs only once.
        billing.init("KEY", GAME_OBJECT);
        assertEquals("", unity("onInitResult"));
        assertSame(helper, AndroidNativeBillingUtil.iabHelper);
    }

    @Test
    public void initRetriesAfterAFailedSetup() {
        ConnectivityManager connectivity = (ConnectivityManager) unity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the stub's setup fails with SERVICE_UNAVAILABLE, and item
        // information then answers with an empty string; a later init with the network back sets
        // up again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        billing.init("KEY", GAME_OBJECT);
        JsonObject failed = json(unity("onInitResult")).getAsJsonObject("result");
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, failed.get("response").getAsInt());
        assertEquals("", billing.getItemInformation(SKUS));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        billing.init("KEY", GAME_OBJECT);
        JsonObject result = json(unity("onInitResult")).getAsJsonObject("result");
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_OK, result.get("response").getAsInt());
        assertNotNull(AndroidNativeBillingUtil.iabHelper);
    }

    @Test
    public void itemInformationBeforeAndAfterInit() {
        // Before init, both the synchronous call and the async call answer with an empty string.
        assertEquals("", billing.getItemInformation(SKUS));
        billing.getItemInformationAsync(SKUS);
        assertEquals("", unity("onGetItemInformationAsyncResult"));

        billing.init("KEY", GAME_OBJECT);
        JsonObject information = json(billing.getItemInformation(SKUS));
        // The synchronous answer holds only the inventory, while the async answer adds a result;
        // the two inventories must match.
        assertEquals(Set.of("inventory"), information.keySet());
        assertTrue(owned().isEmpty());

        billing.getItemInformationAsync(SKUS);
        JsonObject async = json(unity("onGetItemInformationAsyncResult"));
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_OK, async.getAsJsonObject("result").get("response").getAsInt());
        assertEquals(information.get("inventory"), async.get("inventory"));
    }

    @Test
    public void purchaseBackedOutOfIsReportedCancelled() {
        billing.init("KEY", GAME_OBJECT);
        // A cancelled screen yields only a result with the user-cancelled code and no purchase,
        // and nothing becomes owned.
        answerPurchaseScreen(startPurchase(), Activity.RESULT_CANCELED);
        JsonObject answer = json(unity("onItemPurchaseResult"));
        assertEquals(Set.of("result"), answer.keySet());
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, answer.getAsJsonObject("result").get("response").getAsInt());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void purchaseBeforeInitAnswersEmpty() {
        // Without init the purchase activity still starts, but Unity gets an empty purchase
        // answer.
        startPurchase();
        assertEquals("", unity("onItemPurchaseResult"));
    }

    @Test
    public void completedPurchaseIsOwnedUntilConsumed() {
        // Consuming before init answers with an empty message.
        billing.consumeAsync(SKU);
        assertEquals("", unity("onConsumeAsyncResult"));

        billing.init("KEY", GAME_OBJECT);
        answerPurchaseScreen(startPurchase(), Activity.RESULT_OK);
        JsonObject purchased = json(unity("onItemPurchaseResult"));
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_OK, purchased.getAsJsonObject("result").get("response").getAsInt());
        // The payload passed to itemPurchase comes back as the purchase's developerPayload.
        assertEquals("chara-42", purchased.getAsJsonObject("purchase").get("developerPayload").getAsString());
        assertEquals(Set.of(SKU), owned());

        billing.consumeAsync(SKU);
        JsonObject consumed = json(unity("onConsumeAsyncResult"));
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_OK, consumed.getAsJsonObject("result").get("response").getAsInt());
        assertEquals(purchased.get("purchase"), consumed.get("purchase"));
        assertTrue(owned().isEmpty());

        // Consuming again once nothing is owned yields a message that holds only the inventory,
        // with no result or purchase.
        billing.consumeAsync(SKU);
        assertEquals(Set.of("inventory"), json(unity("onConsumeAsyncResult")).keySet());
    }
}
