/*
 * Renders the admin calendar's day picker and working-hours form, and saves the chosen hours for
 * one day through the repository. The caller owns all the state, and these composables only read
 * and write the MutableState holders passed in, so the buttons, fields and save status stay tied
 * to the screen that holds them. The caller also parses the time text and passes in the parsed
 * times and an error flag. Saving checks those values again, calls updateWorkshopDay in a launched
 * coroutine, and bumps the shared refresh counter on success.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renvivia.mobile.data.model.WorkshopDay
import com.renvivia.mobile.data.model.WorkshopDayUpdate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopTimeField

import java.time.LocalDate
import java.time.LocalTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AdminCalendarDateNavigationSection(
    today: LocalDate,
    selectedDate: MutableState<LocalDate>
) {
    SectionLabel("Dia y horario")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // "Ayer" and "Manana" step from the currently selected date rather than from today, so
        // each tap moves one more day, while "Hoy" jumps back to the today value passed in.
        OutlinedButton(
            onClick = { selectedDate.value = selectedDate.value.minusDays(1) },
            modifier = Modifier.weight(1f)
        ) { Text("Ayer") }
        OutlinedButton(
            onClick = { selectedDate.value = today },
            modifier = Modifier.weight(1f)
        ) { Text("Hoy") }
        OutlinedButton(
            onClick = { selectedDate.value = selectedDate.value.plusDays(1) },
            modifier = Modifier.weight(1f)
        ) { Text("Manana") }
    }
}

@Composable
internal fun ColumnScope.AdminCalendarHoursSection(
    isSavingHours: MutableState<Boolean>,
    formMessage: MutableState<String?>,
    hasWorkHoursError: Boolean,
    parsedWorkStart: LocalTime?,
    parsedWorkEnd: LocalTime?,
    workStartTime: MutableState<String>,
    workEndTime: MutableState<String>,
    selectedDateText: String,
    repository: WorkshopRepository,
    error: MutableState<String?>,
    refreshKey: MutableIntState,
    scope: CoroutineScope,
    workshopDay: MutableState<WorkshopDay?>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both fields get hasWorkHoursError, but only the closing field gets the hint text, so the
        // hint appears once under the pair.
        WorkshopTimeField(
            workStartTime.value,
            { workStartTime.value = it },
            "Apertura",
            Modifier.weight(1f),
            hasWorkHoursError
        )
        WorkshopTimeField(
            workEndTime.value,
            { workEndTime.value = it },
            "Cierre",
            Modifier.weight(1f),
            hasWorkHoursError,
            if (hasWorkHoursError) "HH:MM y cierre posterior." else null
        )
    }
    // The click does not look at hasWorkHoursError, so invalid input still reaches
    // saveAdminCalendarHours, which rejects it. Disabling the button while isSavingHours is true
    // stops a second tap from starting a parallel save.
    Button(
        onClick = {
            saveAdminCalendarHours(
                scope = scope,
                startTime = parsedWorkStart,
                endTime = parsedWorkEnd,
                isSavingHours = isSavingHours,
                formMessage = formMessage,
                repository = repository,
                selectedDateText = selectedDateText,
                error = error,
                refreshKey = refreshKey
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isSavingHours.value
    ) { AdminCalendarSavingLabel(isSavingHours.value) }
    // Nothing shows here until workshopDay holds a day whose notes are non-null.
    workshopDay.value?.notes?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    formMessage.value?.let {
        Text(it)
    }
}

@Composable
private fun AdminCalendarSavingLabel(isSavingHours: Boolean) {
    if (isSavingHours) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            Text("Guardando")
        }
    } else {
        Text("Guardar horario del dia")
    }
}

/**
 * Returns at once, because the work runs in a coroutine on the given scope, and results reach the
 * UI only through the state holders.
 */
private fun saveAdminCalendarHours(
    scope: CoroutineScope,
    startTime: LocalTime?,
    endTime: LocalTime?,
    isSavingHours: androidx.compose.runtime.MutableState<Boolean>,
    formMessage: androidx.compose.runtime.MutableState<String?>,
    repository: WorkshopRepository,
    selectedDateText: String,
    error: androidx.compose.runtime.MutableState<String?>,
    refreshKey: androidx.compose.runtime.MutableIntState
) {
    scope.launch {
        // A null time means the caller could not parse the text. Equal times fail too, because
        // isAfter is strict, so 09:00 to 09:00 and 09:00 to 08:30 both stop here without touching
        // isSavingHours.
        if (startTime == null || endTime == null || !endTime.isAfter(startTime)) {
            formMessage.value = "Revisa el horario: usa HH:MM y una hora de cierre posterior a la apertura."
            return@launch
        }
        isSavingHours.value = true
        // Clearing the old message keeps a stale success or error text from showing beside the
        // spinner.
        formMessage.value = null
        runCatching {
            repository.updateWorkshopDay(
                selectedDateText,
                WorkshopDayUpdate(work_start_time = startTime.apiTime(), work_end_time = endTime.apiTime()),
            )
        }
            .onSuccess {
                formMessage.value = "Horario guardado. Los esquemas ya calculan citas con este horario."
                // Raising the counter, for example from 3 to 4, gives anything keyed on refreshKey
                // a new value after each successful save.
                refreshKey.intValue += 1
            }
            .onFailure { saveError ->
                val message = if (saveError.message.orEmpty().contains("401")) {
                    "Tu sesion expiro. Vuelve a iniciar sesion en AVR Admin."
                } else {
                    "Error al guardar: ${saveError.message.orEmpty()}"
                }
                // A failure whose message contains "401" gets the expired-session text, and any
                // other failure shows its own message. The same text goes into both formMessage
                // and the shared error state.
                formMessage.value = message
                error.value = message
            }
        // This runs after either outcome because runCatching keeps the exception from skipping it,
        // so the button is enabled again.
        isSavingHours.value = false
    }
}
