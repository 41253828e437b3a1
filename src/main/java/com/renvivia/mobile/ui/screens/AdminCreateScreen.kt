/*
 * Builds the screen for creating a workshop entry, where a vehicle is picked or created and a task
 * is planned for it. All form state lives in this composable. Validation flags and the filtered
 * vehicle list are derived from that state on every recomposition. The states are handed as
 * MutableState to vehicleSection and taskSection, so those sections can write back into the same
 * values. Mechanics, vehicles and task templates each load once in their own effect. The private
 * helpers format vehicle labels, match vehicles against the search text and compute the initial
 * duration and the task summary text.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.TaskPriority
import com.renvivia.mobile.data.model.TaskTemplate
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.label
import com.renvivia.mobile.ui.components.toWorkshopLocalTimeOrNull
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

@Composable
fun AdminCreateScreen(
    repository: WorkshopRepository,
    initialDate: String? = null,
    initialStartTime: String? = null,
    initialEndTime: String? = null,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val plate = remember { mutableStateOf("5678DEF") }
    val brand = remember { mutableStateOf("Seat") }
    val model = remember { mutableStateOf("Leon") }
    val customer = remember { mutableStateOf("Cliente") }
    val vehicleId = remember { mutableStateOf<Int?>(null) }
    val vehicles = remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    val selectedVehicle = remember { mutableStateOf<Vehicle?>(null) }
    val vehicleQuery = remember { mutableStateOf("") }
    val vehiclesExpanded = remember { mutableStateOf(false) }
    val showNewVehicleForm = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("Diagnostico") }
    val description = remember { mutableStateOf("") }
    // Keyed on the initial times, so a different slot recomputes the estimate. If the times parse
    // as 09:00 and 10:30, the estimate starts as "90". If either time is missing, fails to parse
    // or is not before the other, it starts as "45".
    val estimatedMinutes = remember(initialStartTime, initialEndTime) {
        mutableStateOf(initialDurationMinutes(initialStartTime, initialEndTime)?.toString() ?: "45")
    }
    // Falls back to today's date in ISO form, which is the same form that LocalDate.parse later
    // checks.
    val scheduledDate = remember(initialDate) { mutableStateOf(initialDate ?: LocalDate.now().toString()) }
    val plannedStartTime = remember(initialStartTime) { mutableStateOf(initialStartTime.orEmpty()) }
    val plannedEndTime = remember(initialEndTime) { mutableStateOf(initialEndTime.orEmpty()) }
    val message = remember { mutableStateOf<String?>(null) }
    val mechanics = remember { mutableStateOf<List<User>>(emptyList()) }
    val selectedMechanic = remember { mutableStateOf<User?>(null) }
    val taskTemplates = remember { mutableStateOf<List<TaskTemplate>>(emptyList()) }
    val mechanicsExpanded = remember { mutableStateOf(false) }
    val selectedPriority = remember { mutableStateOf(TaskPriority.Medium) }
    val priorityExpanded = remember { mutableStateOf(false) }
    val showTaskDetails = remember { mutableStateOf(false) }
    val isLoadingMechanics = remember { mutableStateOf(true) }
    val isLoadingVehicles = remember { mutableStateOf(true) }
    // These two errors are delegated vars because messageSection only reads them as plain strings.
    // The other states are passed whole so the sections can change them.
    var mechanicsError by remember { mutableStateOf<String?>(null) }
    var vehiclesError by remember { mutableStateOf<String?>(null) }
    val isSavingVehicle = remember { mutableStateOf(false) }
    val isSavingTask = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }

    val parsedEstimatedMinutes = estimatedMinutes.value.toIntOrNull()
    // A blank field is not an error. Any filled value that is not a positive integer, such as "0",
    // "-5" or "abc", is an error.
    val estimatedMinutesError = estimatedMinutes.value.isNotBlank() && (parsedEstimatedMinutes == null || parsedEstimatedMinutes <= 0)
    // LocalDate.parse accepts only ISO year-month-day text. Any other text, or a day that does not
    // exist, makes the date invalid.
    val scheduledDateError = runCatching { LocalDate.parse(scheduledDate.value) }.isFailure
    val normalizedStartTime = normalizedTimeOrNull(plannedStartTime.value)
    val normalizedEndTime = normalizedTimeOrNull(plannedEndTime.value)
    // Both times blank is valid. Once either time is filled, both must parse and start must be
    // strictly before end, so 10:00 to 10:00 is an error.
    val plannedTimeError = (plannedStartTime.value.isNotBlank() || plannedEndTime.value.isNotBlank()) && (
        normalizedStartTime == null ||
            normalizedEndTime == null ||
            !normalizedStartTime.isBefore(normalizedEndTime)
        )
    // Saving is blocked while a save is in flight, until a vehicle id is set, while the title is
    // blank, and while any derived validation flag is on.
    val canSaveTask = !isSavingTask.value &&
        vehicleId.value != null &&
        title.value.isNotBlank() &&
        !estimatedMinutesError &&
        !scheduledDateError &&
        !plannedTimeError
    // The search runs over the whole loaded list, and then at most 25 matches are kept for the
    // dropdown.
    val filteredVehicles = vehicles.value
        .filter { vehicle ->
            matchesVehicleQuery(vehicle, vehicleQuery.value)
        }
        .take(25)

    // Each effect is keyed on Unit, so it runs once on first composition. Each effect records its
    // own failure, so one failed load does not hide the others.
    LaunchedEffect(Unit) {
        // Only active users with the Mechanic role are offered. The first one is preselected, and
        // the selection is null when the list is empty.
        runCatching { repository.users().filter { it.active && it.role == UserRole.Mechanic } }
            .onSuccess {
                mechanics.value = it
                selectedMechanic.value = it.firstOrNull()
            }
            .onFailure { mechanicsError = it.message }
        // The loading flag is cleared whether the load succeeded or failed.
        isLoadingMechanics.value = false
    }
    LaunchedEffect(Unit) {
        runCatching { repository.vehicles() }
            .onSuccess { vehicles.value = it }
            .onFailure { vehiclesError = it.message }
        isLoadingVehicles.value = false
    }
    // A failure here is not recorded, so the templates list simply stays empty.
    LaunchedEffect(Unit) {
        runCatching { repository.taskTemplates() }
            .onSuccess { taskTemplates.value = it }
    }

    WorkshopScreen(
        title = "Nueva entrada",
        subtitle = "Planifica tarea sobre coche existente o nuevo",
        onBack = onBack
    ) {
        LazyColumn(
            contentPadding = PaddingValues(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                vehicleSection(
                    scope = scope,
                    repository = repository,
                    vehicleQuery = vehicleQuery,
                    isLoadingVehicles = isLoadingVehicles,
                    vehicles = vehicles,
                    vehiclesExpanded = vehiclesExpanded,
                    filteredVehicles = filteredVehicles,
                    selectedVehicle = selectedVehicle,
                    vehicleId = vehicleId,
                    showNewVehicleForm = showNewVehicleForm,
                    plate = plate,
                    brand = brand,
                    model = model,
                    customer = customer,
                    isSavingVehicle = isSavingVehicle,
                    formError = formError,
                    message = message
                )
            }

            item {
        taskSection(
            initialDate = initialDate,
            initialStartTime = initialStartTime,
            initialEndTime = initialEndTime,
            estimatedMinutes = estimatedMinutes,
            estimatedMinutesError = estimatedMinutesError,
            scheduledDate = scheduledDate,
            scheduledDateError = scheduledDateError,
            scope = scope,
            canSaveTask = canSaveTask,
            repository = repository,
            parsedEstimatedMinutes = parsedEstimatedMinutes,
            normalizedStartTime = normalizedStartTime,
            normalizedEndTime = normalizedEndTime,
            plannedStartTime = plannedStartTime,
            plannedEndTime = plannedEndTime,
            title = title,
            formError = formError,
            taskTemplates = taskTemplates,
            description = description,
            selectedPriority = selectedPriority,
            selectedMechanic = selectedMechanic,
            showTaskDetails = showTaskDetails,
            plannedTimeError = plannedTimeError,
            priorityExpanded = priorityExpanded,
            isLoadingMechanics = isLoadingMechanics,
            mechanicsExpanded = mechanicsExpanded,
            mechanics = mechanics,
            vehicleId = vehicleId,
            isSavingTask = isSavingTask,
            message = message
        )
            }

            item {
        messageSection(
            mechanicsError = mechanicsError,
            vehiclesError = vehiclesError,
            formError = formError,
            message = message
        )
            }
        }
    }
}

private fun normalizedTimeOrNull(value: String): LocalTime? =
    value.toWorkshopLocalTimeOrNull()

// Pads HH:mm to HH:mm:ss
internal fun LocalTime.apiTime(): String =
    toString().let { if (it.length == 5) "$it:00" else it }

/**
 * Combines brand, model, plate and the customer label into one line for display.
 */
