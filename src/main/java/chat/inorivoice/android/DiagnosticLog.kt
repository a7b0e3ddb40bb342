/*
 * Keeps a crash and exit log in app storage and can share it through the system share sheet.
 * initialize must run first: it sets the log file, imports process exits recorded since the last
 * import, and chains an uncaught-exception handler that calls record. Until initialize runs,
 * record and share do nothing because file is null.
 */
package chat.inorivoice.android

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

object DiagnosticLog {
    /**
     * Null until initialize runs, so any earlier record or share call returns without output.
     */
    private var file: File? = null

    fun initialize(app: Application) {
        val target = File(app.filesDir, "diagnostics/events.log")
        target.parentFile!!.mkdirs()
        file = target
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Append process exits reported since the previous launch
            runCatching {
                val exits = app.getSystemService(ActivityManager::class.java)
                    .getHistoricalProcessExitReasons(app.packageName, 0, 4)
                val preferences = app.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
                val lastRecorded = preferences.getLong("lastExit", 0)
                exits.filter { it.timestamp > lastRecorded }.forEach { exit ->
                    file?.appendText("${exit.timestamp} process-exit reason=${exit.reason} status=${exit.status} memoryKB=${exit.pss}\n")
                }
                // Saves the current time instead of the newest exit timestamp, so exits already
                // reported are skipped on the next launch; runCatching discards any failure here.
                preferences.edit().putLong("lastExit", System.currentTimeMillis()).apply()
            }
        }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Calls the previous handler after logging, so the platform's normal crash handling still
        // runs.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            record("uncaught-${thread.name}", throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Synchronized so that rotation and appends from different threads don't interleave in the
     * file.
     */
    @Synchronized
    fun record(stage: String, error: Throwable) {
        runCatching {
            val target = file ?: return
            // Rotate the log once it grows past 512 KiB
            if (target.length() > 512 * 1024) {
                target.copyTo(File(target.parentFile, "previous.log"), overwrite = true)
                target.writeText("")
            }
            // Writes the timestamp, stage and exception class, followed by at most 24 stack
            // frames; the exception message is not written.
            target.appendText(
                "${System.currentTimeMillis()} $stage ${error.javaClass.name}\n" +
                    error.stackTrace.take(24).joinToString("\n") + "\n"
            )
        }
    }

    fun share(context: Context) {
        val source = file ?: return
        val output = File(context.cacheDir, "updates/diagnostics.txt").apply { parentFile!!.mkdirs() }
        val cache = AppCache.get(context)
        cache.writeAuxiliary(
            output,
            "Inori ${BuildConfig.VERSION_NAME}; ${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE} SDK ${Build.VERSION.SDK_INT}\n${if (source.exists()) source.readText() else "No recorded exception"}".toByteArray()
        )
        // The authority must match a FileProvider configured for the app that exposes this cache
        // path, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", output)
        context.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            "Inori diagnostics"
        ))
    }
}
