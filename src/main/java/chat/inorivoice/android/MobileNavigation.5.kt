package chat.inorivoice.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

// This file shows part of the MobileNavigation top-level functions: the settings hub screen,
// which lays out the search field, the grouped settings list and the open settings page.
// Members used here but declared in other parts:
//   private fun currentPage(state: MutableState<String>): String
//   internal fun searchText(state: MutableState<String>): String
//   private fun backSection(exit: PageExit, state: MutableState<String>)
//   internal fun setCurrentPage(state: MutableState<String>, s: String)
@Composable
internal fun SettingsHub(model: InoriModel, onBack: () -> Unit) {
    // An empty string means no sub-page is open and the list alone is shown. It is saveable, so
    // the open page survives recreation.
    val page = rememberSaveable { mutableStateOf("") }
    val search = rememberSaveable { mutableStateOf("") }
    val exit = rememberPageExit()
    val focusManager = LocalFocusManager.current
    // 切页时清除输入焦点
    LaunchedEffect(currentPage(page)) { focusManager.clearFocus() }
    val returnToList = { backSection(exit, page) }
    // 子页打开时，返回键回到设置列表
    BackHandler(enabled = currentPage(page).isNotEmpty(), onBack = returnToList)
    // The list stays composed under the open page, so its scroll position is kept when returning.
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().inactivePage(currentPage(page).isNotEmpty()),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { SettingsHeaderItem(model, onBack) }
            item { SearchField(search, model) }
            // Each key must also appear in one group set below, or its row is never listed yet
            // still counts for the no-match check.
            val dense = listOf(
                Triple("profile", InoriIcons.accountCircle, model.t("个人资料", "Profile")),
                Triple("account", InoriIcons.lock, model.t("账号与安全", "Account & security")),
                Triple("cloud", InoriIcons.cloud, model.t("账号同步与收件箱", "Account sync & inbox")),
                Triple("appearance", InoriIcons.palette, model.t("外观", "Appearance")),
                Triple("language", InoriIcons.language, model.t("语言", "Language")),
                Triple("storage", InoriIcons.storage, model.t("缓存与连接", "Storage & connection")),
                Triple("updates", InoriIcons.systemUpdate, model.t("检查更新", "Updates"))
            )
            listOf(
                model.t("账号设置", "Account settings") to setOf("profile", "account", "cloud"),
                model.t("应用设置", "App settings") to setOf("appearance", "language", "storage", "updates")
            ).forEach { (title, keys) ->
                val filtered = dense.filter { it.first in keys && it.third.contains(searchText(search), true) }
                // A group with no matching rows drops its header too.
                if (filtered.isNotEmpty()) {
                    item { SectionHeader(title) }
                    item { SectionRows(filtered, page) }
                }
            }
            // Shown only when no label matches; the check runs over every row rather than per
            // group.
            if (dense.none { it.third.contains(searchText(search), true) }) {
                item { GlassNotice(model.t("没有匹配的设置。", "No matching settings.")) }
            }
            item { SettingsFooter() }
        }
        // 二级设置页叠在列表上方显示
        if (currentPage(page).isNotEmpty()) {
            // The opaque background keeps the list behind from showing through during the motion.
            Column(
                Modifier
                    .fillMaxSize()
                    .then(exit.modifier())
                    .then(swipeBack(exit, true) { setCurrentPage(page, "") })
                    .then(navigationMotion(currentPage(page), true, exit))
                    .background(MaterialTheme.colorScheme.background)
            ) {
                TextButton(onClick = { backSection(exit, page) }) {
                    Icon(InoriIcons.arrowBack, null)
                    Text(model.t("所有设置", "All settings"))
                }
                SettingsPage(model, currentPage(page))
            }
        }
    }
}
