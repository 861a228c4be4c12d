/*
 * One-line static wrappers, each forwarding to a single platform or library call. They build an
 * `ExifInterface` from a file descriptor or a stream, set the preferred color space on
 * `BitmapFactory.Options`, and request permissions or query the rationale through a
 * `UtilsTransActivity`; the no-argument `m` does nothing.
 */
package com.getui.gtc.compat;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;

import com.blankj.utilcode.util.UtilsTransActivity;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public final class f$$ExternalSyntheticApiModelOutline0 {
    public static ExifInterface m(FileDescriptor fileDescriptor) throws IOException {
        return new ExifInterface(fileDescriptor);
    }

    public static ExifInterface m(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    public static void m() {
    }

    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        // The color space takes effect only for decodes later run with these same options.
        options.inPreferredColorSpace = colorSpace;
    }

    public static void m(UtilsTransActivity utilsTransActivity, String[] permissions, int requestCode) {
        utilsTransActivity.requestPermissions(permissions, requestCode);
    }

    public static boolean m(UtilsTransActivity utilsTransActivity, String permission) {
        // The Android call returns true when the user has denied the permission before without
        // choosing not to be asked again.
        return utilsTransActivity.shouldShowRequestPermissionRationale(permission);
    }
}
