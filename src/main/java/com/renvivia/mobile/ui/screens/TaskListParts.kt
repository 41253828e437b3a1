/*
 * Small Compose pieces for the task list. They cover a form label, a shared single-line field, the
 * status and search card, the overdue summary, the loading, error and empty messages, and the
 * header of a vehicle's task group. The card contents emit bare Text, FlowRow and Row children
 * with no container of their own, so the caller's Column or card lays them out. No piece holds
 * state: the filter, the search text and the tags come in as values, and every user action goes
 * back through a callback, so the caller owns and updates them.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.TaskStatus
import com.renvivia.mobile.data.model.WorkshopTask
import com.renvivia.mobile.ui.components.label
import com.renvivia.mobile.ui.theme.WorkshopDanger

@Composable
internal fun CreateTaskLabel() {
    Text("Nueva tarea")
}

// The task list's single-line text field with a placeholder and a hint below it.
@Composable
internal fun WorkshopTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    isError: Boolean,
    supportingText: String,
    modifier: Modifier = Modifier,
) {
    // isError only recolours the field; the text under it is always supportingText, so the caller
    // must pass an error message itself when it wants one shown.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        isError = isError,
        supportingText = { Text(supportingText) },
        singleLine = true,
        modifier = modifier,
    )
}

// Status filter chips (null = every status), the search field and the search tags.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SearchFilterCardContent(
    filter: TaskStatus?,
    onFilterChange: (TaskStatus?) -> Unit,
    searchInput: String,
    onSearchInputChange: (String) -> Unit,
    searchTags: List<String>,
    onAddSearchTag: () -> Unit,
    onRemoveSearchTag: (String) -> Unit,
) {
    Text("Estado y busqueda", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Todas is the only way back to no filter: it is selected while filter is null, and
        // tapping it sends null.
        FilterChip(selected = filter == null, onClick = { onFilterChange(null) }, label = { Text("Todas") })
        // There is one chip per TaskStatus entry, in declaration order; tapping the chip already
        // selected sends the same status again rather than clearing it.
        TaskStatus.entries.forEach { status ->
            FilterChip(selected = filter == status, onClick = { onFilterChange(status) }, label = { Text(status.label()) })
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Neither the keyboard Search action nor the Anadir button passes the text, so
        // onAddSearchTag has to read it from the searchInput state the caller holds.
        OutlinedTextField(
            value = searchInput,
            onValueChange = onSearchInputChange,
            label = { Text("Buscar") },
            placeholder = { Text("Matricula, cliente, tarea...") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onAddSearchTag() }),
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onAddSearchTag) { Text("Anadir") }
    }
    // With no tags the row is not emitted at all, so it leaves no empty gap under the search
    // field.
    if (searchTags.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tap anywhere on a chip, not only on the close icon, removes its tag; only the tag
            // string is passed back, so equal tags can be told apart only by the caller.
            searchTags.forEach { tag ->
                InputChip(
                    selected = true,
                    onClick = { onRemoveSearchTag(tag) },
                    label = { Text(tag) },
                    trailingIcon = { Icon(Icons.Default.Close, contentDescription = "Quitar $tag") },
                )
            }
        }
    }
}

@Composable
internal fun OverdueCardContent(overdueTasks: List<WorkshopTask>) {
    // An empty list still shows Atrasadas: 0 with no rows below it; whether the card appears at
    // all is up to the caller.
    Text(
        "Atrasadas: ${overdueTasks.size}",
        color = WorkshopDanger,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
    overdueTasks.forEach { task ->
        Text(
            "${task.title} - ${task.vehicle_license_plate} - ${taskDateLabel(task.scheduled_date, task.status)}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun LoadingCardContent() {
    Text("Cargando tareas...")
}

@Composable
internal fun ErrorCardContent(error: String?) {
    Text(error ?: "No se pudieron cargar las tareas.", color = WorkshopDanger)
}

@Composable
internal fun EmptyCardContent() {
    Text("No hay tareas para este dia.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

// The vehicle's plate, label and customer, taken from the group's first task.
@Composable
internal fun VehicleTaskHeaderContent(vehicle: WorkshopTask, group: VehicleTaskGroup) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(
            "${vehicle.vehicle_license_plate} - ${vehicle.vehicle_label}",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // listOfNotNull drops a missing customer name or reference, so no empty segment appears
        // between the dashes; with no customer name, reference R-7 and 3 tasks the line reads R-7
        // - 3 tareas.
        Text(
            listOfNotNull(vehicle.customer_name, vehicle.client_reference, "${group.tasks.size} tareas").joinToString(" - "),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
