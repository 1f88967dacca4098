/*
 * Shows a blocking analytics-consent dialog only while Analytics reports no decision; either
 * button records the choice through Analytics and hides the dialog for this composition.
 */
package com.valbero.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.valbero.app.util.Analytics

/** 统计同意弹窗：未决定过时弹出，点任一按钮即记录数据使用意愿。 */
@Composable
fun AnalyticsConsentGate() {
    // 未决定过才弹。
    var show by remember { mutableStateOf(!Analytics.isDecided()) }
    // isDecided is read only when the state is first remembered; after that, only the buttons hide
    // the dialog.
    if (!show) return
    AlertDialog(
        onDismissRequest = {},                 // 不可点外部关闭，必须做出选择
        title = { Text("分析与诊断透明度") },
        text = { Text("是否允许 valbero 收集应用使用信息用于调试和统计？") },
        confirmButton = {
            TextButton(onClick = { Analytics.grant(); show = false }) { Text("同意") }
        },
        dismissButton = {
            TextButton(onClick = { Analytics.revoke(); show = false }) { Text("拒绝") }
        }
    )
}
