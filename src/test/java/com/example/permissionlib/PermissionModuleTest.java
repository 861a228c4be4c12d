/*
 * Drives the permission module against a Robolectric activity through checkPermission,
 * setCustomMessage, requestPermission, toAppSettings and the custom-dialog request. Every answer
 * lands in results, and each assertion drains it with remove(0), so the next check sees the next
 * answer. The module's dialogs are found as the latest AlertDialog and pressed with click or
 * cancel. System prompts are recorded by the shadow activity and answered by forwarding
 * onRequestPermissionsResult, as a host would. Settings launches are read from the shadow's
 * started-intent queue.
 */
package com.example.permissionlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionModuleTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> results = new ArrayList<>();
    private final PermissionModule module = new PermissionModule();

    {
        module.mUniSDKInstance = new UniModule.UniSDKInstance(page);
    }

    @Test
    public void checkPermission() {
        // Granting in the shadow application makes the module see RECORD_AUDIO as held, so it
        // answers at once with no dialog.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        module.checkPermission(Manifest.permission.RECORD_AUDIO, results::add);
        assertEquals(result("success", true, "Permission already granted"), results.remove(0));

        module.checkPermission(CAMERA, results::add);
        // CAMERA is not held, so the module shows an explanation dialog, and nothing reaches
        // results until a button is pressed.
        assertEquals("当前功能需要相机权限，请前往设置开启", dialogMessage());
        assertEquals("知道了", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // In this dialog the positive button only acknowledges and the negative one opens
        // settings. The permanent-denial dialog below uses the positive button for settings
        // instead.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(result("success", false, "User acknowledged the permission requirement"), results.remove(0));

        module.checkPermission(CAMERA, results::add);
        assertEquals("去设置", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertDetailsSettingsStarted();
        assertEquals(result("success", true, "Settings opened successfully"), results.remove(0));
    }

    @Test
    public void customMessageShowsInTheNextDialog() {
        JSONObject texts = new JSONObject();
        texts.put(CAMERA, "拍照需要相机");
        module.setCustomMessage(texts, results::add);
        assertEquals(true, results.remove(0));
        module.checkPermission(CAMERA, results::add);
        assertEquals("拍照需要相机", dialogMessage());

        module.setCustomMessage(null, results::add);
        assertEquals(false, results.remove(0));
    }

    @Test
    public void requestPermission() {
        module.requestPermission(CAMERA, results::add);
        // answer records the grant in the shadow application before forwarding it, which is why
        // the next call finds the permission already held.
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(result("granted", true, "Permission granted"), results.remove(0));
        module.requestPermission(CAMERA, results::add);
        assertEquals(result("granted", true, "Permission already granted"), results.remove(0));
    }

    @Test
    public void requestPermissionDenied() {
        // With a rationale due, the module explains in its own dialog before any system prompt.
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        module.requestPermission(CAMERA, results::add);
        assertEquals("此功能需要您的授权才能使用", dialogMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(result("granted", false, "User canceled"), results.remove(0));
        // Refusing that dialog ends the flow before the system is asked, so no request is
        // recorded.
        assertNull(shadowOf(page).getLastRequestedPermission());
        module.requestPermission(CAMERA, results::add);
        cancel();
        assertEquals(result("granted", false, "User canceled"), results.remove(0));

        // Denied with no rationale to show: permanently denied, so the settings dialog.
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        module.requestPermission(CAMERA, results::add);
        // With no rationale due, the system prompt comes straight away, and a denial then counts
        // as permanent.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("您已永久拒绝此权限，请到设置中手动开启", dialogMessage());
        // The positive button opens settings here, and granted stays false because nothing was
        // granted.
        click(DialogInterface.BUTTON_POSITIVE);
        assertDetailsSettingsStarted();
        assertEquals(result("granted", false, "Settings opened"), results.remove(0));
        module.requestPermission(CAMERA, results::add);
        answer(PackageManager.PERMISSION_DENIED);
        cancel();
        assertEquals(result("granted", false, "User refused to open settings"), results.remove(0));

        // The system interrupted the request: empty answers.
        module.requestPermission(CAMERA, results::add);
        // Replays the last request's code with empty arrays, as when the system interrupts the
        // prompt, and the module reports this as a denial.
        module.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals(result("granted", false, "Permission denied"), results.remove(0));
    }

    @Test
    public void toAppSettings() {
        module.toAppSettings(results::add);
        assertDetailsSettingsStarted();
        assertEquals(result("success", true, "Settings opened successfully"), results.remove(0));
        // A null callback still opens settings, and this call only has to not throw.
        module.toAppSettings(null);
        assertDetailsSettingsStarted();
    }

    @Test
    public void requestPermissionWithCustomDialog() {
        module.requestPermissionWithCustomDialog(CAMERA, results::add);
        assertEquals("请求相机权限", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(result("success", false, "User denied permission request"), results.remove(0));
        // Refusing the module's own dialog answers under the success key and never prompts the
        // system.
        assertNull(shadowOf(page).getLastRequestedPermission());

        module.requestPermissionWithCustomDialog(CAMERA, results::add);
        click(DialogInterface.BUTTON_POSITIVE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(result("granted", true, "Permission granted"), results.remove(0));
    }

    /** The system asked the user; the host forwards the answer to the module. */
    private void answer(int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Passes a one-element grant array, so the request must hold a single permission, as
        // CAMERA does.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
    }

    private void assertDetailsSettingsStarted() {
        // Consumes the next started intent in order, so each settings launch needs its own call.
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.fromParts("package", "com.ralrelix.shunyu", null), started.getData());
    }

    /**
     * Builds the expected answer, and fastjson's JSONObject compares as a map, so key order does
     * not matter.
     */
    private static JSONObject result(String key, boolean value, String message) {
        JSONObject result = new JSONObject();
        result.put(key, value);
        result.put("message", message);
        return result;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Back or a tap outside the dialog. */
    private static void cancel() {
        dialog().cancel();
        // Idling runs the cancel message the dialog posts, so the module's cancel listener has
        // fired before the assertion.
        ShadowLooper.idleMainLooper();
    }

    private static void click(int button) {
        // AlertDialog buttons dispatch their listeners through a posted message, hence the idle.
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
