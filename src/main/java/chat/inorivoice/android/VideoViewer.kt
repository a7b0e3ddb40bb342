/*
 * Shows a video from a URL in a full-width dialog, playing it through a platform VideoView
 * embedded in Compose. Four remembered states link the view's callbacks to the layout. The
 * prepared callback clears loading and stores the video's aspect ratio, which resizes the player
 * box, and the error callback sets failed. A lifecycle observer pauses playback when the owner
 * pauses, and both the effect's disposal and the view's release stop playback.
 */
package chat.inorivoice.android

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun VideoViewer(m: InoriModel, url: String, close: () -> Unit) {
    // Holds the view built by the factory so the observer and disposal can reach it; it is null
    // before creation and after release, so the safe calls do nothing then.
    val player = remember { mutableStateOf<VideoView?>(null) }
    // Defaults to 16:9 until the prepared callback reports the real frame size.
    val aspect = remember { mutableFloatStateOf(16f / 9f) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a different owner gets the observer removed and re-added.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) player.value?.pause()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            player.value?.stopPlayback()
        }
    }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxWidth().padding(16.dp).safeDrawingPadding(), shape = MaterialTheme.shapes.large) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                    IconButton(onClick = close) {
                        Icon(InoriIcons.close, contentDescription = m.t("关闭", "Close"))
                    }
                }
                BoxWithConstraints(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth()) {
                    // Fits the width at the current aspect, capped by the available height: 360dp
                    // wide at 16:9 gives 202.5dp, while a 9:16 video at 360dp wide asks for 640dp
                    // and is clamped to maxHeight if that is smaller.
                    val height = minOf(maxWidth / aspect.floatValue, maxHeight)
                    AndroidView(
                        factory = { context ->
                            VideoView(context).apply {
                                player.value = this
                                // AUDIOFOCUS_NONE keeps the view from requesting audio focus when
                                // playback starts.
                                setAudioFocusRequest(android.media.AudioManager.AUDIOFOCUS_NONE)
                                val controls = MediaController(context)
                                controls.setAnchorView(this)
                                setMediaController(controls)
                                setOnPreparedListener { mediaPlayer ->
                                    loading.value = false
                                    // Skips streams that report no frame size, which would
                                    // otherwise give a zero or non-finite aspect.
                                    if (mediaPlayer.videoWidth > 0 && mediaPlayer.videoHeight > 0) {
                                        aspect.floatValue = mediaPlayer.videoWidth.toFloat() / mediaPlayer.videoHeight
                                    }
                                    start()
                                    controls.show(3000)
                                }
                                // Returning true marks the error as handled, so VideoView does not
                                // show its own error dialog.
                                setOnErrorListener { _, _, _ -> loading.value = false; failed.value = true; true }
                                // Only requests to the own API carry the session token
                                setVideoURI(Uri.parse(url), mediaHeaders(url, m.rpc.token))
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(height).background(Color.Black),
                        onRelease = { view -> view.stopPlayback(); player.value = null },
                    )
                }
                // The spinner shows until either callback clears loading, and the failure text
                // appears only after an error.
                if (loading.value) CircularProgressIndicator() else if (failed.value) Text("Failed to load video")
            }
        }
    }
}
