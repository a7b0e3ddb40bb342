package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun VoiceMiniBar(model: InoriModel) {
    Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
        // The whole row opens the voice page. The mute control and the text button handle their
        // own taps, so only taps outside them navigate.
        Row(
            Modifier
                .fillMaxWidth()
                .testTag("voice-mini-bar")
                .clickable { model.setPage("voice") }
                .padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(InoriIcons.graphicEq, null, tint = Color(0xFF3BAA72))
            // The thumbnail is only added while a video track exists, so the row has no
            // placeholder gap without one.
            model.voice.video?.let { track ->
                VideoSurface(model, track, Modifier.padding(start = 8.dp).width(64.dp).height(40.dp))
            }
            Column(Modifier.weight(1f).padding(10.dp)) {
                // If no channel in the list has the current voiceChannel id, the title falls back
                // to the localized "Voice" text instead of a channel name.
                val channel = model.channels.firstOrNull { id(it) == model.voiceChannel }
                Text(
                    channel?.let { s(it, "name") } ?: model.t("语音", "Voice"),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // The state text is kept to one line and ellipsized so a long status cannot grow
                // the bar's height.
                Text(
                    model.voiceState,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Deafened counts as muted here, so the icon, label and muted state all show "Unmute"
            // whenever either flag is set, while the tap always goes to toggleMute.
            VoiceControl(
                if (model.muted || model.deafened) InoriIcons.micOff else InoriIcons.mic,
                if (model.muted || model.deafened) model.t("取消静音", "Unmute") else model.t("静音", "Mute"),
                model.muted || model.deafened
            ) { model.toggleMute() }
            // The action and its label both come from the model, so the two stay paired whatever
            // state the call is in.
            TextButton(
                { model.run(model.voiceMiniBarAction()) },
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text(model.voiceMiniBarLabel())
            }
        }
    }
}

@Composable
private fun OwnProfile(model: InoriModel) {
    val user = model.user(model.ownId)
    // Each section is its own lazy item, spaced 14dp apart inside 16dp padding.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            ProfileSection(model.t("账户", "Account"), InoriIcons.badge) {
                PanelBox {
                    Text(avatarText(user), fontSize = 52.sp)
                    // The picker button is only offered while the avatar field is null. Once an
                    // avatar is set, this panel shows just a muted note.
                    if (user.isNull("avatar")) {
                        Button({ model.avatarPicker.launch("image/*") }, Modifier.fillMaxWidth()) {
                            Icon(InoriIcons.image, null)
                            Spacer(Modifier.width(8.dp))
                            Text(model.t("头像", "Avatar"))
                        }
                    } else {
                        Text(
                            model.t("头像已设置", "Avatar set"),
                            color = inoriColors().muted,
                            fontSize = 12.sp
                        )
                    }
                    // profileDialog holds a string key naming the requested dialog: "nickname",
                    // "password", "bot" or "delete".
                    Button({ model.profileDialog = "nickname" }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.badge, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("昵称", "Nickname"))
                    }
                    Button({ model.profileDialog = "password" }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.lock, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("改密码", "Password"))
                    }
                    // Applying is disabled for accounts already flagged as a bot or a server bot.
                    Button(
                        { model.profileDialog = "bot" },
                        Modifier.fillMaxWidth(),
                        enabled = !flag(user, "bot") && !flag(user, "server_bot")
                    ) { Text(model.t("申请 Bot", "Apply for Bot")) }
                    Button({ model.profileDialog = "delete" }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.close, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("注销", "Delete Account"))
                    }
                }
            }
        }
        item {
            ProfileSection(model.t("个性化", "Personalization"), InoriIcons.settings) {
                PanelBox {
                    LabeledDropdown(model.t("背景", "Background"), model.background, BACKGROUND_TYPES, { it.k }) {
                        model.setBackground()
                    }
                    LabeledDropdown(model.t("主题", "Theme"), model.theme, THEME_IDS, { it }) {
                        model.setTheme()
                    }
                    LabeledDropdown(model.t("主色调", "Tone"), model.accent, ACCENT_IDS, { it }) {
                        model.setAccent()
                    }
                    LabeledDropdown(model.t("字号", "Font Size"), model.fontSize, FONT_IDS, { it }) {
                        model.setFontSize()
                    }
                    LabeledDropdown(model.t("消息间距", "Message Spacing"), model.density, DENSITY_IDS, { it }) {
                        model.setDensity()
                    }
                    Button({ model.run { uploadBackground(it) } }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.image, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("上传背景", "Upload Background"))
                    }
                }
            }
        }
        item {
            ProfileSection(model.t("隐私", "Privacy"), InoriIcons.shield) {
                PanelBox {
                    // Items are matched by their k key, and the shown text comes from
                    // label(model), so it follows the current language.
                    LabeledDropdown(
                        model.t("消息通知", "Message notification"),
                        model.notificationState,
                        notificationModes,
                        { it.k },
                        { it.label(model) }
                    ) { model.setNotificationMode(it) }
                    // Friend requests and DMs share the same privacyModes list but read and write
                    // separate state.
                    LabeledDropdown(
                        model.t("好友申请权限", "Friend request permission"),
                        model.privacyState,
                        privacyModes,
                        { it.k },
                        { it.label(model) }
                    ) { model.setPrivacy(it) }
                    LabeledDropdown(
                        model.t("DM 权限", "DM permission"),
                        model.dmPrivacyState,
                        privacyModes,
                        { it.k },
                        { it.label(model) }
                    ) { model.setDmPrivacy(it) }
                }
            }
        }
        item {
            ProfileSection(model.t("支持", "Support"), InoriIcons.bot) {
                PanelBox {
                    Button({ model.setPage("reports") }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.flag, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("私聊和举报", "DMs and Reports"))
                    }
                    Button({ model.refreshBuildInfo() }, Modifier.fillMaxWidth()) {
                        Icon(InoriIcons.history, null)
                        Spacer(Modifier.width(8.dp))
                        Text(model.t("刷新构建", "Refresh Build"))
                    }
                    // A blank buildInfo, including one that is only whitespace, falls back to
                    // runtime info for the current mode.
                    Text(
                        model.buildInfo.ifBlank { mobileRuntimeInfo(model.mode) },
                        color = inoriColors().muted,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
