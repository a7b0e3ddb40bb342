/*
 * Wraps a multiline text field so that pasted or dropped content URIs go to a callback as
 * attachments, while ordinary text keeps flowing through onChange. The parent's value and the
 * field's own TextFieldState are kept in step by two effects, with lastPublishedText recording the
 * last text sent either way so echoes are ignored. Attachments arrive by three routes: the content
 * receiver for IME or drag input, the context-menu paste, and Ctrl+V or Shift+Insert. The last two
 * share pasteAttachments and only fall back to normal text paste when the clipboard holds no
 * content URI.
 */
package chat.inorivoice.android

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun AttachmentComposer(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    onAttachment: (Uri) -> Unit,
    modifier: Modifier = Modifier,
    fontSize: Float = 15f,
) {
    // Only the first value seeds this state; later changes to value reach the field solely through
    // the LaunchedEffect below.
    val state = rememberTextFieldState(value)
    val currentOnChange = rememberUpdatedState(onChange)
    val currentOnAttachment = rememberUpdatedState(onAttachment)
    // Holds the text most recently exchanged with the parent, so a value that merely echoes what
    // the field published is not written back.
    var lastPublishedText by remember { mutableStateOf(value) }

    // Apply external value changes that did not originate from this field.
    LaunchedEffect(value) {
        // If the user types "ab", the field publishes "ab" and the parent passes "ab" back, so
        // both checks fail and no edit happens. This avoids replacing the text and resetting the
        // cursor mid-typing.
        if (value != lastPublishedText && value != state.text.toString()) {
            state.edit {
                replace(0, length, value)
            }
        }
        lastPublishedText = value
    }

    // snapshotFlow emits the current text on first collection, so onChange also fires once with
    // the initial text when this starts.
    LaunchedEffect(state) {
        snapshotFlow { state.text.toString() }
            .distinctUntilChanged()
            .collect { text ->
                lastPublishedText = text
                // Read through the updated state so a new lambda from recomposition is used
                // without restarting this collector.
                currentOnChange.value(text)
            }
    }
    val attachmentListener = remember {
        ReceiveContentListener { transferable ->
            transferable.consume { item ->
                val uri = item.uri
                // Only content-scheme URIs are consumed as attachments. Returning false leaves
                // that item in the remainder, which is still handled as ordinary received content.
                if (uri?.scheme == "content") {
                    currentOnAttachment.value(uri)
                    true
                } else {
                    false
                }
            }
        }
    }
    val context = LocalContext.current
    val systemToolbar = LocalTextToolbar.current
    // Paste from the context menu first tries clipboard attachments, then falls back to text paste.
    val toolbar = object : TextToolbar by systemToolbar {
        override fun showMenu(
            rect: Rect,
            onCopyRequested: (() -> Unit)?,
            onPasteRequested: (() -> Unit)?,
            onCutRequested: (() -> Unit)?,
            onSelectAllRequested: (() -> Unit)?,
        ) {
            systemToolbar.showMenu(
                rect = rect,
                onCopyRequested = onCopyRequested,
                onPasteRequested = {
                    if (!pasteAttachments(context, currentOnAttachment.value)) onPasteRequested?.invoke()
                },
                onCutRequested = onCutRequested,
                onSelectAllRequested = onSelectAllRequested,
            )
        }
    }

    CompositionLocalProvider(LocalTextToolbar provides toolbar) {
        BasicTextField(
            state = state,
            modifier = modifier
                .onPreviewKeyEvent { event ->
                    event.type == KeyEventType.KeyDown &&
                        ((event.isCtrlPressed && event.key == Key.V) ||
                            (event.isShiftPressed && event.key == Key.Insert)) &&
                        pasteAttachments(context, currentOnAttachment.value)
                }
                .contentReceiver(attachmentListener)
                .heightIn(min = 44.dp)
                .padding(horizontal = 6.dp, vertical = 12.dp),
            readOnly = false,
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = fontSize.sp,
                lineHeight = (fontSize * 1.45f).sp,
            ),
            lineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = 5),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorator = { innerTextField ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder uses the same font size and 1.45 line height as the input,
                    // which is 21.75sp at the default 15f, so both share a baseline.
                    if (state.text.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge.copy(
                                fontSize = fontSize.sp,
                                lineHeight = (fontSize * 1.45f).sp,
                            ),
                        )
                    }
                    innerTextField()
                }
            },
        )
    }
}

/**
 * Forwards every content-scheme URI on the primary clip and reports whether there was at least
 * one. A missing clip returns false, so the caller falls back to plain text paste.
 */
private fun pasteAttachments(context: Context, onAttachment: (Uri) -> Unit): Boolean {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    val clip = clipboard.primaryClip ?: return false
    // Items without a URI, such as plain text, are dropped. A clip with one text item and two
    // content URIs gives two callbacks and returns true.
    val uris = (0 until clip.itemCount).mapNotNull { index -> clip.getItemAt(index).uri }
        .filter { uri -> uri.scheme == "content" }
    uris.forEach(onAttachment)
    return uris.isNotEmpty()
}
