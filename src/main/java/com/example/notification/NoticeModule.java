/*
 * Posts a system notification when JavaScript asks for one, and reports taps on it back to
 * JavaScript. showNotice stores the caller's callback in a static field that the nested receiver
 * also reads. It then builds a notification whose tap fires a broadcast carrying the notice id.
 * When that broadcast arrives, the receiver reads the id and passes it to the stored callback.
 * Each call overwrites the static field, so only the callback from the most recent showNotice call
 * receives taps, including taps on earlier notices.
 */
package com.example.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class NoticeModule extends UniModule {

	/**
	 * Static so the nested static receiver class can reach it without a module instance. It stays
	 * null until showNotice first runs.
	 */
	private static UniJSCallback clickNoticeCallBack = null;

	@UniJSMethod(uiThread = true)
	public void showNotice(int noticeId, String title, String content, UniJSCallback clickNoticeCallBack) {
		NoticeModule.clickNoticeCallBack = clickNoticeCallBack;
		showNotification(noticeId, title, content);
	}

	Context getContext() {
		return mUniSDKInstance.getContext();
	}

	private void showNotification(int noticeId, String title, String content) {
		NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent broadcastIntent = new Intent(getContext(), CustomBroadcastReceiver.class);
		broadcastIntent.setAction("com.broadcast.CLICK_NOTIFICATION");
		broadcastIntent.putExtra("noticeId", noticeId);
		// The notice's id is the request code, so each notice has its own PendingIntent and
		// FLAG_UPDATE_CURRENT only refreshes the noticeId extra of a notice shown again.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), noticeId, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(getContext(), "OpenIM-Notice")
				.setContentTitle(title)
				.setContentText(content)
				.setSmallIcon(R.drawable.ic_logo)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();

		// The channel is created before notify because on Android 8.0 and later a notification
		// posted to a missing channel is not shown. Earlier versions have no channels, so the step
		// is skipped there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel("OpenIM-Notice", "OpenIM-Notice", NotificationManager.IMPORTANCE_HIGH));
		}

		// noticeId is the notification id, so showing the same id again replaces the earlier
		// notice instead of adding a second one.
		notificationManager.notify(noticeId, notification);
	}

	public static class CustomBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Falls back to -1 when the intent carries no noticeId extra.
			int noticeId = intent.getIntExtra("noticeId", -1);
			// Taps that arrive before any showNotice call, while no callback is stored, are
			// dropped without a report.
			if (clickNoticeCallBack != null) {
				Map<String, Object> data = new HashMap<>();
				data.put("noticeId", noticeId);
				clickNoticeCallBack.invoke(data);
			}
		}
	}
}
