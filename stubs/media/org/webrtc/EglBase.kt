// Plain stand-in for the native WebRTC library's EGL wrapper: there is no GL here, create() gives
// an object whose eglBaseContext is only a token to pass on.
package org.webrtc

interface EglBase {
    val eglBaseContext: Context

    interface Context

    companion object {
        /**
         * No EGL context is made; the real create() sets up EGL.
         */
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
        }
    }
}
