package chat.inorivoice.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Hands the telemetry result to the main thread only if the same screen share is still being watched.
internal class TelemetryScreenUpdate(
    private val engine: VoiceEngine,
    private val selected: Pair<Int, String?>,
    private val result: JSONObject,
) {
    suspend operator fun invoke() {
        // Drops the result unless both watched user and screen consumer id still match the
        // snapshot taken earlier.
        if (engine.watching == selected.first &&
            (engine.consumers["${engine.watching}:screen"]?.id == selected.second)
        ) withContext(Dispatchers.Main) { ScreenViewersUpdate(engine, result).run() }
    }
}
