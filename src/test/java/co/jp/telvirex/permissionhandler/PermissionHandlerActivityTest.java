/*
 * Robolectric tests drive PermissionHandlerActivity from launch to either starting
 * UnityPlayerActivity or sending the user to the app's settings page. They cover a launch with the
 * storage permission already held, the non-cancelable request dialog, the answer the system hands
 * back, and the two denial dialogs. Helpers build the launched activity, read the latest
 * AlertDialog, press its positive button and idle the main looper so posted work runs before each
 * assertion. The last test calls RuntimePermissionUtil directly for its manifest list and its
 * grant-result check.
 */
package co.jp.telvirex.permissionhandler;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerActivityTest {

    /**
     * The one permission the activity asks for; tests pass it as the requested permissions of a
     * simulated result, or grant it to the application beforehand when it should already be held.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * setup() creates, starts and resumes the activity, so whatever it does on launch, whether
     * showing a dialog or starting Unity, has already happened when this returns.
     */
    private PermissionHandlerActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(PermissionHandlerActivity.class, intent).setup().get();
    }

    /**
     * Checks the most recently shown dialog; the message is read from the platform's
     * android.R.id.message view because AlertDialog offers no getter for its message text.
     */
    private static AlertDialog assertDialog(String title, String message, String button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    /**
     * Idling the main looper after the click lets anything the click handler posted run, so the
     * next dialog or permission request is visible to the caller.
     */
    private static void tap(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A start counts only if the next started intent names UnityPlayerActivity and the launcher
     * has finished itself.
     */
    private static void assertUnityStarted(PermissionHandlerActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * The first dialog is tapped so that the permission is really requested, the package manager
     * is told whether Android would show a rationale, and only then does the activity get a denied
     * result under its own request code.
     */
    private static void deny(PermissionHandlerActivity activity, boolean rationale) {
        tap(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(RuntimePermissionUtil.PERMISSION_NAME, rationale);
        activity.onRequestPermissionsResult(RuntimePermissionUtil.REQUEST_PERMISSION_CODE, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionHeldAtLaunchStartsUnity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        PermissionHandlerActivity activity = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertUnityStarted(activity);
    }

    @Test
    public void withoutPermissionTheFirstDialogRequestsIt() {
        PermissionHandlerActivity activity = launch();
        AlertDialog dialog = assertDialog(RuntimePermissionUtil.TITLE_1, RuntimePermissionUtil.MESSAGE_1,
                RuntimePermissionUtil.BUTTON_TEXT_1);
        assertFalse(shadowOf(dialog).isCancelable());
        // Nothing is requested until the user taps the dialog.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        tap(dialog);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RuntimePermissionUtil.REQUEST_PERMISSION_CODE, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void grantedResultStartsUnityAndOthersKeepWaiting() {
        PermissionHandlerActivity activity = launch();
        // An empty result under the right code and a grant under another code must both be
        // ignored; only the third call, with the matching code and a grant, starts Unity.
        activity.onRequestPermissionsResult(RuntimePermissionUtil.REQUEST_PERMISSION_CODE, new String[0], new int[0]);
        activity.onRequestPermissionsResult(2002, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(RuntimePermissionUtil.REQUEST_PERMISSION_CODE, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertUnityStarted(activity);
    }

    @Test
    public void deniedWithRationaleExplainsAndAsksAgain() {
        PermissionHandlerActivity activity = launch();
        // With a rationale, the second dialog keeps the first button text, and tapping it returns
        // to the first dialog instead of finishing.
        deny(activity, true);
        AlertDialog dialog = assertDialog(RuntimePermissionUtil.TITLE_2, RuntimePermissionUtil.MESSAGE_2,
                RuntimePermissionUtil.BUTTON_TEXT_1);

        tap(dialog);
        assertDialog(RuntimePermissionUtil.TITLE_1, RuntimePermissionUtil.MESSAGE_1, RuntimePermissionUtil.BUTTON_TEXT_1);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedForGoodOpensAppSettings() {
        PermissionHandlerActivity activity = launch();
        deny(activity, false);
        // Without a rationale the message gains MESSAGE_3 and the button becomes BUTTON_TEXT_2;
        // its tap opens this app's details page in Settings as a new task and finishes the
        // launcher.
        AlertDialog dialog = assertDialog(RuntimePermissionUtil.TITLE_2,
                RuntimePermissionUtil.MESSAGE_2 + RuntimePermissionUtil.MESSAGE_3, RuntimePermissionUtil.BUTTON_TEXT_2);

        tap(dialog);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:jp.co.bralatix.neko"), settings.getData());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manifestPermissionsAndGrantResults() {
        // The comparison is ordered, so the package's C2D_MESSAGE permission must come before the
        // storage one.
        assertEquals(Arrays.asList("jp.co.bralatix.neko.permission.C2D_MESSAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(RuntimePermissionUtil.getManifestPermissions(RuntimeEnvironment.getApplication())));
        // An empty result list throws, and a single denial among the results makes the check
        // false.
        assertThrows(IllegalArgumentException.class, () -> RuntimePermissionUtil.checkGrantResults());
        assertFalse(RuntimePermissionUtil.checkGrantResults(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED));
    }
}
