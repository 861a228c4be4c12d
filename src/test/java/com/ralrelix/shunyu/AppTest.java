/*
 * Checks the app as Robolectric starts it from its manifest. Its application class must initialize
 * push exactly once, and the WeChat callback page must be reachable from outside and stay open
 * after setup.
 */
package com.ralrelix.shunyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ralrelix.shunyu.myapp.MyApplication;
import com.ralrelix.shunyu.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartSetsUpPushOnce() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // Joins every PushManager log line, so equality with a single line means exactly one
        // initialize call, made with the application.
        String pushLog = ShadowLog.getLogsForTag("PushManager").stream()
                .map(item -> item.msg).collect(Collectors.joining("\n"));
        assertEquals("initialize " + MyApplication.class.getName(), pushLog);
    }

    @Test
    public void weChatOpensTheCallbackPage() {
        // WeChat starts the page by its class name in this package.
        Intent intent = new Intent().setClassName("com.ralrelix.shunyu", "com.ralrelix.shunyu.wxapi.WXEntryActivity");
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The page must be exported so another app can start it by its class name.
        assertTrue(resolved.activityInfo.exported);
        WXEntryActivity page = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        // The page must not be finishing after create, start and resume.
        assertFalse(page.isFinishing());
    }
}
