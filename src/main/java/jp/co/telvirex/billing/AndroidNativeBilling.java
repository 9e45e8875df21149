/*
 * A see-through activity that runs a single in-app purchase and reports its outcome to Unity.
 * onCreate reads the item id and the uniqueChara string from the launching intent. It then starts
 * the purchase through the static IabHelper held by AndroidNativeBillingUtil, so
 * AndroidNativeBillingUtil.init must have set that helper first. The purchase screen's answer
 * comes back through onActivityResult, which passes it to that helper so the purchase listener can
 * fire, then finishes the activity. Results go to Unity through AndroidNativeBillingUtil.call,
 * always under the same method name.
 */
package jp.co.telvirex.billing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import jp.android.trivialdrive.util.IabHelper;
import jp.android.trivialdrive.util.IabResult;
import jp.android.trivialdrive.util.Purchase;

/**
 * AndroidNative用の透過Activityクラスとなります。<br>
 */
public class AndroidNativeBilling extends Activity {

    /** ログ用の識別タグ. */
    private static final String TAG = "AndroidNativeBilling";

    /**
     * Unity method that receives purchase results; the Unity object named in
     * AndroidNativeBillingUtil.init must define a method with exactly this name.
     */
    private static final String ITEM_PURCHASE_UNITY_METHOD = "onItemPurchaseResult";

    /**
     * Static so the anonymous listener can write it; Unity receives it still empty when the helper
     * is missing or the launch throws.
     */
    private static String resultJson; /** Unity側に返却するJson.  */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "### AndroidNativeBilling onCreate");

        Window window = getWindow();
        // 背面の暗幕を表示しない
        window.setDimAmount(0.0f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 背景を透過色に
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // A missing extra gives null, which is passed on unchanged to itemPurchase and
        // launchPurchaseFlow.
        Intent intent = getIntent();
        String serviceId = intent.getStringExtra(AndroidNativeBillingUtil.SERVICEID);
        String uniqueChara = intent.getStringExtra(AndroidNativeBillingUtil.UNIQUECHARA);
        Log.d(TAG, "### AndroidNativeBilling onCreate serviceId: " + serviceId + ", uniqueChara: " + uniqueChara);

        this.itemPurchase(serviceId, uniqueChara);
    }

    /**
     * 非同期購入プロセスを開始します。<br>
     * 非同期完了後に呼び出されるコールバックをmPurchaseFinishedListenerに指定します。<br>
     *
     * @param serviceId
     * @param uniqueChara
     */
    private void itemPurchase(final String serviceId, final String uniqueChara) {
        // Reset first so the early failure paths below send an empty string, not the JSON left
        // from an earlier purchase.
        resultJson = "";

        // 起動時、IabHelperが初期化済みかを判定
        if (AndroidNativeBillingUtil.iabHelper == null) {
            Log.d(TAG, "IabHelper is null");
            AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
        } else {
            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.
                    OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    // On failure purchase may be null, and JsonSerialize then writes only the
                    // result key, as in {"result":{...}}.
                    resultJson = AndroidNativeBillingUtil.JsonSerialize(result, null, purchase);

                    // The three branches differ only in their log lines; Unity gets the same JSON
                    // and must read the response code inside it to tell a cancel, a failure and a
                    // success apart.
                    if (IabHelper.IABHELPER_USER_CANCELLED == result.getResponse()) {
                        Log.d(TAG, "Purchase canceled");
                        AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                    } else if (result.isFailure()) {
                        Log.d(TAG, "Item purchase failure");
                        Log.d(TAG, result.getMessage());
                        AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                    } else {
                        AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                    }
                }
            };
            try {
                // 10001 is the request code passed to launchPurchaseFlow; onActivityResult
                // forwards whatever code it receives to handleActivityResult.
                AndroidNativeBillingUtil.iabHelper.launchPurchaseFlow(this, serviceId, 10001,
                        mPurchaseFinishedListener, uniqueChara);
            } catch (NullPointerException e) {
                // resultJson is normally still empty here, so Unity receives an empty string for
                // this error.
                Log.d(TAG, "error occurred in IabHelper");
                AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
            }
        }

    }

    /**
     * Returns from the purchase screen, lets the shared helper process the result, then always
     * closes this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "###onActivityResult Start");
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "###onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);
        // A null Intent is only logged; it is still passed to handleActivityResult below.
        if (data == null) {
            Log.d(TAG, "###onActivityResult Intent data = null");
        }

        // IabHelperが初期化済みかを判定
        if (AndroidNativeBillingUtil.iabHelper == null) {
            Log.d(TAG, "###onActivityResult iabHelper == null");
            this.finish();
        } else {
            // IABから返ってきたのかデバッグ用に確認
            if (!AndroidNativeBillingUtil.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                Log.d(TAG, "onActivityResult");
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }

            // Whether or not handleActivityResult reported the result as handled, the activity
            // finishes, which only changes the log line above.
            Log.d(TAG, "###onActivityResult End");
            this.finish();
        }
    }
}
