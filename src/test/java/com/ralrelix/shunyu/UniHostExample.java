/*
 * Runs the three modules in one page the way a uni-app host would and prints each callback to
 * standard output, with no assertions. A posted notice is tapped, a camera check is answered
 * through its dialog, and a video cover is asked for as base64. Modules share the one activity
 * through load, and any system prompt a module raises is granted and forwarded back to that
 * module.
 */
package com.ralrelix.shunyu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.example.notification.NoticeModule;
import com.example.permissionlib.PermissionModule;
import com.example.videocovermodule.VideoCoverModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Plays the uni-app host for the three modules: one page, one call of each module, a callback that
 * prints what it gets, one tap where a result waits for the user, and permission answers forwarded
 * to the module that asked. Run: mvn -q test -Dtest=UniHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UniHostExample {
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private final UniJSCallback print = data -> System.out.println("callback: " + data);

    @Test
    public void run() throws Exception {
        NoticeModule notice = load(new NoticeModule());
        notice.showNotice(1, "新消息", "你好", print);
        // Fires the content intent of the one active notice, and the idle below lets the tap reach
        // print.
        page.getSystemService(NotificationManager.class).getActiveNotifications()[0]
                .getNotification().contentIntent.send();
        ShadowLooper.idleMainLooper();

        PermissionModule permission = load(new PermissionModule());
        permission.checkPermission(Manifest.permission.CAMERA, print);
        // Forwards only if a system prompt was recorded, and the dialog is answered afterwards
        // either way.
        forwardPermissionAnswer(permission);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        VideoCoverModule video = load(new VideoCoverModule());
        // The frame is planted at 1_500_000 microseconds to match atTime 1500 in milliseconds.
        ShadowMediaMetadataRetriever.addFrame("/sdcard/movie.mp4", 1_500_000, frame());
        JSONObject options = new JSONObject();
        options.put("path", "/sdcard/movie.mp4");
        options.put("atTime", 1500);
        options.put("returnBase64", true);
        video.getVideoCover(options, print);
        forwardPermissionAnswer(video);
    }

    /** The host hands each module it creates the page's instance. */
    private <M extends UniModule> M load(M module) {
        // Each module gets its own instance around the same page, so all three share one Context.
        module.mUniSDKInstance = new UniModule.UniSDKInstance(page);
        return module;
    }

    /** The user grants what the page asked for, and the host passes the answer on. */
    private void forwardPermissionAnswer(UniModule module) {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // With no prompt recorded, there is nothing to forward.
        if (request == null) {
            return;
        }
        // The grant is recorded in the shadow application first, so later checks by the module
        // agree with the answer.
        shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
        // The array is all zeros, and PERMISSION_GRANTED is 0, so every requested permission is
        // reported granted, and one permission gives {0}.
        int[] granted = new int[request.requestedPermissions.length];
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    private static Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }
}