private fun Vehicle.summaryLabel() = "$brand $model - $license_plate - ${customerLabel()}"

internal fun Vehicle.detailLabel() = "$brand $model ($license_plate) - ${customerLabel()}"

/**
 * A client reference takes precedence over the customer name, so a reference of 12 renders as
 * "Cliente #12".
 */
private fun Vehicle.customerLabel() =
    client_reference?.let { "Cliente #$it" } ?: customer_name

/**
 * A query that is blank after trimming matches every vehicle. Otherwise the vehicle matches if any
 * non-null field contains the trimmed query, ignoring case, so "def" matches the plate "5678DEF".
 */
private fun matchesVehicleQuery(vehicle: Vehicle, query: String): Boolean {
    val normalized = query.trim()
    if (normalized.isBlank()) return true
    return listOfNotNull(
        vehicle.license_plate,
        vehicle.brand,
        vehicle.model,
        vehicle.customer_name,
        vehicle.client_reference,
        vehicle.client_name,
        vehicle.vin
    ).any { it.contains(normalized, ignoreCase = true) }
}

internal fun taskSummaryText(
    scheduledDate: String,
    startTime: String,
    endTime: String,
    estimatedMinutes: String,
    priority: TaskPriority,
    mechanicName: String?
): String {
    // take(5) keeps only hours and minutes, so "09:00:00" shows as "09:00". If either time is
    // blank, the label is "sin hora".
    val timeLabel = if (startTime.isBlank() || endTime.isBlank()) "sin hora" else "${startTime.take(5)}-${endTime.take(5)}"
    val minutesLabel = if (estimatedMinutes.isBlank()) "sin estimacion" else estimatedMinutes
    // A null mechanic name is shown as "Sin asignar".
    return "$scheduledDate - $timeLabel - $minutesLabel min - ${priority.label()} - ${mechanicName ?: "Sin asignar"}"
}

/**
 * Returns null when either time is missing or unparseable, or when end is not after start. A slot
 * from 23:00 to 01:00 therefore gives null, not a span across midnight.
 */
private fun initialDurationMinutes(startTime: String?, endTime: String?): Int? {
    val start = normalizedTimeOrNull(startTime.orEmpty()) ?: return null
    val end = normalizedTimeOrNull(endTime.orEmpty()) ?: return null
    return if (start.isBefore(end)) ChronoUnit.MINUTES.between(start, end).toInt() else null
}

/** Load errors, the form error and the last confirmation; nothing shows while all are empty. */
@Composable
private fun messageSection(mechanicsError: String?, vehiclesError: String?, formError: MutableState<String?>, message: MutableState<String?>) {
    // Errors are shown in this order: mechanics, then vehicles, then the form. The confirmation
    // message follows in the primary color.
    val errors = listOfNotNull(mechanicsError, vehiclesError, formError.value)
    if (errors.isEmpty() && message.value == null) return
    WorkshopCard {
        errors.forEach { Text(it, color = MaterialTheme.colorScheme.error) }
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    }
}
