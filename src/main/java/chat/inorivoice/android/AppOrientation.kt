package chat.inorivoice.android

import android.content.pm.ActivityInfo

/**
 * A screenOwner of 0 always yields portrait, even with video.
 */
fun appOrientation(loggedIn: Boolean, page: String, screenOwner: Int, hasVideo: Boolean): Int {
    // The user's orientation while a logged-in voice page shows shared video, portrait otherwise.
    return if (loggedIn && page == "voice" && screenOwner != 0 && hasVideo) {
        ActivityInfo.SCREEN_ORIENTATION_USER
    } else {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
