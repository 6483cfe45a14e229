/*
 * Builds and posts a high-priority notification about an incoming intercity order, which the
 * listener posts through runOnUiThread when the app is in the background. On API 26 and above it
 * first registers two channels, and the builder posts to the second one. Tapping the notification
 * opens an activity through a PendingIntent built from the top tracked activity, or from the
 * application when none is tracked.
 */
package com.calneto.wyc.driver.application.assist

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.PushOrder
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.ui.user.dialogs.NewOrderDialog
import org.jetbrains.anko.notificationManager

/**
 * This covers the deprecated priority and default constants used by the builder.
 */
@Suppress("DEPRECATION")
class TheCityOrderNotificationAction(
        private val application: MApplication,
        private val pushOrder: PushOrder
) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        val notificationManager = context.notificationManager
        val content = "接收到一条城际订单"
        val id = "1"
        // The id is the package name's hash code as text, so it may be negative, for example
        // "-123" and "-1231" for the two channels.
        val channelId = application.packageName.hashCode().toString()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(channelId, application.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            // This id must stay equal to channelId + id used by the builder; from API 26 a
            // notification posted to an unregistered channel is not shown.
            val mChannel1 = NotificationChannel(channelId+"1", "订单通知", NotificationManager.IMPORTANCE_HIGH)
            // Re-creating a channel with an existing id leaves its importance unchanged, so
            // calling this on each notification is harmless.
            application.notificationManager.createNotificationChannels(listOf(mChannel,mChannel1))
        }
        val builder = NotificationCompat.Builder(application, channelId + id)
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)//设置点击后是否取消(为false点击后不会消失)
                .setOnlyAlertOnce(true)//设置是否只有首次使用时有声音
                .setContentText(content)
                .setTicker(content)
                .setPriority(Notification.PRIORITY_MAX)//设置优先级
                .setContentTitle(application.getString(R.string.app_name))
                .setVibrate(longArrayOf(0, 1000, 1000, 1000))
                .setOnlyAlertOnce(true)
                .setLights(Color.GREEN, 1000, 1000)//三个参数分别为颜色，亮起的时长，暗去的时长
                // Only the sound is default, so the pattern and light above stay in force below API 26.
                .setDefaults(Notification.DEFAULT_SOUND)
        // The content set above contains the intercity phrase, so this picks MainActivity.
        val intent = if (content.contains("城际")) Intent((application.activities.lastOrNull() ?: application),
                MainActivity::class.java)
        else Intent((application.activities.lastOrNull() ?: application),
                NewOrderDialog::class.java).putExtra("data", pushOrder)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each call.
        val contentIntent = PendingIntent.getActivity(
                (application.activities.lastOrNull() ?: application),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        builder.setContentIntent(contentIntent)
        val notification = builder.build()
        // The fixed id 2 means that a new intercity notification replaces the previous one instead
        // of stacking.
        notificationManager.notify(2, notification)
    }
}
