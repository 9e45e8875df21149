/*
 * Bridge through which Unity C# runs in-app billing with a shared IabHelper. The state is static
 * and shared: the Unity activity, the helper, the Unity object name and the last result JSON.
 * Calls must come in order: passUnityActivity supplies the activity used to build the helper,
 * start AndroidNativeBilling and post work to the UI thread; init then names the Unity object and
 * sets up the helper; queries, purchases and consumes come after. Async results are packed by
 * JsonSerialize and sent back through call under a fixed Unity method name per operation, while
 * getItemInformation returns its JSON directly.
 */
package jp.co.telvirex.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.android.trivialdrive.util.IabException;
import jp.android.trivialdrive.util.IabHelper;
import jp.android.trivialdrive.util.IabResult;
import jp.android.trivialdrive.util.Inventory;
import jp.android.trivialdrive.util.Purchase;

/**
 * AndroidNativeからUnityへデータを受け渡す為にのクラスとなります。<br>
 * UnityのC#部分からこのクラスを使用して購入処理を行います。<br>
 * Activityの生成 => itemPurchase<br>
 */
public class AndroidNativeBillingUtil {

	/** ログ用の識別タグ. */
    public static final String TAG = "AndroidNativeBilling";

    /**
     * Each constant is the Unity method that receives one operation's results: consume, async item
     * query and init.
     */
    private static final String CONSUME_ASYNC_UNITY_METHOD = "onConsumeAsyncResult";

    private static final String GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD = "onGetItemInformationAsyncResult";

    private static final String INIT_UNITY_METHOD = "onInitResult";

    /**
     * Set only by init, so any call before init sends messages to a null object name.
     */
    private static String GAME_OBJECT;	/** Unityオブジェクト.  */

    /**
     * One field shared by the init, query and consume listeners, so operations running at the same
     * time overwrite each other's value.
     */
    private static String resultJson;	/** Unity側に返却するJson.  */

    /**
     * Set by passUnityActivity; init, itemPurchase, getItemInformationAsync and consumeAsync all
     * dereference it.
     */
    public static Activity currentActivity;	/** UnityActivityを保持.  */

    /**
     * Static and kept once setup succeeds, so later init calls reuse it and answer at once.
     */
    public static IabHelper iabHelper;  /** IabHelperのインスタンス.  */

    /**
     * Per instance, unlike the static fields: written by getInventory and read by consumeAsync
     * straight after.
     */
    private Inventory mInventory;  /** アイテム情報保持.  */

    /**
     * Read only when init builds the helper, so changing it later does not affect a helper that
     * already exists.
     */
    public static boolean mIsDebug = false;   /** デバッグモード.  */

    /**
     * Intent extra keys shared with AndroidNativeBilling, which reads them in onCreate.
     */
    public final static String SERVICEID = "serviceId";   /** serviceId.　*/

    public final static String UNIQUECHARA = "uniqueChara";   /** uniqueChara.　*/

    /**
     * デバッグモード切替<br>
     * true/falseをセットしてください。<br>
     * @param isDebug デバッグモード
     */
     public void setDebug(boolean isDebug) {
    	// Takes effect only if called before init creates the helper.
    	mIsDebug = isDebug;
    }

     /**
      * 公開メソッド unity activity を保持<br>
      * @param activity
      */
    public void passUnityActivity(Activity activity){
    	Log.e(TAG,"passUnityActivity");
    	// Assigning through this still writes the static field, so every instance sees the newest
    	// activity.
    	this.currentActivity = activity;
    	// A null activity throws NullPointerException on this line.
    	Log.e(TAG, "passUnityActivity actvity: " + this.currentActivity.getLocalClassName());
    }

