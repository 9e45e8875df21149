/*
 * Shows a non-cancelable alert whose single button acts according to an explanation tag.
 * newInstance stores the title, message, button text and tag in the fragment arguments, so they
 * survive recreation, and onCreateDialog reads them back. EXPLANATION_1 requests the storage
 * permission on the host activity, EXPLANATION_2 opens an EXPLANATION_1 dialog, and EXPLANATION_3
 * opens the app's system settings page and finishes the host.
 */
package co.jp.telvirex.permissionhandler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

public class RuntimePermissionAlertDialogFragment extends DialogFragment {

	public final static String TAG = "Dialog";

	private static final String TITLE = "TITLE";
	private static final String MESSAGE = "MESSAGE";
	private static final String BTN_TEXT = "BTN_TEXT";
	private static final String EXPLANATION = "EXPLANATION";

	// ダイアログのインスタンスを生成
	public static RuntimePermissionAlertDialogFragment newInstance(String title, String message, String buttonText, String explanation) {
		RuntimePermissionAlertDialogFragment fragment = new RuntimePermissionAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putString(BTN_TEXT, buttonText);
		args.putString(EXPLANATION, explanation);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String title = getArguments().getString(TITLE);
		final String message = getArguments().getString(MESSAGE);
		final String btn_text = getArguments().getString(BTN_TEXT);
		final String explanation = getArguments().getString(EXPLANATION);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(btn_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();

				// The explanation must be non-null here; a value matching none of the three tags
				// only closes the dialog.
				if (explanation.equals(RuntimePermissionUtil.EXPLANATION_1)) {
					getActivity().requestPermissions(new String[]{RuntimePermissionUtil.PERMISSION_NAME}, RuntimePermissionUtil.REQUEST_PERMISSION_CODE);
				}
				if (explanation.equals(RuntimePermissionUtil.EXPLANATION_2)) {
					RuntimePermissionUtil.showAlertDialog(getFragmentManager(),
							RuntimePermissionUtil.TITLE_1,
							RuntimePermissionUtil.MESSAGE_1,
							RuntimePermissionUtil.BUTTON_TEXT_1,
							RuntimePermissionUtil.EXPLANATION_1);
				}
				if (explanation.equals(RuntimePermissionUtil.EXPLANATION_3)) {
					// The "package:" URI with this app's package name opens its own details page
					// in system settings.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivity().startActivity(intent);
					// The gate checks the permission only in onCreate, so after changing the
					// setting the user has to relaunch the app.
					getActivity().finish();
				}
			}
		});
		// Back and outside touches cannot dismiss the dialog, which leaves the button as the only
		// way to move the flow on.
		setCancelable(false); //キャンセル不可(戻るキーを無効可)
		return builder.create();
	}
}
