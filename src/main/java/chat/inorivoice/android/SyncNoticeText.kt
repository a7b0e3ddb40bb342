/*
 * Shows a notice in a lazy list item that drafts, language and theme follow the account, while
 * device and encoder settings stay local.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SyncNoticeText(private val m: InoriModel) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            m.t("文字草稿、语言和主题随账号同步。设备与编码设置只保留在本机。","Text drafts, language and theme sync with your account. Devices and encoders stay on this device."),
        )
    }
}
