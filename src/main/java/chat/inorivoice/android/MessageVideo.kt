/*
 * Renders a chat message's video attachment inline, plus an optional fullscreen dialog, and both
 * share one set of playback state. A poster image shows until the user taps play. Then a platform
 * VideoView is built through AndroidView and loads the URL with the headers from mediaHeaders.
 * Moving between inline and fullscreen goes through expand, which saves the position and playing
 * flag first, so the newly built VideoView can resume from them once prepared. A playback error
 * shows the poster again, with an error note and a save button, and a lifecycle pause stops
 * playback.
 */
package chat.inorivoice.android

import android.media.AudioManager
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The bearer token is attached only for URLs under the API origin. Any other host gets no headers,
 * so the token is never sent there.
 */
fun mediaHeaders(url: String, token: String): Map<String, String> =
    if (url.startsWith("$apiOrigin/")) mapOf("Authorization" to "Bearer $token") else emptyMap()

@Composable
fun MessageVideo(m: InoriModel, url: String, name: String) {
    val context = LocalContext.current
    val ownId = m.ownId
    // Keyed on both the user and the URL, and seeded from the poster cache so a known frame
    // appears at once, before the LaunchedEffect below finishes loading.
    val poster = remember(ownId, url) { mutableStateOf(VideoPosters.cached(ownId, url)) }
    // Stays 16:9 until a poster or a prepared video reports real dimensions; every height below is
    // a width divided by this value.
    val aspect = remember(url) { mutableFloatStateOf(16f / 9f) }
    val started = remember(url) { mutableStateOf(false) }
    val fullscreen = remember(url) { mutableStateOf(false) }
    val failed = remember(url) { mutableStateOf(false) }
    val loading = remember(url) { mutableStateOf(false) }
    val position = remember(url) { mutableIntStateOf(0) }
    // Starts true so the first prepare after tapping play begins playback at once; expand and the
    // ON_PAUSE observer overwrite it.
    val playing = remember(url) { mutableStateOf(true) }
    // Holds the VideoView currently on screen; onRelease clears it only while it still points at
    // the released view, so a newer view built for the other surface is kept.
    val player = remember(url) { mutableStateOf<VideoView?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The snapshot must come before the flag flips, because flipping moves the surface and builds
    // a fresh VideoView whose prepared listener reads position and playing.
    fun expand(next: Boolean) {
        player.value?.let { position.intValue = it.currentPosition; playing.value = it.isPlaying; it.pause() }
        fullscreen.value = next
    }
    // Composed in only one place at a time, inline when not fullscreen and inside the dialog
    // otherwise.
    @Composable
    fun surface(modifier: Modifier) = Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        if (!started.value || failed.value) {
            poster.value?.let { Image(it.asImageBitmap(), name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            // Hidden once failed, so the poster stays up with no retry.
            if (!failed.value) FilledIconButton({ started.value = true; playing.value = true }, Modifier.size(52.dp)) {
                Icon(InoriIcons.play, m.t("播放视频", "Play video"))
            }
        } else AndroidView(
            factory = { ctx ->
                VideoView(ctx).also { view ->
                    player.value = view; loading.value = true
                    // AUDIOFOCUS_NONE makes VideoView skip its audio focus request.
                    view.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
                    val controller = MediaController(ctx)
                    controller.setAnchorView(view)
                    view.setMediaController(controller)
                    view.setOnPreparedListener { media ->
                        loading.value = false
                        // For example 1920x1080 gives about 1.78; zero dimensions keep the
                        // previous aspect.
                        if (media.videoWidth > 0 && media.videoHeight > 0) aspect.value = media.videoWidth.toFloat() / media.videoHeight
                        view.seekTo(position.intValue)
                        // A video paused at 42000 ms before a switch seeks to 42 s and stays
                        // paused.
                        if (playing.value) view.start()
                        controller.show(3_000)
                    }
                    // Returning true tells VideoView the error was handled, so it shows no error
                    // dialog of its own.
                    view.setOnErrorListener { _, _, _ -> loading.value = false; failed.value = true; true }
                    view.setVideoURI(Uri.parse(url), mediaHeaders(url, m.rpc.token))
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { view -> view.stopPlayback(); if (player.value === view) player.value = null },
        )
        // Overlays the video from view creation until it is prepared or fails.
        if (loading.value) CircularProgressIndicator(Modifier.size(28.dp), color = Color.White)
        if (started.value && !failed.value) IconButton(
            { expand(!fullscreen.value) }, Modifier.align(Alignment.TopEnd).background(Color.Black.copy(.45f)),
        ) {
            Icon(
                if (fullscreen.value) InoriIcons.close else InoriIcons.fullscreen,
                m.t(if (fullscreen.value) "退出全屏" else "全屏", if (fullscreen.value) "Exit fullscreen" else "Fullscreen"),
                tint = Color.White,
            )
        }
    }
    LaunchedEffect(url, ownId) {
        poster.value = VideoPosters.load(context, ownId, url, m.rpc.token)
        // The height check avoids dividing by zero; a null poster leaves the aspect as it was.
        poster.value?.takeIf { it.height > 0 }?.let { aspect.value = it.width.toFloat() / it.height }
    }
    // Clearing playing on ON_PAUSE stops a later prepare from auto-starting. onDispose also stops
    // whatever view is current.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) { player.value?.pause(); playing.value = false }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); player.value?.stopPlayback() }
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Caps the inline height at 280dp. At 16:9 the cap is about 497.8dp, so a 360dp parent
        // gives 360 wide and 202.5 high, while 9:16 gives 157.5 wide and 280 high.
        val width = minOf(maxWidth, 280.dp * aspect.value)
        Column(
            Modifier.width(width).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // While fullscreen, a placeholder of the same size keeps the message from changing
            // height.
            if (!fullscreen.value) surface(Modifier.fillMaxWidth().height(width / aspect.value).testTag("message-video"))
            else Box(
                Modifier.fillMaxWidth().height(width / aspect.value),
                contentAlignment = Alignment.Center,
            ) { Text(m.t("正在全屏播放", "Playing fullscreen")) }
            if (failed.value) Text(
                m.t("无法播放此格式，请下载后打开。", "Cannot play this format. Download to open it."),
                Modifier.padding(8.dp),
                color = MaterialTheme.colorScheme.error,
            )
            if (failed.value) SaveMediaButton(m, url, true)
        }
    }
    // Dismissing goes through expand(false) so the inline view resumes where the dialog stopped.
    if (fullscreen.value) Dialog(
        { expand(false) }, DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(
            Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding(),
            contentAlignment = Alignment.Center,
        ) {
            // Fits the video inside the safe area. A 400x800 box at 16:9 gives 400 wide and 225
            // high, and an 800x400 box gives about 711 wide and 400 high.
            val width = minOf(maxWidth, maxHeight * aspect.value)
            surface(Modifier.width(width).height(width / aspect.value))
            // Drawn over the bottom of the video rather than below it, since the Box stacks its
            // children.
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                SaveMediaButton(m, url, true)
            }
        }
    }
}
