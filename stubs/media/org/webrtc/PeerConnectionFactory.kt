// Plain stand-in for the native WebRTC library's PeerConnectionFactory: no native code is loaded;
// the factory only hands out sources and tracks that carry no media.
package org.webrtc

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnectionFactory private constructor() {
    /**
     * Constraints and ids are ignored; the real factory passes them to native code.
     */
    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack()

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()

    // A video track takes the frames its source's capturer delivers.
    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack = VideoTrack().also { source?.tracks?.add(it) }

    fun dispose() {}

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setNativeLibraryName(name: String): Builder = this
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            fun builder(context: Context): Builder = Builder()
        }
    }

    /**
     * The setters drop their arguments; the real builder hands the audio module and codec
     * factories to the factory.
     */
    class Builder internal constructor() {
        fun setAudioDeviceModule(module: JavaAudioDeviceModule?): Builder = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory): Builder = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory): Builder = this
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    companion object {
        /** Nothing native to load here. */
        fun initialize(options: InitializationOptions) {}

        fun builder(): Builder = Builder()
    }
}

class MediaConstraints {
    val mandatory = mutableListOf<KeyValuePair>()

    class KeyValuePair(val key: String, val value: String)
}

class DefaultVideoEncoderFactory(sharedContext: EglBase.Context, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class DefaultVideoDecoderFactory(sharedContext: EglBase.Context)
