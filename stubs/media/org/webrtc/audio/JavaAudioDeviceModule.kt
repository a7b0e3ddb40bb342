// Plain stand-in for the native WebRTC library's JavaAudioDeviceModule: it opens no microphone or
// speaker; the builder only returns an object that can be released.
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    fun release() {}

    class Builder internal constructor() {
        /**
         * Both flags are ignored; the real builder turns on the hardware effects.
         */
        fun setUseHardwareAcousticEchoCanceler(enabled: Boolean): Builder = this
        fun setUseHardwareNoiseSuppressor(enabled: Boolean): Builder = this
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        fun builder(context: Context): Builder = Builder()
    }
}
