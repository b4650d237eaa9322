/*
 * Provides the app's shared form inputs: a labelled single-line text field, a date field and a
 * pill-shaped single-choice selector. The two text fields take their colours from fieldColors, so
 * both look the same and both follow the theme. Each input is controlled. It shows whatever value
 * the caller passes and reports changes through a callback, without keeping its own copy.
 * DateField keeps one piece of local state, a flag that shows its picker dialog. Dates go both in
 * and out as yyyy-MM-dd text.
 */
package com.symedex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.appBorder
import com.symedex.app.ui.theme.appSurface
import com.symedex.app.ui.theme.appSurfaceRaised
import com.symedex.app.ui.theme.appTextMuted
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = appSurface, unfocusedContainerColor = appSurface,
    focusedBorderColor = accent, unfocusedBorderColor = appBorder,
)

/** Single-line labelled text field. */
@Composable
fun FormField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    // fillMaxWidth is added after the caller's modifier, so the field always stretches to the
    // width it is given.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
    )
}

/**
 * Date as yyyy-MM-dd text: typed directly, or chosen in the date picker behind the calendar
 * button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    // Remembered per field, so the open picker survives recomposition. It is true only from a
    // calendar tap until OK, Cancel or a dismissal.
    var picking by remember { mutableStateOf(false) }
    // Typed text goes to onChange exactly as entered. Only the picker path turns a choice into
    // yyyy-MM-dd text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text("yyyy-MM-dd") },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
        trailingIcon = {
            IconButton(onClick = { picking = true }) {
                // The button shows only an icon, so this description gives it a spoken label.
                Icon(Icons.Outlined.CalendarMonth, contentDescription = tr.common.chooseDate)
            }
        },
    )
    // The picker state lives only inside this branch and is dropped on close. Each opening
    // therefore starts from the field's current text, not from an earlier pick.
    if (picking) {
        // The picker works in UTC midnight milliseconds.
        val initial = runCatching { LocalDate.parse(value) }.getOrNull()
        // Text that does not parse, including empty or partly typed text, gives null here and
        // opens the picker with no selection. Using UTC start of day keeps the picker's day equal
        // to the text's day, whatever the device zone.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = initial?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        )
        // Every button and dismissal clears picking, which removes this dialog and its state.
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // This reads the millis back in UTC to mirror the conversion above.
                        // Reading in a zone behind UTC would land on the evening before and shift
                        // the result by one day. If nothing is selected, onChange is not called.
                        onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                    }
                    picking = false
                }) { Text(tr.common.ok) }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text(tr.common.cancel) } },
        ) {
            // The dialog shares state with the OK button, which reads selectedDateMillis from it.
            DatePicker(state)
        }
    }
}

/** Pill of options where one is selected. */
@Composable
fun <T> SegmentedPill(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background is drawn before the padding, so a 4dp band of the raised surface rings the
    // segments.
    Row(
        modifier
            .fillMaxWidth()
            .background(appSurfaceRaised, CircleShape)
            .padding(4.dp),
    ) {
        options.forEach { (key, label) ->
            val on = key == selected
            // Every segment has weight 1f, so all share the width equally; with three options each
            // takes a third of the inner width. If selected equals no key, nothing is highlighted.
            // Tapping the selected segment still calls onSelect.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp)
                    .background(if (on) accent else Color.Transparent, CircleShape)
                    .clickable { onSelect(key) },
                contentAlignment = Alignment.Center,
            ) {
                // Text on the selected segment is white against the accent fill; the others are
                // muted.
                Text(
                    label,
                    color = if (on) Color.White else appTextMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
