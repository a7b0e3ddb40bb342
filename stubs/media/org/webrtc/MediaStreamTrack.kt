// Plain stand-in for the native WebRTC library's tracks and sources: a track carries no media, it
// keeps its enabled flag and, for video, the sinks that a capturer's frames are handed to.
package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList

abstract class MediaStreamTrack internal constructor() {
    @Volatile private var enabled = true

    fun enabled(): Boolean = enabled

    /**
     * This always reports success; the real call returns the native track's answer.
     */
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    open fun dispose() {}
}

class AudioTrack internal constructor() : MediaStreamTrack()

class VideoTrack internal constructor() : MediaStreamTrack() {
    // Sinks are added on Main and fed on the capturer's thread.
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    internal fun deliver(frame: VideoFrame) {
        if (enabled()) sinks.forEach { it.onFrame(frame) }
    }

    override fun dispose() = sinks.clear()
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

/** A frame's size only; no pixels. */
class VideoFrame internal constructor(val width: Int, val height: Int)

/**
 * Only onFrameCaptured exists here; the real interface also has onCapturerStarted and
 * onCapturerStopped.
 */
fun interface CapturerObserver {
    fun onFrameCaptured(frame: VideoFrame)
}

class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoSource internal constructor() {
    internal val tracks = CopyOnWriteArrayList<VideoTrack>()

    val capturerObserver = CapturerObserver { frame -> tracks.forEach { it.deliver(frame) } }

    fun dispose() = tracks.clear()
}
