package chat.inorivoice.android

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

internal suspend fun CoroutineScope.youBarDragSwitch(
    threshold: Float,
    model: InoriModel,
    distance: MutableFloatState,
) {
    // A drag past the threshold toggles between the friends and home tabs.
    if (abs(distance.floatValue) > threshold) {
        // The test is strict, so a distance exactly at the threshold does not switch.
        model.tab = if (model.tab == "friends") "home" else "friends"
        // Either direction lands on the channels page.
        model.page = "channels"
    }
    // The reset happens whether or not a switch occurred.
    distance.floatValue = 0f
}
