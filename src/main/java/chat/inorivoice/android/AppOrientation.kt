package chat.inorivoice.android

/**
 * A screenOwner of 0 always yields 1, even with video.
 */
fun appOrientation(loggedIn: Boolean, page: String, screenOwner: Int, hasVideo: Boolean): Int {
    // 2 while a logged-in voice page shows shared video, 1 otherwise.
    return if (loggedIn && page == "voice" && screenOwner != 0 && hasVideo) {
        2
    } else {
        1
    }
}
