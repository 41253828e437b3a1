/*
 * Shows one vehicle with its tasks and, for users allowed to create tasks, forms to edit the
 * vehicle, add a task and replan each existing task. VehicleScreen keeps all form state as
 * remembered values and derives the validation flags again on every recomposition. It hands that
 * state down either as plain values with setter lambdas or through stateRef wrappers. Loading runs
 * in a LaunchedEffect keyed on the vehicle id and an integer refresh key, so anything that changes
 * that key, such as a task row after saving its plan, makes the screen fetch the vehicle and its
 * tasks again. Mechanics, clients and task templates are fetched only when task creation is
 * allowed.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.TaskPlanningUpdate
import com.renvivia.mobile.data.model.TaskPriority
import com.renvivia.mobile.data.model.TaskTemplate
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.model.WorkshopTask
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.PriorityChip
import com.renvivia.mobile.ui.components.StatusChip
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopDateField
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.WorkshopTimeField
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.toWorkshopLocalTimeOrNull
import com.renvivia.mobile.ui.components.readableVehicleStatus
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalTime
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun VehicleScreen(
    repository: WorkshopRepository,
    vehicleId: Int,
    canCreateTask: Boolean,
    onBack: () -> Unit,
    onOpenTask: (Int) -> Unit,
    onDepositReceipt: (Int) -> Unit,
) {
    // The scope is passed to the child forms so their save calls run as coroutines tied to this
    // screen's place in composition.
    val scope = rememberCoroutineScope()
    var vehicle by remember { mutableStateOf<Vehicle?>(null) }
    var tasks by remember { mutableStateOf<List<WorkshopTask>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // The refresh key is kept as a MutableIntState holder as well as a delegated var, because
    // TaskRow and the vehicle edit card take the holder itself while the task form gets a plain
    // setter.
    val refreshKeyState = remember { mutableIntStateOf(0) }
    var refreshKey by refreshKeyState
    var showVehicleForm by remember { mutableStateOf(false) }
    var showTaskForm by remember { mutableStateOf(false) }
    var taskTitle by remember { mutableStateOf("") }
    var taskDescription by remember { mutableStateOf("") }
    // The estimate starts at "45" and the date at today's ISO date, so a new task passes
    // validation once it has a title.
    var estimatedMinutes by remember { mutableStateOf("45") }
    var scheduledDate by remember { mutableStateOf(LocalDate.now().toString()) }
    var plannedStartTime by remember { mutableStateOf("") }
    var plannedEndTime by remember { mutableStateOf("") }
    var editPlate by remember { mutableStateOf("") }
    var editBrand by remember { mutableStateOf("") }
    var editModel by remember { mutableStateOf("") }
    var editYear by remember { mutableStateOf("") }
    var editVin by remember { mutableStateOf("") }
    var clients by remember { mutableStateOf<List<Client>>(emptyList()) }
    var selectedClientId by remember { mutableStateOf<Int?>(null) }
    var clientExpanded by remember { mutableStateOf(false) }
    var isSavingVehicle by remember { mutableStateOf(false) }
    var vehicleFormMessage by remember { mutableStateOf<String?>(null) }
    var vehicleFormError by remember { mutableStateOf<String?>(null) }
    var selectedPriority by remember { mutableStateOf(TaskPriority.Medium) }
    var priorityExpanded by remember { mutableStateOf(false) }
    var mechanics by remember { mutableStateOf<List<User>>(emptyList()) }
    var selectedMechanic by remember { mutableStateOf<User?>(null) }
    var taskTemplates by remember { mutableStateOf<List<TaskTemplate>>(emptyList()) }
    var mechanicExpanded by remember { mutableStateOf(false) }
    var isSavingTask by remember { mutableStateOf(false) }
    var formMessage by remember { mutableStateOf<String?>(null) }
    var formError by remember { mutableStateOf<String?>(null) }

    // These values are recomputed from the raw text fields on every recomposition, and none of
    // them is stored.
    val parsedEstimatedMinutes = estimatedMinutes.toIntOrNull()
    // A blank estimate is allowed, but any text must be a positive integer: "45" passes, while
    // "0", "-5" and "abc" set the error.
    val hasEstimatedMinutesError =
        estimatedMinutes.isNotBlank() && (parsedEstimatedMinutes == null || parsedEstimatedMinutes <= 0)
    // The date is required and must parse with LocalDate.parse in ISO yyyy-MM-dd form.
    val hasScheduledDateError =
        scheduledDate.isBlank() || runCatching { LocalDate.parse(scheduledDate) }.isFailure
    val plannedStart = normalizedTimeOrNull(plannedStartTime)
    val plannedEnd = normalizedTimeOrNull(plannedEndTime)
    // The planned window is optional as a whole, so both fields blank gives no error. Once either
    // field has text, both must parse to a time and start must be strictly before end, so a start
    // of 09:00 with an end of 09:00 is rejected.
    val hasPlannedWindowError =
        (plannedStartTime.isNotBlank() || plannedEndTime.isNotBlank()) &&
            (
                plannedStart == null ||
                    plannedEnd == null ||
                    !plannedStart.isBefore(plannedEnd)
                )
    val parsedEditYear = editYear.toIntOrNull()
    // A blank year is accepted, otherwise it must be an integer from 1900 to 2100 inclusive, so
    // "1899" or "20x5" flags the field.
    val hasEditYearError =
        editYear.isNotBlank() &&
            (parsedEditYear == null || parsedEditYear !in 1900..2100)
    // isSavingTask is part of the gate so a second submit cannot start while one is still running.
    val canSubmitTask =
        taskTitle.isNotBlank() &&
            !hasEstimatedMinutesError &&
            !hasScheduledDateError &&
            !hasPlannedWindowError &&
            !isSavingTask

    // Runs on first composition and again whenever vehicleId or refreshKey changes, and a change
    // cancels the running load before the new one starts.
    LaunchedEffect(vehicleId, refreshKey) {
        isLoading = true
        error = null
        try {
            val loadedVehicle = repository.vehicle(vehicleId)
            // Each load copies the stored values into the edit fields, so a reload replaces
            // whatever had been typed there.
            vehicle = loadedVehicle
            editPlate = loadedVehicle.license_plate
            editBrand = loadedVehicle.brand
            editModel = loadedVehicle.model
            editYear = loadedVehicle.year?.toString().orEmpty()
            editVin = loadedVehicle.vin.orEmpty()
            selectedClientId = loadedVehicle.client_id
            // The vehicle is assigned before the task request, so if only the task request fails
            // the loaded vehicle is kept and error is set.
            tasks = repository.vehicleTasks(vehicleId)
        } catch (cancelled: CancellationException) {
            throw cancelled // a newer load replaced this one
        } catch (loadError: Throwable) {
            // A failure whose message is null leaves error null, so the when below falls through
            // to the vehicle or the not-found card instead of the error card.
            error = loadError.message
        } finally {
            isLoading = false
        }
    }

    // Keyed only on canCreateTask, so mechanics and clients are fetched once per permission value
    // and not on each refresh.
    LaunchedEffect(canCreateTask) {
        if (canCreateTask) {
            try {
                // Only active users with the Mechanic role are offered, and the first is
                // preselected; with none, selectedMechanic becomes null.
                val activeMechanics = repository.users()
                    .filter { it.active && it.role == UserRole.Mechanic }
                val loadedClients = repository.clients()
                mechanics = activeMechanics
                selectedMechanic = activeMechanics.firstOrNull()
                clients = loadedClients
            } catch (loadError: Throwable) {
                formError = loadError.message
            }
        }
    }

    // Templates load in a separate effect, so a template failure cannot discard the mechanics and
    // clients loaded above.
    LaunchedEffect(canCreateTask) {
        if (canCreateTask) {
            try {
                taskTemplates = repository.taskTemplates()
            } catch (_: Throwable) {
                // No bloqueamos la ficha si no hay plantillas.
            }
        }
    }

    WorkshopScreen(
        title = "Vehiculo",
        subtitle = "Ficha, cliente y tareas del coche",
        onBack = onBack,
    ) {
        val current = vehicle
        // Branch order matters: isLoading is checked first, so during every reload, including one
        // started by a saved plan, the whole list is replaced by the loading card.
        when {
            isLoading -> {
                WorkshopCard { LoadingCard() }
            }

            error != null -> {
                WorkshopCard { ErrorCard(error) }
            }

            current == null -> {
                WorkshopCard { NotFoundCard() }
            }

            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        VehicleSummary(current, onDepositReceipt = onDepositReceipt)
                    }
                    // The edit card and the new-task form are added only when task creation is
                    // allowed.
                    if (canCreateTask) {
                        item {
                            WorkshopCard {
                                // Each stateRef reads and writes this screen's own delegated var,
                                // so edits inside the card change the same state the load effect
                                // fills. The vehicle wrapper reads the non-null snapshot current
                                // of this composition but writes the screen's vehicle state.
                                VehicleEditCardContent(
                                    hasEditYearError,
                                    scope,
                                    repository,
                                    current,
                                    parsedEditYear,
                                    stateRef({ showVehicleForm }, { showVehicleForm = it }),
                                    stateRef({ editPlate }, { editPlate = it }),
                                    stateRef({ vehicleFormError }, { vehicleFormError = it }),
                                    stateRef({ editBrand }, { editBrand = it }),
                                    stateRef({ editModel }, { editModel = it }),
                                    stateRef({ editYear }, { editYear = it }),
                                    stateRef({ editVin }, { editVin = it }),
                                    stateRef({ clients }, { clients = it }),
                                    stateRef({ selectedClientId }, { selectedClientId = it }),
                                    stateRef({ clientExpanded }, { clientExpanded = it }),
                                    stateRef({ isSavingVehicle }, { isSavingVehicle = it }),
                                    stateRef({ vehicleFormMessage }, { vehicleFormMessage = it }),
                                    stateRef({ current }, { vehicle = it }),
                                    refreshKeyState,
                                )(this)
                            }
                        }
                        item {
                            WorkshopCard {
                                // The task form gets the derived validation values and current
                                // state as plain arguments, with one setter lambda per field. A
                                // new value set through the last setter changes refreshKey and so
                                // restarts the load effect.
                                VehicleTaskFormContent(
                                    current,
                                    canSubmitTask,
                                    scheduledDate,
                                    hasScheduledDateError,
                                    plannedStartTime,
                                    plannedEndTime,
                                    hasPlannedWindowError,
                                    plannedStart,
                                    plannedEnd,
                                    estimatedMinutes,
                                    parsedEstimatedMinutes,
                                    hasEstimatedMinutesError,
                                    showTaskForm,
                                    taskTitle,
                                    taskDescription,
                                    selectedPriority,
                                    priorityExpanded,
                                    selectedMechanic,
                                    mechanicExpanded,
                                    mechanics,
                                    isSavingTask,
                                    formMessage,
                                    formError,
                                    taskTemplates,
                                    refreshKey,
                                    repository,
                                    scope,
                                    { showTaskForm = it },
                                    { taskTitle = it },
                                    { taskDescription = it },
                                    { priorityExpanded = it },
                                    { selectedPriority = it },
                                    { mechanicExpanded = it },
                                    { selectedMechanic = it },
                                    { scheduledDate = it },
                                    { plannedStartTime = it },
                                    { plannedEndTime = it },
                                    { estimatedMinutes = it },
                                    { isSavingTask = it },
                                    { formMessage = it },
                                    { formError = it },
                                    { refreshKey = it },
                                )
                            }
                        }
                    }
                    item { TasksHeader() }
                    if (tasks.isEmpty()) {
                        item { NoTasksCard() }
                    } else {
                        // Keying rows on the task id ties each row's remembered planning fields to
                        // its task rather than to its position in the list.
                        items(tasks, key = { it.id }) { task ->
                            TaskRow(task, onOpenTask, canCreateTask, repository, refreshKeyState)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TaskPlanningEditor(
    task: WorkshopTask,
    repository: WorkshopRepository,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Field state is keyed on the task id and the stored value, so a reload that brings a changed
    // date or time resets the field to it. An unchanged value keeps what the user typed.
    var plannedDate by remember(task.id, task.scheduled_date) {
        mutableStateOf(task.scheduled_date)
    }
    var plannedStart by remember(task.id, task.planned_start_time) {
        // Stored times are cut to their first five characters, so "09:30:00" shows as "09:30".
        mutableStateOf(task.planned_start_time?.let(::shortTime).orEmpty())
    }
    var plannedEnd by remember(task.id, task.planned_end_time) {
        mutableStateOf(task.planned_end_time?.let(::shortTime).orEmpty())
    }
    // The saving flag and feedback texts are not keyed, so they last as long as this row stays in
    // composition.
    var isSaving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A date that does not parse yields null, which both marks the field and disables the save
    // button.
    val parsedDate = runCatching { LocalDate.parse(plannedDate) }.getOrNull()
    val parsedStart = normalizedTimeOrNull(plannedStart)
    val parsedEnd = normalizedTimeOrNull(plannedEnd)
    val hasWindow = plannedStart.isNotBlank() || plannedEnd.isNotBlank()
    // This is the same window rule as the new-task form: both blank is valid, otherwise both times
    // must parse and start must come strictly before end.
    val isValidWindow =
        !hasWindow || (parsedStart != null && parsedEnd != null && parsedStart.isBefore(parsedEnd))
    val canSave = parsedDate != null && isValidWindow && !isSaving

    SectionLabel("Planificacion")
    WorkshopDateField(
        value = plannedDate,
        onValueChange = { plannedDate = it },
        label = "Fecha",
        modifier = Modifier.fillMaxWidth(),
        isError = parsedDate == null,
        supportingText = if (parsedDate == null) "Formato requerido: YYYY-MM-DD." else "Formato YYYY-MM-DD.",
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        WorkshopTimeField(
            value = plannedStart,
            onValueChange = { plannedStart = it },
            label = "Inicio",
            modifier = Modifier.weight(1f),
            isError = !isValidWindow,
        )
        // Both time fields turn red on an invalid window, but only the end field carries the
        // explanation text.
        WorkshopTimeField(
            value = plannedEnd,
            onValueChange = { plannedEnd = it },
            label = "Fin",
            modifier = Modifier.weight(1f),
            isError = !isValidWindow,
            supportingText = if (!isValidWindow) "HH:MM y fin posterior." else null,
        )
    }
    OutlinedButton(
        onClick = {
            scope.launch {
                // The date text is sent as typed because canSave already required it to parse, and
                // the times are passed as parsed values.
                saveTaskPlanning(
                    { isSaving = it },
                    { error = it },
                    { message = it },
                    repository,
                    task,
                    parsedStart,
                    parsedEnd,
                    plannedDate,
                    onSaved,
                )
            }
        },
        enabled = canSave,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (isSaving) "Guardando plan..." else "Guardar planificacion")
    }
    message?.let { Text(it) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/**
 * Relies on the stored time beginning with HH:MM, and a string shorter than five characters is
 * returned unchanged.
 */
