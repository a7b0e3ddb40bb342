/*
 * Checks whether the app holds camera permission and defines a dialog for when that access is
 * blocked. The dialog offers to open this app's page in system settings or to cancel. Each visible
 * string passes a Chinese and an English version to m.t. The dialog never hides itself: the caller
 * shows it and must hide it when dismiss is called.
 */
package chat.inorivoice.android

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.PermissionChecker

/**
 * True only when PermissionChecker reports PERMISSION_GRANTED. Any other result gives false.
 */
fun cameraPermissionAllowed(context: Context): Boolean =
    PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PermissionChecker.PERMISSION_GRANTED

@Composable
fun CameraPermissionDialog(m: InoriModel, dismiss: () -> Unit) {
    // Read during composition so the button's click handler has a Context for startActivity.
    val context = LocalContext.current
    // Tapping outside, Cancel, and the settings button all end in the caller's dismiss callback.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
                dismiss()
            }) {
                Text(m.t("打开应用设置", "Open app settings"))
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                Text(m.t("取消", "Cancel"))
            }
        },
        title = {
            Text(m.t("摄像头访问被系统阻止", "Camera access blocked"))
        },
        text = {
            Text(
                m.t(
                    "请在应用权限中允许 Inori 在使用期间访问摄像头，然后返回并重新开启摄像头。",
                    "Allow camera access while using Inori in app permissions, then return and turn the camera on again.",
                ),
            )
        },
    )
}
