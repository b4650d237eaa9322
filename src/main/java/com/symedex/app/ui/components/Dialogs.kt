package com.symedex.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.appSurface
import com.symedex.app.ui.theme.appTextMuted
import com.symedex.app.ui.theme.expense

/**
 * Asks before an action. Confirming runs onConfirm and then closes the dialog. The body may be
 * passed as body, message or text, and the close callback as onDismiss or dismiss.
 */
@Composable
fun ConfirmDialog(
    title: String,
    body: String = "",
    message: String = body,
    text: String = message,
    confirmLabel: String = tr.common.delete,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit = {},
    dismiss: () -> Unit = onDismiss,
) {
    AlertDialog(
        onDismissRequest = dismiss,
        containerColor = appSurface,
        title = { Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
        text = { Text(text, color = appTextMuted, fontSize = 14.sp) },
        confirmButton = {
            TextButton(onClick = { onConfirm(); dismiss() }) { Text(confirmLabel, color = expense) }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text(tr.common.cancel) } },
    )
}

/**
 * Dialog holding a form. Screens name the same four things in different ways (saveLabel /
 * confirmLabel / actionLabel, canSave / enabled / confirmEnabled / canSubmit, onDismiss / dismiss,
 * onSave / onConfirm / onSubmit); each later name defaults to the earlier one, so whichever a
 * caller passes reaches the last of its chain, which the dialog uses.
 */
@Composable
fun FormDialog(
    title: String,
    saveLabel: String = tr.common.save,
    confirmLabel: String = saveLabel,
    actionLabel: String = confirmLabel,
    canSave: Boolean = true,
    enabled: Boolean = canSave,
    confirmEnabled: Boolean = enabled,
    canSubmit: Boolean = confirmEnabled,
    onDismiss: () -> Unit = {},
    dismiss: () -> Unit = onDismiss,
    onSave: () -> Unit = {},
    onConfirm: () -> Unit = onSave,
    onSubmit: () -> Unit = onConfirm,
    content: @Composable ColumnScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = dismiss,
        containerColor = appSurface,
        title = { Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        },
        confirmButton = {
            TextButton(onClick = onSubmit, enabled = canSubmit) { Text(actionLabel) }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text(tr.common.cancel) } },
    )
}

/** Single choice from (key, label) pairs; choosing one reports its key and closes. */
@Composable
fun OptionSheet(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = appSurface,
        title = { Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                options.forEach { (key, label) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable { onSelect(key); onDismiss() },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = key == selected, onClick = null)
                        Text(label, fontSize = 15.sp)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr.common.cancel) } },
    )
}
