/*
 * Exposes runtime-permission checks, permission requests and a settings shortcut to JavaScript,
 * with dialogs shown on the Activity behind the module. Results come in two shapes. Direct calls
 * answer their own callback with success and message through sendCallbackResult. The request flow
 * keeps one pending callback in mPermissionCallback and answers it through sendResult with granted
 * and message. requestPermission, or requestPermissionWithCustomDialog once the user agrees,
 * stores that callback and asks the system. onRequestPermissionsResult then reports a grant or
 * sends a denial through handlePermissionDenied, which may show a settings dialog. Texts
 * registered by setCustomMessage replace the default dialog messages.
 */
package com.example.permissionlib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限管理模块
 * 提供统一的权限申请、检查和设置功能
 */
public class PermissionModule extends UniModule {
    /**
     * Ties onRequestPermissionsResult back to requests made here; results carrying any other
     * request code are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final String TAG = "PermissionModule";

    /**
     * The pending callback of the system request flow. sendResult clears it after one invoke, so
     * each stored callback gets at most one answer. A later requestPermission call replaces one
     * that is still unanswered.
     */
    private UniJSCallback mPermissionCallback;
    /**
     * Dialog texts keyed by permission string, or by the permission string plus _permanent for the
     * permanently-denied dialog. setCustomMessage fills it, and entries stay for as long as this
     * module instance exists.
     */
    private final Map<String, String> mCustomMessages = new HashMap<>();

    /**
     * 获取上下文 Activity 实例
     * @return Activity实例，获取失败返回null
     */
    private Activity getActivity() {
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }
        
        // Walks the wrapper chain through getBaseContext until an Activity turns up. The loop ends
        // at the first context that is not a ContextWrapper, and the method then returns null.
        while (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        
        Log.e(TAG, "无法获取 Activity 实例");
        return null;
    }

