package chat.inorivoice.android

internal suspend fun dispatchEvent(generation: Long, model: InoriModel, path: String, data: Any?) {
    // Events from an older session are dropped.
    if (generation != model.sessionGeneration) return
    // A bare number becomes {"id": data} truncated to Int, so 7.9 gives 7.
    model.event(path, if (data is Number) obj("id" to data.toInt()) else jo(data))
}