private fun shortTime(value: String): String = value.take(5)

/**
 * Both forms on this screen go through this wrapper, so they share one parsing rule from
 * toWorkshopLocalTimeOrNull.
 */
private fun normalizedTimeOrNull(value: String): LocalTime? {
    return toWorkshopLocalTimeOrNull(value)
}

/**
 * LocalTime.toString drops zero seconds, so 09:30 becomes "09:30" and is padded to "09:30:00". A
 * time such as 09:30:15 already prints with seconds and is returned as is.
 */
private fun apiTime(time: LocalTime): String {
    val value = time.toString()
    return if (value.length == 5) "$value:00" else value
}

private fun plannedWindowLabel(task: WorkshopTask): String {
    // The label needs both ends, so a task with only a start time still shows the no-time text.
    return if (task.planned_start_time != null && task.planned_end_time != null) {
        "Horario ${shortTime(task.planned_start_time)}-${shortTime(task.planned_end_time)}"
    } else {
        "Sin hora asignada"
    }
}

@Composable
private fun LoadingCard() {
    Text("Cargando coche...", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun ErrorCard(error: String?) {
    Text(error ?: "No se pudo cargar el coche.", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun NotFoundCard() {
    Text("Coche no encontrado.")
}

@Composable
private fun VehicleSummary(vehicle: Vehicle, onDepositReceipt: (Int) -> Unit) {
    WorkshopCard {
        SectionLabel("Coche")
        Text(vehicle.license_plate, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
        // With a null year the text ends in a space that trim removes, leaving brand and model
        // alone.
        Text("${vehicle.brand} ${vehicle.model} ${vehicle.year ?: ""}".trim())
        vehicle.vin?.takeIf { it.isNotBlank() }?.let { Text("VIN: $it") }
        // With a client reference the line reads "#reference - name", using client_name and
        // falling back to customer_name. Without a reference only customer_name is shown.
        Text("Cliente: ${vehicle.client_reference?.let { "#$it - ${vehicle.client_name ?: vehicle.customer_name}" } ?: vehicle.customer_name}")
        Text("Estado: ${readableVehicleStatus(vehicle.status)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(onClick = { onDepositReceipt(vehicle.id) }, modifier = Modifier.fillMaxWidth()) {
            Text("Resguardo de deposito")
        }
    }
}

@Composable
private fun TasksHeader() {
    SectionLabel("Tareas del coche")
}

@Composable
private fun NoTasksCard() {
    WorkshopCard { Text("Este coche no tiene tareas.") }
}

/** Opens the task on tap; admins plan it here, and a saved plan reloads the screen. */
@Composable
private fun TaskRow(
    task: WorkshopTask,
    onOpenTask: (Int) -> Unit,
    canCreateTask: Boolean,
    repository: WorkshopRepository,
    refreshKey: MutableIntState,
) {
    // The whole card is clickable and opens the task, while its content sits inside the same card.
    WorkshopCard(Modifier.clickable { onOpenTask(task.id) }) {
        Text(task.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text("${task.scheduled_date} - ${plannedWindowLabel(task)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusChip(task.status)
            PriorityChip(task.priority)
        }
        if (canCreateTask) {
            // The callback increments the screen's shared refresh key holder, which restarts the
            // load effect in VehicleScreen and fetches this task again with its saved plan.
            TaskPlanningEditor(task, repository, onSaved = { refreshKey.intValue++ })
        }
    }
}

/**
 * Runs the planning update and reports progress, success or failure to the editor only through the
 * supplied setters.
 */
private suspend fun saveTaskPlanning(
    setSaving: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setMessage: (String?) -> Unit,
    repository: WorkshopRepository,
    task: WorkshopTask,
    parsedStart: LocalTime?,
    parsedEnd: LocalTime?,
    plannedDate: String,
    onSaved: () -> Unit,
) {
    // Earlier feedback is cleared before the request so an old success or error does not sit
    // beside a new attempt.
    setSaving(true)
    setError(null)
    setMessage(null)
    runCatching {
        // A null start or end is sent as null, and set times are formatted with seconds by
        // apiTime. When the failure has no message, a fixed text is shown instead.
        repository.updateTaskPlanning(
            task.id,
            TaskPlanningUpdate(plannedDate, parsedStart?.let(::apiTime), parsedEnd?.let(::apiTime)),
        )
    }.onSuccess {
        setMessage("Planificacion guardada.")
        // onSaved runs only after a successful update, and it is what triggers the screen reload.
        onSaved()
    }.onFailure { setError(it.message ?: "No se pudo guardar la planificacion.") }
    // Reached after either outcome, so the save button is enabled again whether the update
    // succeeded or failed.
    setSaving(false)
}

/** A MutableState that reads and writes the screen's own delegated state, for the composables that take MutableState holders. */
private fun <T> stateRef(get: () -> T, set: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    override var value: T
        get() = get()
        set(value) = set(value)

    override fun component1(): T = value

    // Returning the setter lambda itself lets destructuring yield the same getter and setter pair
    // as a real MutableState.
    override fun component2(): (T) -> Unit = set
}
