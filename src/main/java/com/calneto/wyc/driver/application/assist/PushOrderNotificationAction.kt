/*
 * Posts a high-priority notification for a pushed order. On API 26 and above it first registers
 * two channels derived from the package name. It then builds the notification on the second
 * channel, attaches a PendingIntent for MainActivity or NewOrderDialog, and posts it under a fixed
 * id.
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
import java.io.Serializable

class PushOrderNotificationAction(
    private val application: MApplication,
    private val pushOrder: PushOrder
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        val notificationManager = context.notificationManager
        val content = "接收到一条快车"
        val id = "1"
        // Worked example: if the package name hashes to 12345, the channels are "12345" and
        // "123451", and channelId + id selects "123451".
        val channelId = application.packageName.hashCode().toString()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                channelId, application.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            val mChannel1 = NotificationChannel(
                channelId + "1", "订单通知",
                NotificationManager.IMPORTANCE_HIGH
            )
            // Re-creating an existing channel is allowed and only updates its name, so repeated
            // pushes do no harm.
            application.notificationManager.createNotificationChannels(listOf(mChannel, mChannel1))
        }
        val builder = NotificationCompat.Builder(application, channelId + id)
        builder.apply {
            setSmallIcon(R.mipmap.ic_launcher)
            setAutoCancel(true)
            setOnlyAlertOnce(true)
            setContentText(content)
            setTicker(content)
            // PRIORITY_MAX applies below API 26; from 26 on, the channel's IMPORTANCE_HIGH applies
            // instead.
            setPriority(NotificationCompat.PRIORITY_MAX)
            setContentTitle(application.getString(R.string.app_name))
            // The pattern is in milliseconds: start at once, vibrate 1000, pause 1000, vibrate
            // 1000.
            setVibrate(longArrayOf(0, 1000, 1000, 1000))
            setOnlyAlertOnce(true)
            setLights(Color.GREEN, 1000, 1000)
            // Only the sound is default, so the pattern and light above stay in force below API 26.
            setDefaults(Notification.DEFAULT_SOUND)
        }
        // Each intent, and the PendingIntent below, uses the last entry in activities, or the
        // application when none is open.
        val intent: Intent
        // content is a fixed literal, so that literal, not pushOrder, decides which branch runs.
        if (content.contains("城际")) {
            intent = Intent(
                (application.activities.lastOrNull() ?: application) as Context, MainActivity::class.java
            )
        } else {
            intent =
                Intent((application.activities.lastOrNull() ?: application) as Context, NewOrderDialog::class.java).apply {
                    // The Serializable cast selects putExtra's Serializable overload, and it
                    // throws if PushOrder is not Serializable.
                    putExtra("data", pushOrder as Serializable)
                }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer push
        // replaces the earlier one's extras.
        val contentIntent: PendingIntent = PendingIntent.getActivity(
            (application.activities.lastOrNull() ?: application) as Context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        builder.setContentIntent(contentIntent)
        val notification = builder.build()
        // The fixed id 2 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(2, notification)
    }
}
