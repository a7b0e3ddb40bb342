/*
 * Drops failures from stale camera generations; otherwise releases the camera, clears its state,
 * and reports the error.
 */
package chat.inorivoice.android

internal suspend fun VoiceEngine.reportCameraFailure(generation: Long, description: String) {
    if (camera == null || generation != cameraGeneration) return
    releaseCamera()
    clearCameraState()
    error("摄像头采集失败 / Camera capture failed: $description")
}
