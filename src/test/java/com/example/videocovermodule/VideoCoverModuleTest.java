/*
 * Calls getVideoCover with frames planted in Robolectric's shadow metadata retriever and checks
 * three things: a cover returned as a base64 data URL or saved as a file, the error answers, and
 * the thread the cover is made on. Native graphics mode makes Bitmap compression write real JPEG
 * bytes, which the tests check through their first three bytes.
 */
package com.example.videocovermodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoCoverModuleTest {
    private static final byte[] JPEG_START = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private final List<JSONObject> results = new ArrayList<>();
    /**
     * Casts every answer to JSONObject, so any other kind of value would throw inside invoke.
     */
    private final UniJSCallback collect = data -> results.add((JSONObject) data);
    private final VideoCoverModule module = new VideoCoverModule();

    {
        module.mUniSDKInstance = new UniModule.UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void coverAsBase64OrSavedFile() throws Exception {
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The frame is planted at 2_000_000 microseconds so that atTime 2000, in milliseconds,
        // reaches it: 2000 × 1000 = 2_000_000.
        ShadowMediaMetadataRetriever.addFrame("/sdcard/clip.mp4", 2_000_000, frame);

        module.getVideoCover(options("/sdcard/clip.mp4", 2000, true), collect);
        // The answer is read right after the call, so with this test's SDK it arrives before
        // getVideoCover returns.
        String base64 = results.remove(0).getString("base64");
        assertTrue(base64.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(base64.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        assertArrayEquals(JPEG_START, Arrays.copyOf(jpeg, 3));

        module.getVideoCover(options("/sdcard/clip.mp4", 2000, false), collect);
        File saved = new File(results.remove(0).getString("path"));
        // The saved file is expected in a Pictures/sampleCache folder under a cover_ name, and its
        // path is the failure message.
        assertTrue(saved.getPath(), saved.getParent().endsWith("Pictures/sampleCache") && saved.getName().startsWith("cover_"));
        assertArrayEquals(JPEG_START, Arrays.copyOf(Files.readAllBytes(saved.toPath()), 3));
    }

    @Test
    public void errors() {
        // No frame was planted for empty.mp4, so the module answers with its fixed error text.
        module.getVideoCover(options("/sdcard/empty.mp4", 0, true), collect);
        assertEquals("Failed to get video cover", results.remove(0).getString("error"));

        module.getVideoCover(options(null, 0, true), collect);
        // A null path only has to produce some error, and its text is left open.
        assertTrue(results.remove(0).containsKey("error"));
    }

    @Test
    public void coverIsMadeOffTheUiThread() throws Exception {
        UniJSMethod declared = VideoCoverModule.class.getMethod("getVideoCover", JSONObject.class, UniJSCallback.class)
                .getAnnotation(UniJSMethod.class);
        // The annotation tells the host to run the method off the UI thread.
        assertFalse(declared.uiThread());

        // Android 10 and below: the cover is made once the page forwards the granted storage
        // permission, which arrives on the main thread.
        BlockingQueue<Thread> callbackThreads = new LinkedBlockingQueue<>();
        module.getVideoCover(options("/sdcard/empty.mp4", 0, true), data -> callbackThreads.add(Thread.currentThread()));
        // Drops any answer from the direct call, so only the cover made after the forwarded
        // permission counts.
        callbackThreads.clear();
        module.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        // Waits up to ten seconds, so a cover that is never made fails the assertion instead of
        // hanging the test.
        Thread madeOn = callbackThreads.poll(10, TimeUnit.SECONDS);
        assertNotNull(madeOn);
        // The answer did not come on the test's own thread, so the cover was made elsewhere.
        assertNotSame(Thread.currentThread(), madeOn);
    }

    private static JSONObject options(String path, long atTime, boolean returnBase64) {
        JSONObject options = new JSONObject();
        options.put("path", path);
        options.put("atTime", atTime);
        options.put("returnBase64", returnBase64);
        return options;
    }
}
