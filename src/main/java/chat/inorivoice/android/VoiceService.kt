/*
 * Runs as a foreground service with an ongoing call notification. Through running, it publishes
 * whether it has started and has not yet been destroyed or marked stopping.
 */
package chat.inorivoice.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/** Foreground service that keeps a voice call alive while the app is in the background. */
class VoiceService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start, and creating the existing "voice" channel again leaves it as
        // it is.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("voice", "Inori · 语音 / Voice", NotificationManager.IMPORTANCE_LOW)
        )
        // Every start from startForegroundService must reach startForeground.
        startForeground(1, NotificationCompat.Builder(this, "voice").setSmallIcon(R.drawable.inori_notification)
            .setContentTitle("Inori").setContentText("语音通话中 / In a voice call")
            .setCategory(NotificationCompat.CATEGORY_CALL).setOngoing(true).build())
        running = true
        // After killing the service, the system does not restart it by itself; a new start must
        // come from the app.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Volatile, so a write from one thread is seen by readers on other threads.
         */
        @Volatile var running = false
            private set

        /** Called right after stopService, so a join that follows waits for the next start. */
        fun markStopping() {
            running = false
        }
    }
}
