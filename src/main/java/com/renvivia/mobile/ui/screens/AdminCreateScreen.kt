package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
    var plate by remember { mutableStateOf("5678DEF") }
    var brand by remember { mutableStateOf("Seat") }
    var model by remember { mutableStateOf("Leon") }
    var customer by remember { mutableStateOf("Cliente") }
    var vehicleId by remember { mutableStateOf<Int?>(null) }
    var vehicles by remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    var selectedVehicle by remember { mutableStateOf<Vehicle?>(null) }
    var vehicleQuery by remember { mutableStateOf("") }
    var vehiclesExpanded by remember { mutableStateOf(false) }
    var showNewVehicleForm by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("Diagnostico") }
    var description by remember { mutableStateOf("") }
    // Keyed on the initial times so a new slot recomputes the estimate. A 09:00–10:30 slot gives
    // "90". Without a valid slot it falls back to "45".
    var estimatedMinutes by remember(initialStartTime, initialEndTime) {
        mutableStateOf(initialDurationMinutes(initialStartTime, initialEndTime)?.toString() ?: "45")
    }
    // LocalDate.toString() gives ISO yyyy-MM-dd, the same format LocalDate.parse checks below.
    var scheduledDate by remember(initialDate) { mutableStateOf(initialDate ?: LocalDate.now().toString()) }
    var plannedStartTime by remember(initialStartTime) { mutableStateOf(initialStartTime.orEmpty()) }
    var plannedEndTime by remember(initialEndTime) { mutableStateOf(initialEndTime.orEmpty()) }
    var message by remember { mutableStateOf<String?>(null) }
    var mechanics by remember { mutableStateOf<List<User>>(emptyList()) }
    var selectedMechanic by remember { mutableStateOf<User?>(null) }
    var taskTemplates by remember { mutableStateOf<List<TaskTemplate>>(emptyList()) }
    var mechanicsExpanded by remember { mutableStateOf(false) }
    var selectedPriority by remember { mutableStateOf(TaskPriority.Medium) }
    var priorityExpanded by remember { mutableStateOf(false) }
    var showTaskDetails by remember { mutableStateOf(false) }
    var isLoadingMechanics by remember { mutableStateOf(true) }
    var isLoadingVehicles by remember { mutableStateOf(true) }
    var mechanicsError by remember { mutableStateOf<String?>(null) }
    var vehiclesError by remember { mutableStateOf<String?>(null) }
    var isSavingVehicle by remember { mutableStateOf(false) }
    var isSavingTask by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }

    val parsedEstimatedMinutes = estimatedMinutes.toIntOrNull()
    // A blank estimate is allowed. Only non-numeric text, zero or a negative value counts as an
    // error.
    val estimatedMinutesError = estimatedMinutes.isNotBlank() && (parsedEstimatedMinutes == null || parsedEstimatedMinutes <= 0)
    // Any text LocalDate.parse rejects is an error, including a blank date.
    val scheduledDateError = runCatching { LocalDate.parse(scheduledDate) }.isFailure
    val normalizedStartTime = normalizedTimeOrNull(plannedStartTime)
    val normalizedEndTime = normalizedTimeOrNull(plannedEndTime)
    // Times are optional only when both are blank. Once either is typed, both must parse and start
    // must be strictly before end, so 10:00–10:00 fails.
    val plannedTimeError = (plannedStartTime.isNotBlank() || plannedEndTime.isNotBlank()) && (
        normalizedStartTime == null ||
            normalizedEndTime == null ||
            !normalizedStartTime.isBefore(normalizedEndTime)
        )
    // A task can only be saved against a vehicle id, so the user must pick or create a vehicle
    // first.
    val canSaveTask = !isSavingTask &&
        vehicleId != null &&
        title.isNotBlank() &&
        !estimatedMinutesError &&
        !scheduledDateError &&
        !plannedTimeError
    // Matching runs over the whole list before the cap, so a query can still reach vehicles beyond
    // the first 25.
    val filteredVehicles = vehicles
        .filter { vehicle ->
            matchesVehicleQuery(vehicle, vehicleQuery)
        }
        .take(25)

    LaunchedEffect(Unit) {
        // Only active users with the mechanic role are offered.
        runCatching { repository.users().filter { it.active && it.role == UserRole.Mechanic } }
            .onSuccess {
                mechanics = it
                // The first mechanic is preselected. An empty list leaves no mechanic assigned.
                selectedMechanic = it.firstOrNull()
            }
            .onFailure { mechanicsError = it.message }
        // Cleared on both success and failure so the loading state always ends.
        isLoadingMechanics = false
    }
    LaunchedEffect(Unit) {
        runCatching { repository.vehicles() }
            .onSuccess { vehicles = it }
            .onFailure { vehiclesError = it.message }
        isLoadingVehicles = false
    }
    // A failure here is ignored and the template list stays empty.
    LaunchedEffect(Unit) {
        runCatching { repository.taskTemplates() }
            .onSuccess { taskTemplates = it }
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
private fun LocalTime.apiTime(): String =
    toString().let { if (it.length == 5) "$it:00" else it }

/**
 * The same vehicle fields are arranged differently for the summary and detail views.
 */
private fun Vehicle.summaryLabel() = "$brand $model - $license_plate - ${customerLabel()}"

private fun Vehicle.detailLabel() = "$brand $model ($license_plate) - ${customerLabel()}"

/**
 * A client reference takes precedence over the customer name.
 */
private fun Vehicle.customerLabel() =
    client_reference?.let { "Cliente #$it" } ?: customer_name

/**
 * This is a case-insensitive substring match on the trimmed query. A blank query matches every
 * vehicle.
 */
private fun matchesVehicleQuery(vehicle: Vehicle, query: String): Boolean {
    val normalized = query.trim()
    if (normalized.isBlank()) return true
    // listOfNotNull skips absent optional fields such as the VIN or client data.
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

private fun taskSummaryText(
    scheduledDate: String,
    startTime: String,
    endTime: String,
    estimatedMinutes: String,
    priority: TaskPriority,
    mechanicName: String?
): String {
    // take(5) drops seconds, so "09:00:00" shows as "09:00". If either time is missing, no range
    // is shown.
    val timeLabel = if (startTime.isBlank() || endTime.isBlank()) "sin hora" else "${startTime.take(5)}-${endTime.take(5)}"
    val minutesLabel = if (estimatedMinutes.isBlank()) "sin estimacion" else estimatedMinutes
    return "$scheduledDate - $timeLabel - $minutesLabel min - ${priority.label()} - ${mechanicName ?: "Sin asignar"}"
}

/**
 * Returns null unless both times parse and start is before end. Equal times and end-before-start
 * both give null. For example, 08:15 to 09:00 gives 45.
 */
private fun initialDurationMinutes(startTime: String?, endTime: String?): Int? {
    val start = normalizedTimeOrNull(startTime.orEmpty()) ?: return null
    val end = normalizedTimeOrNull(endTime.orEmpty()) ?: return null
    return if (start.isBefore(end)) ChronoUnit.MINUTES.between(start, end).toInt() else null
}