    /**
     * 非同期初期化プロセスを開始します。<br>
     * 非同期完了後に結果をUnityへ通知します。<br>
     * @param base64EncodedPublicKey ライセンスキー
     * @param unityGameObject 結果を受け取るUnityオブジェクト名
     */
    public void init(String base64EncodedPublicKey, String unityGameObject) {
        resultJson = "";
        // Replaced on every call, so later results go to the newest object name.
        GAME_OBJECT = unityGameObject;

        if (this.iabHelper != null) {
            Log.d(TAG, "IabHelper is existed");
            // Reuse answers with an empty string, not with a serialized setup result.
            AndroidNativeBillingUtil.call(INIT_UNITY_METHOD, resultJson);
        } else {

	    // このインスタンスはアプリケーション終了まで保持
            this.iabHelper = new IabHelper(this.currentActivity, base64EncodedPublicKey);

            // デバッグログを出力する
            this.iabHelper.enableDebugLogging(this.mIsDebug);
            this.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // All three branches send the same JSON; a failed setup also drops the helper.
                    resultJson = JsonSerialize(result, null, null);
                    // iabHelperが初期化済みかを判定
                    if (iabHelper == null) {
                        Log.d(TAG, "IabHelper is null");
                        AndroidNativeBillingUtil.call(INIT_UNITY_METHOD, resultJson);
                    } else if (!result.isSuccess()) {
                        Log.d(TAG, "Setup failure");
                        // Without this, the next init would take the reuse branch and keep the
                        // failed helper.
                        iabHelper = null;
                        AndroidNativeBillingUtil.call(INIT_UNITY_METHOD, resultJson);
                    } else {
                        Log.d(TAG, "Setup success");
                        AndroidNativeBillingUtil.call(INIT_UNITY_METHOD, resultJson);
                    }
                }
            });
   	}
    }

    /**
     * 同期処理です。<br>
     * 購入済みアイテムの一覧を取得します。<br>
     * @param itemList アイテムIDのJson配列
     * @return inventoryを含むJson。取得できなかった場合は空文字
     */
    public String getItemInformation(String itemList) {
        // A local variable that hides the static field, so this method never touches the shared
        // result.
        String resultJson = "";
        // Gson returns null for null input; malformed JSON throws before the try block, so neither
        // catch handles it.
        ArrayList<String> myItemList = JsonDeserialize(itemList);

        // iabHelperが初期化済みかを判定
        if (this.iabHelper == null) {
            Log.d(TAG, "IabHelper is null");
        } else {
            try {
                // Synchronous query, so the caller blocks until it ends.
                Inventory inventory = this.iabHelper.queryInventory(true, myItemList);
                // Only the inventory key is written, as in {"inventory":{...}}.
                resultJson = JsonSerialize(null, inventory, null);

                // Only logs the order ids of owned items; it does not change the returned JSON.
                for(int i=0; myItemList.size() > i;i++ ){
                    Purchase purchase = inventory.getPurchase(myItemList.get(i));
                    if (purchase != null) {
                        String orderId = purchase.getOrderId();
                        Log.d(TAG, orderId + ":Products Purchased");
                    }
                }
                Log.d(TAG, "Purchased items confirmation success");

            } catch (IabException e)  {
                Log.d(TAG, "Purchased items confirmation failure");
            } catch (NullPointerException e) {
                Log.d(TAG, "error occurred in IabHelper");
            }
        }
        // Stays empty when there is no helper or the query fails.
        return resultJson;
    }

    /**
     * Androidの透過レイヤーの起動をします。<br>
     * 起動後、Androidから購入処理を行う。（通信開始）<br>
     * Activity AndroidNativeBillingを生成します。<br>
     * (内部でstatic変数resultJson に結果を保存)<br>
     * @param serviceId 購入するアイテムのID
     * @param uniqueChara AndroidからGoogleに送信するID
     */
    public void itemPurchase(String serviceId, String uniqueChara){
        // Returns at once; the purchase result reaches Unity later through AndroidNativeBilling,
        // not through this method.
        Intent intent = new Intent(this.currentActivity, AndroidNativeBilling.class);
        intent.putExtra(SERVICEID, serviceId);
        intent.putExtra(UNIQUECHARA, uniqueChara);
        this.currentActivity.startActivity(intent);
    }

    /**
     * AndroidNativeクライアントに保存されているアイテムの情報を取得します。<br>
     * 結果はUnityへ通知します。<br>
     * @param itemList アイテムIDのJson配列
     */
    public void getItemInformationAsync(String itemList) {
        resultJson = "";
        // Final so the listener and the Runnable below can capture it.
        final ArrayList<String> myItemList = JsonDeserialize(itemList);

        // iabHelperが初期化済みかを判定
        if (this.iabHelper == null) {
            Log.d(TAG, "IabHelper is null");
            AndroidNativeBillingUtil.call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
        } else {
            IabHelper.QueryInventoryFinishedListener mGetInventoryListener = new
                    IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // Like the purchase listener, these branches differ only in logging; Unity
                    // receives the same JSON in each case.
                    resultJson = JsonSerialize(result, inventory, null);
                    // iabHelperが初期化済みかを判定
                    if (iabHelper == null) {
                        Log.d(TAG, "IabHelper is null");
                        AndroidNativeBillingUtil.call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
                    } else if (result.isFailure()) {
                        Log.d(TAG, "Purchased items of acquisition failure");
                        AndroidNativeBillingUtil.call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
                    } else {
                        Log.d(TAG, "success of queryInventory");
                        AndroidNativeBillingUtil.call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
                    }
                }
            };
            // The query starts on the UI thread; the listener reports back when it finishes.
            this.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                	iabHelper.queryInventoryAsync(true, myItemList, mGetInventoryListener);
                }
            });
        }
    }

     /**
     * 非同期消費プロセスを開始します。<br>
     * 結果はUnityへ通知します。<br>
     * @param productId  消費するアイテムのID
    */
    public void consumeAsync(String productId) {
        resultJson = "";
        // Wraps the one id in a list so getInventory queries only that item.
        final List<String> additionalSkuList = Collections.singletonList(productId);

        // iabHelperが初期化済みかを判定
        if (this.iabHelper == null) {
            Log.d(TAG, "IabHelper is null");
            AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
        }  else if (getInventory(additionalSkuList)){   /* Inventory取得 */
            // getInventory has just filled mInventory with a synchronous query on the calling
            // thread.
            final Purchase purchase = mInventory.getPurchase(productId);

            // No purchase record for productId; the JSON then holds only the inventory, as in
            // {"inventory":{...}}.
            if (purchase == null){
                resultJson = JsonSerialize(null, mInventory, purchase);
                Log.d(TAG, "item is already in use");
                AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
            } else {

	        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                         resultJson = JsonSerialize(result, null, purchase);
                         // iabHelperが初期化済みかを判定
                         if (iabHelper == null) {
                             Log.d(TAG, "IabHelper is null");
                             AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
                         } else if (result.isFailure()) {
                    	     Log.d(TAG, "consume failure");
                             AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
                         } else {
                    	     Log.d(TAG, "consume success");
                             AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
                         }
                    }
                };
                // The consume runs on the UI thread, like the async query above.
                this.currentActivity.runOnUiThread(new Runnable() {
                     public void run() {
                    	 iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                     }
                });
            }

        } else {
            // Reached when the inventory query threw IabException; Unity gets an empty string.
            Log.d(TAG, "Not Inventory");
            AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
        }
    }

    /**
     * Catches only IabException, so a NullPointerException from the helper reaches the caller of
     * consumeAsync.
     */
    private Boolean getInventory(List<String> additionalSkuList) {
        Boolean success;
    	try {
            this.mInventory = this.iabHelper.queryInventory(true, additionalSkuList);
            success = true;
    	} catch (IabException e){
            success = false;
    	}
    	return success;
    }

    /**
	 * Unityオブジェクトにメッセージを送信します。<br>
	 * @param method 呼び出すUnity側のメソッド名
	 * @param message 送信するメッセージ
	 */
    @JavascriptInterface
    public static void call(String method, String message){
    	// Static so the activity and the anonymous listeners can report without an instance.
    	UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }

	/**
	 * 返却用Json。<br>
	 * 任意のパラメータをString に流し込み、Json形式にして戻す。
	 * @param myResult, IabResult
	 * @param myInventory, Inventory
	 * @param myPurchase, Purchase
	 * @return json
	 */
	public static String JsonSerialize(IabResult myResult, Inventory myInventory, Purchase myPurchase) {

        // Builds the object by hand: each non-null argument adds its key in the order result,
        // inventory, purchase, with a comma once anything has been written. For example, a result
        // and a purchase give {"result":{...},"purchase":{...}}.
        StringBuilder joinJson = new StringBuilder();
		Gson gson = new Gson();

        if (myResult != null) {
		    joinJson.append("{\"result\":");
		    joinJson.append(gson.toJson(myResult));
        }

		if (myInventory != null) {
		    if ( joinJson.length() != 0 ) {
		        joinJson.append(",\"inventory\":");
		    } else {
	            joinJson.append("{\"inventory\":");
		    }
		    joinJson.append(gson.toJson(myInventory));
		}

		if (myPurchase != null) {
            if ( joinJson.length() != 0 ) {
                joinJson.append(",\"purchase\":");
            } else {
                joinJson.append("{\"purchase\":");
            }
		    joinJson.append(gson.toJson(myPurchase));
		}

		// 入力値の使用状態に関わらず、Jsonのブラケットを付け閉じる
        joinJson.append("}");

		// With all three arguments null, only the closing brace was appended, so the return value
		// is "}".
		return joinJson.toString();
	}


	/**
	 * 受け取るjsonを変換する。
	 * @param json, json
	 * @return ArrayList
	 */
	private ArrayList JsonDeserialize(String json) {

		Gson gson = new Gson();
		// The TypeToken keeps the element type, so an input like ["a","b"] parses as a list of two
		// strings.
		Type listType = new TypeToken<List<String>>(){}.getType();

		// Gson builds an ArrayList for a List type, which fits the raw ArrayList return type.
		return gson.fromJson(json, listType);
	}
}
