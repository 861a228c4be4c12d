/*
 * One-line static wrappers around single platform or JDK calls. They cover a notification small
 * icon, a keystore key-spec builder, a `DelegateLastClassLoader`, a comparator-ordered
 * `PriorityQueue` and `ZipFile` opened with a charset. They also set the display-cutout layout
 * mode and an insertion action-mode callback on a `DCEditText`. The four no-argument methods have
 * empty bodies.
 */
package com.getui.gtc.compat;

import android.app.Notification;
import android.graphics.drawable.Icon;
import android.security.keystore.KeyGenParameterSpec;
import android.view.ActionMode;
import android.view.WindowManager;

import dalvik.system.DelegateLastClassLoader;

import io.dcloud.common.core.ui.keyboard.DCEditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.zip.ZipFile;

public final class f$$ExternalSyntheticApiModelOutline1 {
    public static Notification.Builder m(Notification.Builder builder, Icon icon) {
        // Returns the same builder so calls can be chained.
        return builder.setSmallIcon(icon);
    }

    public static KeyGenParameterSpec.Builder m(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }

    public static DelegateLastClassLoader m(String dexPath, ClassLoader classLoader) {
        // This loader searches `dexPath` before delegating to the parent, the reverse of the usual
        // parent-first order.
        return new DelegateLastClassLoader(dexPath, classLoader);
    }

    public static PriorityQueue m(Comparator comparator) {
        // Raw type; the comparator decides ordering, so the head is the smallest element by that
        // comparator.
        return new PriorityQueue(comparator);
    }

    public static ZipFile m(File file, Charset charset) throws IOException {
        // The charset decodes entry names and comments in the archive.
        return new ZipFile(file, charset);
    }

    public static ZipFile m(String name, Charset charset) throws IOException {
        return new ZipFile(name, charset);
    }

    public static void m() {
    }

    public static void m(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
        // The value is expected to be one of the `LayoutParams` `LAYOUT_IN_DISPLAY_CUTOUT_MODE_*`
        // constants.
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

    public static void m(DCEditText editText, ActionMode.Callback callback) {
        editText.setCustomInsertionActionModeCallback(callback);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static void m$3() {
    }
}
