/*
 * Turns permission keys and presence status strings into display labels, each known case passing a
 * Chinese and an English text to m.t. Both functions are pure string mappings and keep no state.
 */
package chat.inorivoice.android

/**
 * An unlisted key falls back to its own text, lowercased with underscores turned to spaces, so
 * "BAN_MEMBERS" becomes "ban members". This fallback bypasses m.t and gets no Chinese text.
 */
fun permissionLabel(m: InoriModel, key: String): String = when (key) {
    "VIEW_CHANNEL" -> m.t("查看频道", "View channels")
    "SEND_MESSAGES" -> m.t("发送消息", "Send messages")
    "MANAGE_MESSAGES" -> m.t("管理消息", "Manage messages")
    "PIN_MESSAGES" -> m.t("置顶消息", "Pin messages")
    "MENTION_EVERYONE" -> m.t("提及全体成员", "Mention everyone")
    "MANAGE_CHANNELS" -> m.t("管理频道", "Manage channels")
    "MANAGE_CATEGORIES" -> m.t("管理分类", "Manage categories")
    "MANAGE_CHANNEL_PERMISSIONS" -> m.t("管理频道权限", "Manage channel permissions")
    "MANAGE_EMOJIS" -> m.t("管理表情", "Manage emoji")
    "MANAGE_INVITES" -> m.t("管理邀请", "Manage invites")
    "JOIN" -> m.t("加入语音", "Connect to voice")
    "SPEAK" -> m.t("语音发言", "Speak")
    "SHARE_SCREEN" -> m.t("共享屏幕", "Share screen")
    "WEBCAM" -> m.t("使用摄像头", "Use camera")
    "MOVE_MEMBERS" -> m.t("移动语音成员", "Move members")
    "MANAGE_ROLES" -> m.t("管理身份组", "Manage roles")
    "MANAGE_USERS" -> m.t("管理成员", "Manage members")
    "MANAGE_SETTINGS" -> m.t("管理服务器设置", "Manage server settings")
    else -> key.lowercase().replace('_', ' ')
}

/**
 * Matching is exact and case-sensitive. "away" and "idle" share one label, and any other value,
 * such as "Online", shows as offline.
 */
fun statusLabel(m: InoriModel, value: String): String = when (value) {
    "dnd" -> m.t("请勿打扰", "Do not disturb")
    "away", "idle" -> m.t("离开", "Idle")
    "online" -> m.t("在线", "Online")
    else -> m.t("离线", "Offline")
}
