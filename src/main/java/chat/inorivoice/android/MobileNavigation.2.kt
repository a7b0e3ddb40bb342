package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

// Small state readers and writers used by the mobile root screen, plus the navigate-back and back
// handlers that move the page and tab state and load messages when a chat is left.

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag6(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag9(state: MutableState<Boolean>): Boolean = state.value

private fun readFlag12(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag15(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText18(state: MutableState<String>): String = state.value

private fun readText21(state: MutableState<String>): String = state.value

private fun readFlag25(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun navigateBack(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    model: InoriModel,
    returnTab: MutableState<String>,
    restoreTab: MutableState<String>,
) {
    // Keyboard and focus are dropped on every back press, even when no branch below matches.
    keyboardController?.hide()
    focusManager.clearFocus()
    // Branches are tried in order and only the first match runs, so one back press undoes one
    // level: an open thread, then settings, then any other page, then the you or notifications
    // tab.
    when {
        model.thread != null && model.page == "chat" -> {
            model.thread = null
            // Runs after thread is set to null, so the load sees no thread.
            model.run { model.loadMessages() }
        }

        model.page == "settings" -> {
            model.page = "channels"
            // Settings returns to the tab held in returnTab, not restoreTab.
            model.tab = readText21(returnTab)
        }

        model.page != "channels" -> model.page = "channels"
        // Reached only on the channels page; on any other tab this does nothing.
        model.tab == "you" || model.tab == "notifications" -> model.tab = readText18(restoreTab)
    }
}

private fun back(
    pageExit: PageExit,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    model: InoriModel,
    returnTab: MutableState<String>,
    restoreTab: MutableState<String>,
) {
    pageExit.back {
        navigateBack(keyboardController, focusManager, model, returnTab, restoreTab)
    }
}
