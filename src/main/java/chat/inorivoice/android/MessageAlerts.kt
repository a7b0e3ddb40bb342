/*
 * Posts system notifications for incoming private calls and messages. Construction sets up the
 * message channel, taking importance and any user-set sound from a "direct-messages" channel if
 * one exists, plus a silent calls channel. Calls share the fixed id 812, while messages get one
 * notification per chat channel under a tag.
 */
package chat.inorivoice.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

class MessageAlerts(private val context: Context) {
    /**
     * Also serves as the message notification tag and as the message intent's action.
     */
    companion object { const val MESSAGE_CHANNEL = "messages-pc-v1" }
    private val manager = context.getSystemService(NotificationManager::class.java)
    /**
     * Set by the caller: while true, calls are never posted, and messages are suppressed only when
     * marked active.
     */
    var foreground: Boolean = false
    init {
        val existing = manager.getNotificationChannel("direct-messages")
        val channel = NotificationChannel(MESSAGE_CHANNEL, "Inori · 私信 / Messages",
            existing?.importance ?: NotificationManager.IMPORTANCE_HIGH).apply {
                // hasUserSetSound exists only from API 30, so older devices always get the bundled
                // sound.
                setSound(if (Build.VERSION.SDK_INT >= 30 && existing != null && existing.hasUserSetSound())
                    existing.sound else Uri.parse("android.resource://${context.packageName}/raw/message_received"),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            }
        // Re-creating an existing channel on a later start does not override the user's settings
        // for it.
        manager.createNotificationChannel(channel)
        manager.createNotificationChannel(NotificationChannel("private-calls", "Inori · 来电 / Calls",
            NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null) })
    }

    fun call(call: JSONObject, title: String) {
        // Skipped in the foreground, or on API 33+ when the runtime notification permission isn't
        // granted.
        if (foreground || (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) return
        val intent = Intent(context, MainActivity::class.java).putExtra("dmChannel", call.id("channelId"))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 812 matches the notification id; FLAG_UPDATE_CURRENT replaces an earlier
        // call intent's extras.
        val pending = PendingIntent.getActivity(context, 812, intent, PendingIntent.FLAG_UPDATE_CURRENT or
            PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, "private-calls").setSmallIcon(R.drawable.inori_notification)
            .setContentTitle(title).setContentText("Inori · 语音通话 / Incoming call").setContentIntent(pending)
            .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build()
        // A second call replaces this one, since the id is fixed.
        manager.notify(812, notification)
    }

    /**
     * Cancels only the call notification; message notifications stay.
     */
    fun dismissCall() = manager.cancel(812)

    fun show(message: JSONObject, title: String, active: Boolean, silent: Boolean = false) {
        // Unlike calls, messages still show in the foreground when their conversation isn't
        // active.
        if ((foreground && active) || (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED)) return
        val channel = message.id("channelId")
        // Its own action keeps this intent apart from the call's under the call's code 812.
        val intent = Intent(context, MainActivity::class.java).setAction(MESSAGE_CHANNEL).putExtra("messageChannel", channel)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The channel id is both request code and notification id (under its own tag, apart from the
        // call's 812): one notification per channel, each with its own extras.
        val pending = PendingIntent.getActivity(context, channel, intent, PendingIntent.FLAG_UPDATE_CURRENT or
            PendingIntent.FLAG_IMMUTABLE)
        // Flattens the content and caps it at 180 characters, showing a camera emoji when the
        // result is blank.
        val plain = message.s("content").plain().take(180).ifBlank { "📷" }
        manager.notify(MESSAGE_CHANNEL, channel, NotificationCompat.Builder(context, MESSAGE_CHANNEL).setSilent(silent)
            .setSmallIcon(R.drawable.inori_notification)
            .setContentTitle(title).setContentText(plain).setContentIntent(pending).setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build())
    }

    /**
     * Removes every notification posted by this app, calls included.
     */
    fun clear() = manager.cancelAll()
}
