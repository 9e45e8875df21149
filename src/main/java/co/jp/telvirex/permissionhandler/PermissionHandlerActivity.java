/*
 * Runs before the Unity player activity and blocks it until write access to external storage is
 * granted. onCreate gives the window a full dim with a transparent background and sets no content
 * view. If the permission is already held, it starts UnityPlayerActivity and finishes itself.
 * Otherwise it shows an explanation dialog whose button asks for the permission. The answer
 * arrives in onRequestPermissionsResult, which either starts Unity, asks again, or points the user
 * to the app settings screen.
 */
package co.jp.telvirex.permissionhandler;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

public class PermissionHandlerActivity extends Activity {

	private static final String TAG = "PermissionHandler";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"### PermissionHandlerActivity onCreate");

		/*
		* setContentViewを行なわず半透明画面に設定することで実質的に透明画面になる。
        */

		// 半透明化
		Window window = getWindow();
		// A dim amount of 1.0 with FLAG_DIM_BEHIND fully darkens whatever lies behind this window,
		// while the transparent background draws nothing of its own.
		window.setDimAmount(1.0f);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The check here uses this array, but the dialog button requests
		// RuntimePermissionUtil.PERMISSION_NAME, so both must name the same permission.
		final String[] PERMISSIONS = new String[]{
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
		};

		// Androidが6未満か または アクセス権限が既にある場合
		if (RuntimePermissionUtil.hasSelfPermissions(PermissionHandlerActivity.this,PERMISSIONS)){
			//　アプリを続行出来る
			Log.d(TAG,"### PermissionHandlerActivity onCreate start unity activity.");
			// Below API 23 hasSelfPermissions always returns true, so older devices come straight
			// here.
			startUnityActivity();
		}else{
			// The EXPLANATION_1 dialog's button calls requestPermissions with
			// REQUEST_PERMISSION_CODE, and that request returns to onRequestPermissionsResult
			// below.
			Log.d(TAG,"### PermissionHandlerActivity onCreate request permissions.");

			// 説明画面を出して、権限ダイアログを出す
			RuntimePermissionUtil.showAlertDialog(getFragmentManager(), RuntimePermissionUtil.TITLE_1,	RuntimePermissionUtil.MESSAGE_1, RuntimePermissionUtil.BUTTON_TEXT_1, RuntimePermissionUtil.EXPLANATION_1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// アクセス権限のリクエスト結果を受け取ったとき
		if(requestCode == RuntimePermissionUtil.REQUEST_PERMISSION_CODE  && 0 < grantResults.length){
			// The length check above matters because checkGrantResults throws
			// IllegalArgumentException on an empty array.
			boolean isGranted = RuntimePermissionUtil.checkGrantResults(grantResults);
			if (!isGranted) {
				// 「Android 6以上 かつ パーミッションが拒否された」うち「今後は許可しない」が選択されていない場合 true
				// 「Android 6以下」の場合、ここに来ることはなくダイアログの表示を行いたいので処理を入れておく
				if ( RuntimePermissionUtil.shouldShowRequestPermissionRationale(PermissionHandlerActivity.this, RuntimePermissionUtil.PERMISSION_NAME)) {
					// The EXPLANATION_2 dialog's button reopens the EXPLANATION_1 dialog, so the
					// user gets another request.
					Log.d(TAG,"### PermissionHandlerActivity EXPLANATION_2.");

					// 説明画面を出して、権限ダイアログを出す
					RuntimePermissionUtil.showAlertDialog(getFragmentManager(), RuntimePermissionUtil.TITLE_2,	RuntimePermissionUtil.MESSAGE_2, RuntimePermissionUtil.BUTTON_TEXT_1, RuntimePermissionUtil.EXPLANATION_2);
				} else {
					// Rationale is false after a denial with "don't ask again", so asking again
					// would not show the system prompt. The EXPLANATION_3 button opens the app
					// details settings and finishes this activity.
					Log.d(TAG,"### PermissionHandlerActivity EXPLANATION_3.");

					// 設定画面への誘導
					RuntimePermissionUtil.showAlertDialog(getFragmentManager(), RuntimePermissionUtil.TITLE_2,	RuntimePermissionUtil.MESSAGE_2 + RuntimePermissionUtil.MESSAGE_3, RuntimePermissionUtil.BUTTON_TEXT_2, RuntimePermissionUtil.EXPLANATION_3);
				}
			} else {
				startUnityActivity();
			}
		}
	}

	// Unity メイン用ActivityのUnityPlayerActivityを起動し
	// 自分は終了する。
	private void startUnityActivity(){
		Log.d(TAG,"### PermissionHandlerActivity startUnityActivity.");
		Intent intent = new Intent(this, UnityPlayerActivity.class);
		startActivity(intent);
		// Finishing removes this gate from the back stack, so Back from the Unity activity does
		// not return here.
		finish();
	}
}
