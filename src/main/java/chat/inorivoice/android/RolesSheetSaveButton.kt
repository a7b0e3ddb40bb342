/*
 * Validates the typed position for one role and starts saving it, with the button disabled while
 * rankSaving is true.
 */
package chat.inorivoice.android

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * 保存 按钮
 *
 * 负责「将改动写入服务器并刷新身份组列表」的收尾：拿 rankText 换算 position。
 * 入口校验：1..1_000_000 且 strictly 小于自己的 ownPosition，否则 setError 拦截。
 * 通过后置 rankSaving 态 → 异步调 SaveRank
 * → 完成后清空 rankRole 并 refresh 刷新列表 → finally 清 saving。
 */
internal class RolesSheetSaveButton(
    private val model: InoriModel,
    private val role: JSONObject,
    private val rankSaving: MutableState<Boolean>,
    private val rankText: MutableState<String>,
    private val data: MutableState<JSONObject>,
    private val rankRole: MutableState<JSONObject?>,
    private val loaded: MutableState<Boolean>,
) {
    @Composable operator fun invoke() {
        // The click lambda is remembered per model and role, and the disabled state stops a second
        // save while one is still pending.
        TextButton(onClick = remember(model, role) { { onSave() } }, enabled = !rolesSheetRankSaving(rankSaving)) {
            with(RolesSheetSaveText(model)) { invoke() }
        }
    }

    private fun onSave() {
        // Empty or non-numeric text becomes 0, which then fails the range check.
        val next = rolesSheetRankText(rankText).toIntOrNull() ?: 0
        val ownPosition = rolesSheetData(data).optInt("ownPosition")
        // For example, with ownPosition 10, a value of 9 passes but 10 or 12 is rejected; a
        // missing ownPosition reads as 0, so every value fails.
        if (next !in 1..1_000_000 || next >= ownPosition) {
            model.setError(model.t("层级必须低于你自己的身份组", "Position must be below your own role")); return
        }
        setRolesSheetRankSaving(rankSaving, true)
        val community = model.community
        // The community is read once here, so the payload carries the community that was current
        // at the time of the click.
        model.run { RolesSheetSaveRank(role, community, next, model, rankRole, data, loaded, rankSaving)() }
    }
}