    /**
     * 检查权限，未授予时显示提示弹框
     * @param permission 要检查的权限
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void checkPermission(String permission, UniJSCallback callback) {
        Activity activity = getActivity();
        if (activity == null) {
            sendCallbackResult(callback, false, "Activity not available");
            return;
        }

        // 如果已有权限直接返回
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            // When the permission is missing, this method never starts a system request. The hint
            // dialog only explains the need and offers the settings page.
            sendCallbackResult(callback, true, "Permission already granted");
        } else {
            // 显示友好提示弹框
            showPermissionHintDialog(permission, callback);
        }
    }

    /**
     * 显示权限友好提示弹框（没有直接申请权限）
     * @param permission 权限标识
     * @param callback 回调函数
     */
    private void showPermissionHintDialog(String permission, UniJSCallback callback) {
        Activity activity = getActivity();
        if (activity == null) {
            sendCallbackResult(callback, false, "Activity not available");
            return;
        }

        // A custom message registered for this permission wins. Otherwise the default text names
        // the permission through getPermissionName.
        String message = mCustomMessages.containsKey(permission) 
                ? mCustomMessages.get(permission)
                : "当前功能需要" + getPermissionName(permission) + "权限，请前往设置开启";

        // Not cancelable, so the callback is answered only through one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle("权限提示")
                .setMessage(message)
                .setPositiveButton("知道了", (dialog, which) -> {
                    // Acknowledging reports success false, since the permission is still not
                    // granted.
                    sendCallbackResult(callback, false, "User acknowledged the permission requirement");
                })
                .setNegativeButton("去设置", (dialog, which) -> {
                    // Reuses the public settings method, so this same callback receives success
                    // true once the settings page starts, or false if starting it throws.
                    toAppSettings(callback);
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * 获取权限名称（用于友好提示）
     * @param permission 权限标识
     * @return 权限名称
     */
    private String getPermissionName(String permission) {
        // Three permissions get readable names. Any other string loses its android.permission.
        // prefix, so android.permission.READ_CONTACTS shows as READ_CONTACTS, and strings without
        // the prefix pass through unchanged.
        switch (permission) {
            case Manifest.permission.CAMERA:
                return "相机";
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return "位置";
            case Manifest.permission.RECORD_AUDIO:
                return "麦克风";
            default:
                return permission.replace("android.permission.", "");
        }
    }

    /**
     * 设置自定义权限说明
     * @param data 自定义权限说明
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void setCustomMessage(JSONObject data, UniJSCallback callback) {
        try {
            // 在JSONObject上直接迭代指定的权限键
            for (String permission : data.keySet()) {
                // Each key overwrites any earlier message for that key. If an exception is thrown
                // partway through, the entries already stored are kept and the callback gets
                // false.
                String message = data.getString(permission);
                mCustomMessages.put(permission, message);
            }
            // The callback receives a plain boolean here, not the JSON result object used by the
            // other methods.
            callback.invoke(true);
        } catch (Exception e) {
            callback.invoke(false);
        }
    }

    /**
     * 权限申请主方法
     * @param permission 权限常量
     * @param callback JS 回调
     */
    @UniJSMethod(uiThread = true)
    public void requestPermission(String permission, UniJSCallback callback) {
        // Stored before the Activity check so that even the early failures reach the caller
        // through sendResult.
        mPermissionCallback = callback;
        Activity activity = getActivity();
        if (activity == null) {
            sendResult(false, "Activity not available");
            return;
        }

        // 已有权限直接返回
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            sendResult(true, "Permission already granted");
            return;
        }

        // 需要解释时显示弹窗
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The rationale dialog appears when the system reports an earlier denial that still
            // allows prompting; otherwise the system prompt is shown at once.
            showRationaleDialog(permission);
        } else {
            // 直接申请
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * 显示权限申请解释弹窗
     * @param permission 权限标识
     */
    @UniJSMethod(uiThread = true)
    private void showRationaleDialog(String permission) {
        Activity activity = getActivity();
        if (activity == null) {
            sendResult(false, "Activity not available");
            return;
        }

        String message = mCustomMessages.containsKey(permission)
                ? mCustomMessages.get(permission)
                : "此功能需要您的授权才能使用";

        // Confirming starts the system request, whose answer arrives in
        // onRequestPermissionsResult. Cancelling, by button or by back press, answers the pending
        // callback with granted false.
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> ActivityCompat.requestPermissions(
                        activity,
                        new String[]{permission},
                        PERMISSION_REQUEST_CODE))
                .setNegativeButton("取消", (dialog, which) -> sendResult(false, "User canceled"))
                .setOnCancelListener(dialog -> sendResult(false, "User canceled"))
                .create()
                .show();
    }

    /**
     * Acts only when the request code matches this module's request and a callback is pending.
     * Results from other requests pass through untouched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested per call, so index 0 is the only entry checked. Empty
        // arrays, from an interrupted request, count as denied.
        if (requestCode == PERMISSION_REQUEST_CODE && mPermissionCallback != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendResult(true, "Permission granted");
            } else if (grantResults.length == 0) {
                sendResult(false, "Permission denied");
            } else {
                // A non-empty denial is passed on to decide between a plain denial and the
                // permanently-denied dialog.
                handlePermissionDenied(permissions[0]);
            }
        }
    }

    /**
     * 处理权限被拒绝逻辑
     * 通过shouldShowRequestPermissionRationale判断是否永久拒绝
     */
    private void handlePermissionDenied(String permission) {
        Activity activity = getActivity();
        if (activity == null) {
            sendResult(false, "Activity not available");
            return;
        }

        // 判断是否永久拒绝（第一次拒绝后点击不再提示）
        boolean permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        // A plain denial is answered at once. The permanent case leaves the answer to the dialog's
        // buttons.
        if (permanentlyDenied) {
            showPermanentDeniedDialog(permission);
        } else {
            sendResult(false, "Permission denied");
        }
    }

    /**
     * 显示永久拒绝提示弹窗
     */
    private void showPermanentDeniedDialog(String permission) {
        Activity activity = getActivity();
        if (activity == null) {
            sendResult(false, "Activity not available");
            return;
        }

        // 使用特定键来获取永久拒绝通知说明
        String key = permission + "_permanent";
        // For example, registering the key android.permission.CAMERA_permanent through
        // setCustomMessage changes this dialog's text only for the camera permission.
        String message = mCustomMessages.containsKey(key)
                ? mCustomMessages.get(key)
                : "您已永久拒绝此权限，请到设置中手动开启";

        // Cancel and back press both answer with a refusal. Choosing settings answers through
        // openAppSettings instead.
        new AlertDialog.Builder(activity)
                .setTitle("权限设置")
                .setMessage(message)
                .setPositiveButton("去设置", (dialog, which) -> openAppSettings())
                .setNegativeButton("取消", (dialog, which) -> sendResult(false, "User refused to open settings"))
                .setOnCancelListener(dialog -> sendResult(false, "User refused to open settings"))
                .create()
                .show();
    }

    /**
     * 打开应用详情页（跳转系统设置）
     */
    private void openAppSettings() {
        Activity activity = getActivity();
        if (activity == null) {
            sendResult(false, "Activity not available");
            return;
        }

        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "打开设置失败: " + e.getMessage());
        }
        // Runs whether or not the settings page started. It reports granted false because the
        // user's choice on that page is not known at this point.
        sendResult(false, "Settings opened");
    }


