/*
 * Posts notices through the module onto a Robolectric activity and reads them back by id from the
 * shadow notification manager. One test checks the title, text, channel and icon, and that a
 * second post with the same id replaces the first. The other test fires one notice's content
 * intent and checks which id reaches the callback.
 */
package com.example.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeModuleTest {
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowNotificationManager notices = shadowOf(page.getSystemService(NotificationManager.class));
    private final List<Object> clicks = new ArrayList<>();
    private final NoticeModule module = new NoticeModule();

    {
        // Field initializers and this block run in the order written, so page is already built
        // here.
        module.mUniSDKInstance = new UniModule.UniSDKInstance(page);
    }

    @Test
    public void showsNoticeOnItsChannelAndSameIdReplaces() {
        module.showNotice(7, "标题", "内容", clicks::add);
        Notification shown = notices.getNotification(7);
        assertEquals("标题", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("内容", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("OpenIM-Notice", shown.getChannelId());
        assertNotNull(page.getSystemService(NotificationManager.class).getNotificationChannel("OpenIM-Notice"));
        assertEquals(R.drawable.ic_logo, shown.getSmallIcon().getResId());

        module.showNotice(7, "新标题", "新内容", clicks::add);
        // There is only one notice after two posts with id 7, so the id keys the notice.
        assertEquals(1, notices.size());
        assertEquals("新标题", notices.getNotification(7).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tapReportsTheTappedNoticeId() throws Exception {
        module.showNotice(1, "一", "first", clicks::add);
        module.showNotice(2, "二", "second", clicks::add);
        notices.getNotification(1).contentIntent.send();
        // The tap is delivered through the main looper, so without idling, clicks would still be
        // empty.
        ShadowLooper.idleMainLooper();
        // Notice 2 was posted last, yet tapping notice 1 reports 1, so each notice's intent keeps
        // its own id.
        assertEquals("[{noticeId=1}]", clicks.toString());
    }
}
