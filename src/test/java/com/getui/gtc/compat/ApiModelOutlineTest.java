/*
 * Checks the static helpers of f$$ExternalSyntheticApiModelOutline0 and
 * f$$ExternalSyntheticApiModelOutline1, one test per class, against real framework objects. Each
 * overload of m is given a minimal real input built here: an EXIF-tagged JPEG, an activity, a
 * GBK-named zip, a comparator, a notification builder or a text field. The assertions then check
 * the framework state that follows.
 */
package com.getui.gtc.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.ExifInterface;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.blankj.utilcode.util.UtilsTransActivity;
import com.example.notification.R;

import io.dcloud.common.core.ui.keyboard.DCEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApiModelOutlineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void outline0() throws Exception {
        File photo = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 4×4 JPEG is needed because ExifInterface can only save tags into an existing
            // image file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface writer = new ExifInterface(photo.getPath());
        writer.setAttribute(ExifInterface.TAG_MAKE, "shunyu");
        // Writes the Make tag into the file, and the stream opened below is expected to see it.
        writer.saveAttributes();
        try (InputStream in = new FileInputStream(photo)) {
            assertEquals("shunyu", f$$ExternalSyntheticApiModelOutline0.m(in).getAttribute(ExifInterface.TAG_MAKE));
        }

        UtilsTransActivity activity = Robolectric.buildActivity(UtilsTransActivity.class).get();
        f$$ExternalSyntheticApiModelOutline0.m(activity, new String[]{Manifest.permission.CAMERA}, 7);
        // The shadow records the prompt, so request code 7 and the permission list can be read
        // back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertFalse(f$$ExternalSyntheticApiModelOutline0.m(activity, Manifest.permission.CAMERA));
        // The flag is set on the application's package manager, which the activity also answers
        // from, so the result flips from false to true.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertTrue(f$$ExternalSyntheticApiModelOutline0.m(activity, Manifest.permission.CAMERA));
    }

    @Test
    public void outline1() throws Exception {
        File archive = folder.newFile("gbk.zip");
        Charset gbk = Charset.forName("GBK");
        // Entry names are written in GBK, so reading them back needs the same charset or the name
        // comes out garbled.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive), gbk)) {
            zip.putNextEntry(new ZipEntry("封面.jpg"));
            zip.closeEntry();
        }
        try (ZipFile zip = f$$ExternalSyntheticApiModelOutline1.m(archive, gbk)) {
            assertEquals("封面.jpg", zip.entries().nextElement().getName());
        }

        // Reverse order hands out the largest element first, so putting in 1, 3 and 2 gives 3 out.
        PriorityQueue<Integer> queue = f$$ExternalSyntheticApiModelOutline1.m(Comparator.reverseOrder());
        queue.add(1);
        queue.add(3);
        queue.add(2);
        assertEquals(Integer.valueOf(3), queue.poll());

        // The icon comes from a resource, so the built notification's small icon can be compared
        // by resource id.
        Notification.Builder builder = f$$ExternalSyntheticApiModelOutline1.m(new Notification.Builder(context), Icon.createWithResource(context, R.drawable.ic_logo));
        assertEquals(R.drawable.ic_logo, builder.build().getSmallIcon().getResId());

        DCEditText editText = new DCEditText(context);
        ActionMode.Callback callback = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        };
        f$$ExternalSyntheticApiModelOutline1.m(editText, callback);
        // assertSame requires this exact callback object, not an equal one.
        assertSame(callback, editText.getCustomInsertionActionModeCallback());
    }
}