    /**
     * 跳转应用权限设置页
     */
    @UniJSMethod(uiThread = true)
    public void toAppSettings(UniJSCallback callback) {
        Activity activity = getActivity();
        if (activity == null) {
            // Each answer is guarded, so a null callback simply skips reporting.
            if (callback != null) {
                sendCallbackResult(callback, false, "Activity not available");
            }
            return;
        }

        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
            if (callback != null) {
                // success true means only that the settings page was started, not that the
                // permission was granted.
                sendCallbackResult(callback, true, "Settings opened successfully");
            }
        } catch (Exception e) {
            Log.e(TAG, "打开设置失败: " + e.getMessage());
            if (callback != null) {
                sendCallbackResult(callback, false, "Failed to open settings: " + e.getMessage());
            }
        }
    }

    /**
     * 发送回调结果
     * @param callback 回调函数
     * @param success 是否成功
     * @param message 提示消息
     */
    private void sendCallbackResult(UniJSCallback callback, boolean success, String message) {
        // Invokes the given callback directly, so every caller must pass a non-null one.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", success);
        jsonObject.put("message", message);
        callback.invoke(jsonObject);
    }

    /**
     * 发送权限申请结果
     * @param isGranted 是否授予权限
     * @param message 提示消息
     */
    private void sendResult(boolean isGranted, String message) {
        if (mPermissionCallback != null) {
            JSONObject result = new JSONObject();
            result.put("granted", isGranted);
            result.put("message", message);
            
            mPermissionCallback.invoke(result);
            // Cleared right after invoking, so the same pending request is never answered twice.
            mPermissionCallback = null;
        }
    }

    /**
     * 请求权限（带自定义提示弹框）
     * @param permission 权限名称
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void requestPermissionWithCustomDialog(String permission, UniJSCallback callback) {
        Activity activity = getActivity();
        if (activity == null) {
            sendCallbackResult(callback, false, "Activity not available");
            return;
        }

        // 已有权限直接返回
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            sendCallbackResult(callback, true, "Permission already granted");
            return;
        }

        // 显示自定义提示弹框，根据用户选择决定是否申请权限
        showCustomPermissionRationale(permission, new PermissionDialogCallback() {
            @Override
            public void onUserAgree() {
                // 用户同意后，调用ActivityCompat.requestPermissions()进行权限申请
                mPermissionCallback = callback;
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        PERMISSION_REQUEST_CODE);
            }

            @Override
            public void onUserDeny() {
                // 用户拒绝，发送失败回调
                sendCallbackResult(callback, false, "User denied permission request");
            }
        });
    }

    /**
     * 显示自定义权限提示弹框
     * @param permission 权限名称
     * @param callback 回调接口
     */
    private void showCustomPermissionRationale(String permission, PermissionDialogCallback callback) {
        Activity activity = getActivity();
        if (activity == null) {
            // Returns without calling either branch when no Activity exists. The only caller has
            // already checked this before getting here.
            return;
        }

        String permissionName = getPermissionName(permission);
        String message = mCustomMessages.containsKey(permission) 
                ? mCustomMessages.get(permission)
                : String.format("我们需要%s权限来提供完整功能。请允许此权限请求。", permissionName);

        // The title always uses the readable permission name, while a custom message replaces only
        // the body text.
        new AlertDialog.Builder(activity)
                .setTitle("请求" + permissionName + "权限")
                .setMessage(message)
                .setPositiveButton("允许", (dialog, which) -> {
                    // 用户同意，执行回调
                    callback.onUserAgree();
                })
                .setNegativeButton("拒绝", (dialog, which) -> {
                    // 用户拒绝，执行回调
                    callback.onUserDeny();
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * 权限对话框回调接口
     */
    interface PermissionDialogCallback {
        /**
         * Runs from the dialog's positive button, and onUserDeny runs from the negative one.
         * Because the dialog cannot be cancelled, at most one of them fires for each dialog shown.
         */
        void onUserAgree();  // 用户同意权限
        void onUserDeny();   // 用户拒绝权限
    }
}
