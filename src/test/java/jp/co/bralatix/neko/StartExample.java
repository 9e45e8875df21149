package jp.co.bralatix.neko;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import co.jp.telvirex.permissionhandler.PermissionHandlerActivity;
import com.unity3d.player.UnityPlayerActivity;
import jp.co.telvirex.billing.AndroidNativeBilling;
import jp.co.telvirex.billing.AndroidNativeBillingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part (Android, the user, and the calls that Unity's C# makes) and
 * prints the app's log lines and each message that reaches Unity. Run it with
 * {@code mvn -B -q test -Dtest=StartExample}; plain {@code mvn test} leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Walks the whole start once and asserts nothing; the printed output is the point.
     */
    @Test
    public void start() {
        // Sends every log line, including each message the UnityPlayer stub logs, to standard
        // output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // Android launches the launcher; the storage permission is not yet granted.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, PermissionHandlerActivity.class);
        ActivityController<PermissionHandlerActivity> launcher = Robolectric.buildActivity(PermissionHandlerActivity.class, launch).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText() + " / " + button.getText());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The user allows it: the system grants it and hands the result to the launcher.
        ShadowActivity shadowLauncher = shadowOf(launcher.get());
        ShadowActivity.PermissionsRequest request = shadowLauncher.getLastRequestedPermission();
        // Granted in the shadow first, because delivering the result alone does not change what a
        // later permission check sees.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launcher.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The launcher only records the intent; building Unity's activity from it is up to the
        // host.
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class, shadowLauncher.getNextStartedActivity()).setup().get();
        System.out.println("launcher finished: " + launcher.get().isFinishing());

        // What the game's C# does.
        AndroidNativeBillingUtil billing = new AndroidNativeBillingUtil();
        billing.setDebug(true);
        billing.passUnityActivity(unity);
        billing.init("PUBLIC_KEY", "BillingObject");
        String items = "[\"jp.co.bralatix.neko.item01\",\"jp.co.bralatix.neko.item02\"]";
        System.out.println("getItemInformation: " + billing.getItemInformation(items));
        billing.getItemInformationAsync(items);
        // Lets what the async call posted to the main looper run, so its answer reaches Unity.
        shadowOf(Looper.getMainLooper()).idle();
        billing.itemPurchase("jp.co.bralatix.neko.item01", "user-0001");
        // itemPurchase only starts the purchase activity; setting it up is what opens the store
        // screen.
        ActivityController<AndroidNativeBilling> purchase = Robolectric.buildActivity(AndroidNativeBilling.class,
                shadowOf(unity).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult screen = shadowOf(purchase.get()).getNextStartedActivityForResult();
        // The user backs out of the purchase screen.
        shadowOf(purchase.get()).receiveResult(screen.intent, android.app.Activity.RESULT_CANCELED, null);
        // The cancelled purchase left nothing owned, so this consume has nothing to use up.
        billing.consumeAsync("jp.co.bralatix.neko.item01");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
