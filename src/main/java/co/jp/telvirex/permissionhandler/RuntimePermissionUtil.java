/*
 * Holds the constants and static helpers for the storage permission flow: the request code, the
 * permission name, and the dialog texts paired with EXPLANATION tags that the dialog fragment
 * matches to choose its button action. The permission checks treat API levels below 23 as already
 * granted. showAlertDialog is the single place where dialogs are created and shown.
 */
package co.jp.telvirex.permissionhandler;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class RuntimePermissionUtil {

	//リクエストパーミッションのコード。
	public final static int REQUEST_PERMISSION_CODE = 1001;
	/**
	 * This must match the PERMISSIONS array in the activity, which checks the permission while
	 * this constant is the one requested.
	 */
	public final static String PERMISSION_NAME = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	// 表記内容
	public final static String TITLE_1 = "ストレージ権限の使用確認";
	public final static String MESSAGE_1 = "このゲームは追加ダウンロードファイルの使用のためストレージにアクセスします";
	public final static String BUTTON_TEXT_1 = "確認";
	/**
	 * The EXPLANATION values are only tags compared with equals in the dialog fragment and are
	 * never shown to the user.
	 */
	public final static String EXPLANATION_1 = "Explanation1";

	public final static String TITLE_2 = "権限を取得することができませんでした";
	public final static String MESSAGE_2 = "ストレージの権限がないため、このアプリを遊ぶことができません";
	/**
	 * This is appended to MESSAGE_2 for the settings dialog, and the leading line breaks separate
	 * the two texts.
	 */
	public final static String MESSAGE_3 = "\n\n「今後は許可しない」が選択されました。アプリ情報＞許可から設定して下さい";
	public final static String EXPLANATION_2 = "Explanation2";

	public final static String BUTTON_TEXT_2 = "アプリ情報";
	public final static String EXPLANATION_3 = "Explanation3";

	/**
	 * マニフェストファイルに記載されたアクセス権限をString配列で取得できる
	 */
	public static String[] getManifestPermissions(final Context context){
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns null when the package lookup fails, so callers must handle null.
			return null;
		}
		return packageInfo.requestedPermissions;
	}

	/**
	 * Android 6, API 23以上でパーミッションの許可を求めるかどうか
	 * @param activity アクティビティを指定
	 * @param permission 許可を求めるパーミッション
	 * @return true 許可を求める, false 許可を求めない
	 */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission){
		// Android 6, API 23以上でパーミッションの許可を求めるかどうか
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

			// This is called only after a denial, so false here means "don't ask again" was
			// chosen.
			return activity.shouldShowRequestPermissionRationale(permission);

		}else{
			// Returning true below API 23 sends the activity down the retry dialog path.
			return true; // Android 6未満の場合は許可を求めるダイアログを出すようにする
		}
	}

	/**
	 * 許可を求めるパーミッションがすでに許可されているかどうか
	 * @param context アクティビティを指定
	 * @param permissions 許可を求めるパーミッション
	 * @return true 許可されている, false 許可されていない
	 */
	public static boolean hasSelfPermissions(Context context, String... permissions){
		// Android 6未満の場合は true (アクセス許可済) とする
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return true;
		}

		// The first permission that is not granted ends the check, and an empty permission list
		// yields true.
		for (String permission : permissions) {
			if(context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
				return false;
			}
		}
		return true;
	}

	/**
	 * アクセス権限の結果がすべてOKならtrue
	 * @param grantResults パーミッションリクエスト結果を持つ整数配列
	 * @return true すべてパーミッションリクエストOK, false パーミッションリクエストに１つ以上拒否あり
	 */
	public static boolean checkGrantResults(int... grantResults){
		// Empty results are rejected, so the activity checks the length before calling.
		if(grantResults.length == 0){
			throw new IllegalArgumentException("GrantResults is empty");
		}
		for(int result : grantResults){
			// For example, {GRANTED, DENIED} returns false at the second element.
			if(PackageManager.PERMISSION_GRANTED != result){
				return false;
			}
		}
		return true;

	}

	/**
	 * アラートダイアログを表示させる
	 * @param fragmentManager ダイアログを表示するFragmentManager
	 * @param title ダイアログのタイトル
	 * @param message ダイアログのメッセージテキスト
	 * @param btn_text ダイアログのボタンのテキスト
	 * @param explanation ダイアログの表示目的
	 */
	public static void showAlertDialog(FragmentManager fragmentManager, String title, String message, String btn_text, String explanation) {

		RuntimePermissionAlertDialogFragment runtimePermissionAlertDialogFragment = RuntimePermissionAlertDialogFragment.newInstance(title, message, btn_text, explanation);
		// Each call commits a new fragment under the tag "Dialog".
		runtimePermissionAlertDialogFragment.show(fragmentManager, RuntimePermissionAlertDialogFragment.TAG);

	}
}
