/*
 * Shared form controls: themed buttons, text fields, a generic dropdown, button-styled picker
 * fields, date and time text fields with format placeholders, and a day stepper backed by the
 * platform date dialog. The date and time fields merge three alternative helper-text parameters
 * into one private FormatField. WorkshopDatePicker opens datePickerDialog, which converts between
 * LocalDate months and the dialog's 0-based months and sets the dialog's lower and upper bounds.
 * The time parser trims date prefixes from the text before parsing with a lenient pattern, and a
 * second top-level function exposes the same parse under its own JVM name.
 */
package com.renvivia.mobile.ui.components

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.ui.theme.WorkshopBorder
import com.renvivia.mobile.ui.theme.WorkshopDanger
import com.renvivia.mobile.ui.theme.WorkshopPrimary
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The container color defaults to the primary theme color, and callers can override it.
 */
@Composable
fun WorkshopButton(
    text: String,
    modifier: Modifier = Modifier,
    containerColor: Color = WorkshopPrimary,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The arguments are given by position and follow Button's parameter order: onClick, then
    // modifier, then enabled.
    Button(onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(containerColor = containerColor)) { Text(text) }
}

@Composable
fun WorkshopSecondaryButton(text: String, modifier: Modifier = Modifier.fillMaxWidth(), onClick: () -> Unit) {
    OutlinedButton(onClick, modifier) { Text(text) }
}

@Composable
fun WorkshopTextField(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(value, onValueChange, modifier, label = { Text(label) }, singleLine = singleLine, minLines = minLines)
}

/** A button showing the chosen value that opens a menu of (label, value) options. */
@Composable
fun <T> WorkshopSpinnerField(
    label: String,
    value: String,
    expanded: MutableState<Boolean>,
    options: List<Pair<String, T>>,
    onSelected: (T) -> Unit,
) {
    // The Box anchors the DropdownMenu to the button, so the menu opens at the button.
    Box {
        // The caller owns the expanded state, so it can open or close the menu from outside; a tap
        // here only sets it to true.
        OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) { Text("$label: $value") }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // Each Pair supplies the text shown and the value passed to onSelected; after a pick,
            // the menu closes.
            options.forEach { (text, option) ->
                DropdownMenuItem(text = { Text(text) }, onClick = {
                    onSelected(option)
                    expanded.value = false
                })
            }
        }
    }
}

/** A read-only field shown as a button; a tap runs onClick (which opens a picker dialog). */
@Composable
fun PickerField(label: String, value: String, modifier: Modifier = Modifier, isError: Boolean = false, onClick: () -> Unit) {
    // When isError is set, both the border and the text switch to the danger color.
    OutlinedButton(onClick, modifier, border = BorderStroke(1.dp, if (isError) WorkshopDanger else WorkshopBorder)) {
        // A blank value shows as a dash, so an empty field reads "Fecha: -".
        Text("$label: ${value.ifBlank { "-" }}", color = if (isError) WorkshopDanger else Color.Unspecified)
    }
}

/** The helper text below has three names among the callers; whichever is given shows. */
@Composable
fun WorkshopDateField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    supportingText: String? = null,
    errorText: String? = null,
    errorHint: String? = null,
) = FormatField(value, onValueChange, label, modifier, isError, supportingText ?: errorText ?: errorHint, "YYYY-MM-DD")

/**
 * This field does no validation. The caller decides isError, and the field only adds the "HH:MM"
 * placeholder and the helper text.
 */
@Composable
fun WorkshopTimeField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    supportingText: String? = null,
    errorText: String? = null,
    errorHint: String? = null,
) = FormatField(value, onValueChange, label, modifier, isError, supportingText ?: errorText ?: errorHint, "HH:MM")

/**
 * The placeholder shows only while the value is empty. The supporting-text slot is filled only
 * when some helper text was given.
 */
@Composable
private fun FormatField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier, isError: Boolean, help: String?, placeholder: String) {
    OutlinedTextField(
        value, onValueChange, modifier,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        isError = isError,
        singleLine = true,
        supportingText = help?.let { { Text(it) } },
    )
}

/** The chosen day with buttons to step a day back (not before minimumDate) or forward, or pick one in a dialog. */
@Composable
fun WorkshopDatePicker(label: String, selectedDate: LocalDate, minimumDate: LocalDate, onDateSelected: (LocalDate) -> Unit) {
    // The context is read during composition because the click lambda that builds the dialog
    // cannot read LocalContext.
    val context = LocalContext.current
    PickerField(label, selectedDate.toString(), Modifier.fillMaxWidth()) {
        // No maximum is passed, so the dialog enforces only the lower bound.
        datePickerDialog(context, selectedDate, minimumDate, null, onDateSelected)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The back button is disabled once the selected date reaches minimumDate. For example,
        // with both at 2024-05-01 the button is off. Stepping forward has no limit.
        OutlinedButton({ onDateSelected(selectedDate.minusDays(1)) }, enabled = selectedDate > minimumDate) { Text("Dia anterior") }
        OutlinedButton({ onDateSelected(selectedDate.plusDays(1)) }) { Text("Dia siguiente") }
    }
}

/**
 * Builds and shows a DatePickerDialog opened at initial, with optional bounds.
 */
private fun datePickerDialog(context: Context, initial: LocalDate, min: LocalDate?, max: LocalDate?, onPicked: (LocalDate) -> Unit) {
    // The dialog counts months from 0. May (monthValue 5) is passed as 4, and a picked month of 4
    // comes back as LocalDate month 5.
    val dialog = DatePickerDialog(context, { _, y, m, d -> onPicked(LocalDate.of(y, m + 1, d)) }, initial.year, initial.monthValue - 1, initial.dayOfMonth)
    // DatePicker bounds are epoch milliseconds, so each date is taken at the start of its day in
    // the device's time zone.
    fun millis(date: LocalDate) = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    min?.let { dialog.datePicker.minDate = millis(it) }
    // The maximum is set to one millisecond before the next day starts, so the whole max day stays
    // selectable.
    max?.let { dialog.datePicker.maxDate = millis(it.plusDays(1)) - 1 }
    dialog.show()
}

/**
 * "H" accepts one- or two-digit hours and the seconds are optional, so "9:05" and "18:00:30" parse
 * but "18" does not.
 */
private val workshopTimeFormat = DateTimeFormatter.ofPattern("H:mm[:ss]")

/** Reads "HH:MM", "HH:MM:SS" or the time part of a date-time ("2024-05-01T18:00:00"); null otherwise. */
fun String?.toWorkshopLocalTimeOrNull(): LocalTime? {
    // Null input returns null. substringAfter keeps the whole string when the delimiter is
    // missing. "2024-05-01T18:00:00" becomes "18:00:00", "2024-05-01 18:00" becomes "18:00", and
    // take(8) cuts "18:00:00.123" to "18:00:00".
    val text = this?.trim()?.substringAfter('T')?.substringAfter(' ')?.take(8) ?: return null
    // A parse failure becomes null instead of an exception.
    return runCatching { LocalTime.parse(text, workshopTimeFormat) }.getOrNull()
}

/**
 * The extension above also compiles to a static method taking a String, so this function needs a
 * different JVM name to avoid a signature clash.
 */
@JvmName("parseWorkshopLocalTimeOrNull")
fun toWorkshopLocalTimeOrNull(value: String?): LocalTime? = value.toWorkshopLocalTimeOrNull()
