package chat.inorivoice.android

internal suspend fun dispatchEvent(generation: Long, model: InoriModel, path: String, n: Any?) {
    // Events from an older session are dropped.
    if (generation != model.sessionGeneration) return
    // A bare number becomes {"id": n} truncated to Int, so 7.9 gives 7.
    model.event(path, if (n is Number) obj("id" to n.toInt()) else jo(n))
}
