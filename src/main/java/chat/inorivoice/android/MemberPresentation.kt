package chat.inorivoice.android

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Only "#" plus exactly six hex digits is accepted; alpha forms fall back.
 */
fun profileAccent(value: String, fallback: Color): Color =
    if (value.matches(Regex("#[0-9a-fA-F]{6}"))) Color(AndroidColor.parseColor(value)) else fallback

/** Chooses the member's effective color; a scoped override always wins. */
fun displayRoleColor(scoped: String?, roles: List<JSONObject>): String {
    fun valid(value: String?) = value != null && value.matches(Regex("#[0-9a-fA-F]{6}"))
    if (valid(scoped)) return scoped!!
    // Non-default roles sort first, then higher ids; the first valid color wins, or "" when none
    // has one.
    return roles.sortedWith(compareBy<JSONObject>({ it.optBoolean("default") })
        .thenByDescending { it.id() }).firstOrNull { valid(it.s("color")) }?.s("color") ?: ""
}

/** Moves the color toward black or white until it is readable on the background; #DADAE0 uses the fallback. */
fun readableRoleColor(value: String, background: Color, fallback: Color): Color {
    // An unparseable value also returns the fallback.
    val color = runCatching { Color(AndroidColor.parseColor(value)) }.getOrNull()
    if (color == null || value.equals("#DADAE0", true)) return fallback
    fun contrast(a: Color, b: Color): Float {
        val high = max(a.luminance(), b.luminance()); val low = min(a.luminance(), b.luminance())
        // This is the WCAG contrast ratio; 4.5 is the normal-text threshold.
        return (high + .05f) / (low + .05f)
    }
    if (contrast(color, background) >= 4.5f) return color
    val target = if (contrast(Color.White, background) > contrast(Color.Black, background)) Color.White else Color.Black
    // Steps of 5% toward the target; even 20/20 may fail on mid-tone backgrounds, which then gives
    // the fallback.
    return (1..20).map { lerp(color, target, it / 20f) }
        .firstOrNull { contrast(it, background) >= 4.5f } ?: fallback
}

/** A member's name colour in a community: its roles' colour (displayRoleColor) made readable on [background], else unspecified. */
fun memberNameColor(m: InoriModel, id: Int, background: Color): Color {
    val held = m.user(id).optJSONArray("roleIds").strings()
    return readableRoleColor(displayRoleColor(null, m.roles.filter { it.id().toString() in held }), background, Color.Unspecified)
}

/** Voice activity label of a member in the current community's voice channels. */
fun memberActivity(m: InoriModel, id: Int): String {
    // A member can appear in several voice channels, so several states are possible.
    val states = m.channels.filter { it.id("communityId") == m.community && it.s("type") == "VOICE" }
        .map { it.id().toString() }
        .mapNotNull { m.voiceMap.optJSONObject(it)?.optJSONObject("users")?.optJSONObject(id.toString()) }
    return when {
        // Screen sharing outranks plain voice presence.
        states.any { it.optBoolean("sharingScreen") } -> m.t("正在共享屏幕", "Sharing screen")
        states.isNotEmpty() -> m.t("语音中", "In voice")
        else -> ""
    }
}
