/*
 * Extracts one frame from a local or `http` video and hands it back to the JS caller, either as a
 * base64 JPEG data URI or as a JPEG file under the public Pictures directory. `getVideoCover`
 * stores the options, callback and output mode in fields, then checks or requests storage
 * permission. If permission is already granted, `processVideoCover` runs at once. If not, it runs
 * later from `onRequestPermissionsResult`, which reads those same fields. `processVideoCover`
 * reads `path` and `atTime`, decodes the frame, encodes it and invokes the stored callback with a
 * JSON object holding `base64`, `path` or `error`.
 */
package com.example.videocovermodule;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class VideoCoverModule extends UniModule {

    /**
     * Ties the permission request to `onRequestPermissionsResult`, which ignores results carrying
     * any other code.
     */
    private static final int STORAGE_PERMISSION_CODE = 1001;
    /**
     * Each `getVideoCover` call overwrites these three fields, and `processVideoCover` reads them
     * rather than parameters, so the deferred permission path can resume the call.
     */
    private JSONObject pendingOptions;
    private UniJSCallback pendingCallback;
    private boolean pendingReturnBase64;

    // Off the UI thread: fetching and decoding a video can take long.
    @UniJSMethod(uiThread = false)
    public void getVideoCover(JSONObject options, UniJSCallback callback) {
        pendingOptions = options;
        pendingCallback = callback;
        // A missing `returnBase64` key reads as false, so the file-path output is the default.
        pendingReturnBase64 = options.getBooleanValue("returnBase64");
        
        if (checkStoragePermission()) {
            processVideoCover();
        } else {
            requestStoragePermission();
        }
    }

    private boolean checkStoragePermission() {
        // Below API 23 permissions are granted at install time, so there is no runtime check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // 6.0以下系统默认已授权
        }
        return ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        // Q is API 29, so only up to that level is a runtime request made; above it, processing
        // starts straight away without asking.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) { // Android 11以下
            // The context must be an `Activity` for this cast, and the user's answer arrives later
            // in `onRequestPermissionsResult`, not as a return value.
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(),
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    STORAGE_PERMISSION_CODE);
        } else {
            processVideoCover(); // Android 11及以上直接处理
        }
    }

    // 权限回调处理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // Only the first result is checked, which belongs to `READ_EXTERNAL_STORAGE` because
            // it is listed first in the request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission answers arrive on the UI thread.
                new Thread(this::processVideoCover).start();
            } else {
                JSONObject result = new JSONObject();
                result.put("error", "Storage permission denied");
                pendingCallback.invoke(result);
            }
        }
    }

    private void processVideoCover() {
        try {
            String videoUrl = pendingOptions.getString("path");
            // `atTime` is taken in milliseconds and `getFrameAtTime` wants microseconds, so 2500
            // becomes 2500000; a missing key gives 0, the start of the video.
            long timeUs = pendingOptions.getLongValue("atTime") * 1000;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Strings starting with `http`, `https` included, use the header-map overload meant
            // for network sources; the empty map adds no request headers, and anything else is
            // treated as a local path.
            if (videoUrl.startsWith("http")) {
                retriever.setDataSource(videoUrl, new HashMap<>());
            } else {
                retriever.setDataSource(videoUrl);
            }

            // Returns null when no frame can be retrieved, which becomes the error result below.
            Bitmap bitmap = retriever.getFrameAtTime(timeUs);
            
            if (bitmap != null) {
                JSONObject result = new JSONObject();
                if (pendingReturnBase64) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                    // `Base64.DEFAULT` inserts line breaks into the encoded text.
                    String base64 = "data:image/jpeg;base64," + Base64.encodeToString(
                            stream.toByteArray(), Base64.DEFAULT);
                    result.put("base64", base64);
                } else {
                    // 保存到图片目录并返回文件路径
                    String filePath = saveBitmapToPicturesCache(bitmap);
                    // Null from `saveBitmapToPicturesCache` stands for any failure there.
                    if (filePath != null) {
                        result.put("path", filePath);
                    } else {
                        result.put("error", "Failed to save video cover");
                    }
                }
                pendingCallback.invoke(result);
            } else {
                JSONObject result = new JSONObject();
                result.put("error", "Failed to get video cover");
                pendingCallback.invoke(result);
            }
            retriever.release();
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("error", e.getMessage());
            pendingCallback.invoke(result);
        }
    }

    /**
     * 保存Bitmap到外部存储Pictures下的缓存目录
     */
    private String saveBitmapToPicturesCache(Bitmap bitmap) {
        try {
            // 获取外部存储目录下的Pictures文件夹
            File picturesDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            // 创建缓存目录
            File cacheDir = new File(picturesDir, "sampleCache");

            // 如果目录不存在则创建
            if (!cacheDir.exists()) {
                // The result of `mkdirs` is not checked; if the directory is still absent, opening
                // the stream throws and the method returns null.
                cacheDir.mkdirs();
            }

            // 创建文件名（使用时间戳避免重复）
            String fileName = "cover_" + System.currentTimeMillis() + ".jpg";
            File file = new File(cacheDir, fileName);

            // 保存图片
            FileOutputStream fos = new FileOutputStream(file);
            // Uses the same JPEG quality of 85 as the base64 branch.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.close();

            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Callers get null instead of an exception on any failure, and report it as an error.
            return null;
        }
    }
}
