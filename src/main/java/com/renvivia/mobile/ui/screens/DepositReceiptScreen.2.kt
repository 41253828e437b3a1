package com.renvivia.mobile.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.DepositBudgetChoice
import com.renvivia.mobile.data.model.DepositReceipt
import com.renvivia.mobile.data.model.DepositReceiptRequest
import com.renvivia.mobile.data.model.FuelLevel
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.PickerField
import com.renvivia.mobile.ui.components.WorkshopBody
import com.renvivia.mobile.ui.components.WorkshopButton
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopError
import com.renvivia.mobile.ui.components.WorkshopInfo
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.WorkshopSecondaryButton
import com.renvivia.mobile.ui.components.WorkshopSpinnerField
import com.renvivia.mobile.ui.components.WorkshopTextField
import com.renvivia.mobile.ui.components.openDialog
import com.renvivia.mobile.ui.components.openTimeDialog
import com.renvivia.mobile.ui.components.toWorkshopLocalTimeOrNull
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.launch

/**
 * The screen loads one vehicle, its client and its deposit receipts. It builds a new receipt from
 * a form that is shown on demand, and it can send existing receipts by email.
 */
@Composable
fun DepositReceiptScreen(
    repository: WorkshopRepository,
    vehicleId: Int,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vehicle = remember { mutableStateOf<Vehicle?>(null) }
    val client = remember { mutableStateOf<Client?>(null) }
    val receipts = remember { mutableStateOf<List<DepositReceipt>>(emptyList()) }
    // Incrementing this is the only way to reload data for the same vehicleId.
    val refreshKey = remember { mutableIntStateOf(0) }
    val isLoading = remember { mutableStateOf(true) }
    val isSaving = remember { mutableStateOf(false) }
    val isUploadingPhoto = remember { mutableStateOf(false) }
    val sendingReceiptId = remember { mutableStateOf<Int?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val showForm = remember { mutableStateOf(false) }

    val customerName = remember { mutableStateOf("") }
    val customerDocumentId = remember { mutableStateOf("") }
    val customerPhone = remember { mutableStateOf("") }
    val customerEmail = remember { mutableStateOf("") }
    val entryMileage = remember { mutableStateOf("") }
    val fuelLevel = remember { mutableStateOf(FuelLevel.Half) }
    val fuelExpanded = remember { mutableStateOf(false) }
    val damageNotes = remember { mutableStateOf("") }
    val serviceRequest = remember { mutableStateOf("") }
    val budgetChoice = remember { mutableStateOf(DepositBudgetChoice.WrittenEstimate) }
    val budgetExpanded = remember { mutableStateOf(false) }
    val receivedDate = remember { mutableStateOf(LocalDate.now().toString()) }
    // With seconds and nanos zeroed, LocalTime.toString() already yields "HH:mm", for example
    // 09:07. take(5) keeps the value at five characters.
    val receivedTime = remember { mutableStateOf(LocalTime.now().withSecond(0).withNano(0).toString().take(5)) }
    val expectedDate = remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    val expectedTime = remember { mutableStateOf("18:00") }
    val dataProtectionAccepted = remember { mutableStateOf(false) }
    val selectedPhotoSlot = remember { mutableStateOf<ReceiptPhotoSlot?>(null) }
    val frontPhotoUrl = remember { mutableStateOf("") }
    val rearPhotoUrl = remember { mutableStateOf("") }
    val leftPhotoUrl = remember { mutableStateOf("") }
    val rightPhotoUrl = remember { mutableStateOf("") }
    val damageMarks = remember { mutableStateOf<List<Offset>>(emptyList()) }
    val signatureStrokes = remember { mutableStateOf<List<List<Offset>>>(emptyList()) }

    // These flags are recomputed on every recomposition and only mark the pickers as in error. The
    // send button's enabled state does not read them.
    val hasReceivedDateError = receivedDate.value.isBlank() || runCatching { LocalDate.parse(receivedDate.value) }.isFailure
    val hasExpectedDateError = expectedDate.value.isBlank() || runCatching { LocalDate.parse(expectedDate.value) }.isFailure
    val hasReceivedTimeError = receivedTime.value.isBlank() || receivedTime.value.toWorkshopLocalTimeOrNull() == null
    val hasExpectedTimeError = expectedTime.value.isBlank() || expectedTime.value.toWorkshopLocalTimeOrNull() == null
    // The slot is read when the result arrives, so selectedPhotoSlot must be set before launch().
    // A null uri means nothing was picked, and the form is left untouched.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val slot = selectedPhotoSlot.value ?: return@rememberLauncherForActivityResult
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            isUploadingPhoto.value = true
            message.value = null
            error.value = null
            runCatching {
                // The content URI is copied to a cache file because the upload takes a File. If
                // openInputStream returns null, error() throws, and its message becomes the error
                // shown to the user.
                val file = context.contentResolver.openInputStream(uri)?.use { input ->
                    val tempFile = File(context.cacheDir, "deposit-${slot.value}-${System.currentTimeMillis()}.jpg")
                    FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                    tempFile
                } ?: error("No hemos podido leer la foto seleccionada.")
                repository.uploadDepositReceiptPhoto(slot.value, file)
            }.onSuccess { uploaded ->
                frontPhotoUrl.value = if (slot == ReceiptPhotoSlot.Front) uploaded.path else frontPhotoUrl.value
                rearPhotoUrl.value = if (slot == ReceiptPhotoSlot.Rear) uploaded.path else rearPhotoUrl.value
                leftPhotoUrl.value = if (slot == ReceiptPhotoSlot.Left) uploaded.path else leftPhotoUrl.value
                rightPhotoUrl.value = if (slot == ReceiptPhotoSlot.Right) uploaded.path else rightPhotoUrl.value
                message.value = "Foto del vehiculo cargada."
            }.onFailure { throwable ->
                error.value = throwable.message ?: "No se pudo subir la foto."
            }
            // This runs after both success and failure, because runCatching absorbs the exception.
            isUploadingPhoto.value = false
        }
    }

    // This prefills the holder data and mileage from the loaded client and vehicle. It clears
    // consent, photos, damage marks and signature, so every new receipt starts unsigned and
    // without photos.
    fun resetForm(loadedVehicle: Vehicle?, loadedClient: Client?) {
        customerName.value = loadedClient?.name.orEmpty()
        customerDocumentId.value = loadedClient?.document_id.orEmpty()
        customerPhone.value = loadedClient?.phone.orEmpty()
        customerEmail.value = loadedClient?.email.orEmpty()
        entryMileage.value = loadedVehicle?.mileage_km?.toString().orEmpty()
        fuelLevel.value = FuelLevel.Half
        damageNotes.value = ""
        // This produces "<brand> <model>: <service label>", or an empty string when no vehicle is
        // loaded.
        serviceRequest.value = loadedVehicle?.let { "${it.brand} ${it.model}: ${loadedVehicle.service_type.label}" }.orEmpty()
        budgetChoice.value = DepositBudgetChoice.WrittenEstimate
        receivedDate.value = LocalDate.now().toString()
        // Zeroed seconds and nanos make toString() give "HH:mm", matching the initial value.
        receivedTime.value = LocalTime.now().withSecond(0).withNano(0).toString()
        // The promised date is used only when promised_at parses as a plain ISO date. Anything
        // else, including a value with a time part, falls back to tomorrow.
        expectedDate.value = (loadedVehicle?.promised_at?.toLocalDateOrNull() ?: LocalDate.now().plusDays(1)).toString()
        // The time comes from promised_at when toWorkshopLocalTimeOrNull can read one. Otherwise
        // it is 18:00.
        expectedTime.value = loadedVehicle?.promised_at?.toWorkshopLocalTimeOrNull()?.toString() ?: "18:00"
        dataProtectionAccepted.value = false
        frontPhotoUrl.value = ""
        rearPhotoUrl.value = ""
        leftPhotoUrl.value = ""
        rightPhotoUrl.value = ""
        damageMarks.value = emptyList()
        signatureStrokes.value = emptyList()
    }

    // This reruns when vehicleId changes or refreshKey is bumped. The calls run in sequence, so a
    // later failure leaves earlier results in place: the vehicle can be updated while the receipts
    // keep their old list.
    LaunchedEffect(vehicleId, refreshKey.intValue) {
        isLoading.value = true
        error.value = null
        runCatching {
            val loadedVehicle = repository.vehicle(vehicleId)
            vehicle.value = loadedVehicle
            // The client stays null when the vehicle has no client_id. In that case the holder
            // fields are prefilled empty.
            client.value = loadedVehicle.client_id?.let { repository.client(it) }
            receipts.value = repository.depositReceipts(vehicleId)
            // A reload must not wipe a form that is being filled in.
            if (!showForm.value) {
                resetForm(loadedVehicle, client.value)
            }
        }.onFailure { throwable ->
            error.value = throwable.message
        }
        isLoading.value = false
    }

    WorkshopScreen(
        eyebrow = "Resguardo digital",
        title = vehicle.value?.let { "${it.license_plate} - ${it.brand} ${it.model}" } ?: "Deposito del vehiculo",
        onBack = onBack,
    ) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                WorkshopCard {
                    Text("Documento de deposito", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                    WorkshopBody("Registra recepcion previa, foto, kilometraje, danos, nivel de combustible, presupuesto y entrada del vehiculo.")
                    WorkshopButton("Nueva recepcion", modifier = Modifier.fillMaxWidth()) {
                        message.value = null
                        error.value = null
                        showForm.value = true
                    }
                    message.value?.let { WorkshopInfo(it) }
                    error.value?.let { WorkshopError(it) }
                }
            }

            if (showForm.value) {
                item {
                    WorkshopCard {
                        Text("Titular del deposito", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                        WorkshopTextField("Nombre del titular", customerName.value, Modifier.fillMaxWidth()) { customerName.value = it }
                        // The document id is stored uppercased as it is typed.
                        WorkshopTextField("DNI / NIE / NIF", customerDocumentId.value, Modifier.fillMaxWidth()) { customerDocumentId.value = it.uppercase() }
                        WorkshopTextField("Telefono", customerPhone.value, Modifier.fillMaxWidth()) { customerPhone.value = it }
                        WorkshopTextField("Correo electronico", customerEmail.value, Modifier.fillMaxWidth()) { customerEmail.value = it }
                        // Only digits are kept, so toIntOrNull returns null when the field is
                        // empty or exceeds Int.MAX_VALUE. A null mileage is sent in those cases.
                        WorkshopTextField("Kilometraje de entrada", entryMileage.value, Modifier.fillMaxWidth()) { entryMileage.value = it.filter(Char::isDigit) }
                    }
                }
                item {
                    WorkshopCard {
                        Text("Estado inicial", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                        WorkshopSpinnerField("Nivel de combustible", fuelLevel.value.label, fuelExpanded, FuelLevel.entries.map { it.label to it }) { fuelLevel.value = it }
                        WorkshopBody("Describe las marcas o danos visibles y la diferencia entre vehiculo puntual y preparado.")
                        WorkshopTextField("Danos o marcas visibles", damageNotes.value, Modifier.fillMaxWidth(), singleLine = false, minLines = 3) { damageNotes.value = it }
                        ReceiptDamageMapEditor(points = damageMarks.value, onPointsChange = { damageMarks.value = it })
                        WorkshopBody("Fotos del vehiculo obligatorias: delantera, trasera, izquierda y derecha.")
                        ReceiptSlotChips.forEach { slotValue ->
                            val photoUrl = when (slotValue.slot) {
                                ReceiptPhotoSlot.Front -> frontPhotoUrl.value
                                ReceiptPhotoSlot.Rear -> rearPhotoUrl.value
                                ReceiptPhotoSlot.Left -> leftPhotoUrl.value
                                ReceiptPhotoSlot.Right -> rightPhotoUrl.value
                            }
                            // A blank path marks the slot as pending. Picking again for a ready
                            // slot replaces its path after the upload succeeds.
                            WorkshopSecondaryButton(if (photoUrl.isBlank()) "${slotValue.label} pendiente" else "${slotValue.label} lista") {
                                selectedPhotoSlot.value = slotValue.slot
                                photoPicker.launch("image/*")
                            }
                        }
                        // The upload runs in scope and only touches the photo field, so the rest
                        // of the form stays as entered.
                        if (isUploadingPhoto.value) WorkshopBody("Subiendo foto sin borrar el formulario...")
                    }
                }
                item {
                    WorkshopCard {
                        Text("Alcance del servicio", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                        WorkshopTextField("Trabajo solicitado", serviceRequest.value, Modifier.fillMaxWidth(), singleLine = false, minLines = 3) { serviceRequest.value = it }
                        WorkshopSpinnerField(
                            label = "Presupuesto",
                            value = budgetChoice.value.label,
                            expanded = budgetExpanded,
                            options = DepositBudgetChoice.entries.map { it.label to it },
                            onSelected = { budgetChoice.value = it },
                        )
                    }
                }
                item {
                    // The dialog helpers need a Context. This one shadows the outer value, which
                    // holds the same LocalContext.
                    val context = LocalContext.current
                    WorkshopCard {
                        Text("Previsiones y firma", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                        PickerField("Fecha de entrada", receivedDate.value, Modifier.fillMaxWidth(), isError = hasReceivedDateError, onClick = { openDialog(context, LocalDate.now().plusYears(1)) { receivedDate.value = it.toString() } })
                        PickerField("Hora de entrada", receivedTime.value, Modifier.fillMaxWidth(), isError = hasReceivedTimeError, onClick = { openTimeDialog(context, receivedTime.value) { receivedTime.value = it.toString() } })
                        PickerField("Recepcion prevista", expectedDate.value, Modifier.fillMaxWidth(), isError = hasExpectedDateError, onClick = { openDialog(context, LocalDate.now().plusYears(1)) { expectedDate.value = it.toString() } })
                        PickerField("Hora prevista de recepcion", expectedTime.value, Modifier.fillMaxWidth(), isError = hasExpectedTimeError, onClick = { openTimeDialog(context, expectedTime.value) { expectedTime.value = it.toString() } })
                        WorkshopBody("Firma electronica")
                        ReceiptSignaturePad(strokes = signatureStrokes.value, onStrokesChange = { signatureStrokes.value = it })
                        WorkshopButton("Limpiar firma", containerColor = Color(0xFF44556C), modifier = Modifier.fillMaxWidth()) {
                            signatureStrokes.value = emptyList()
                        }
                        CheckRow("Acepto el tratamiento de datos personales derivado de este resguardo", dataProtectionAccepted.value) {
                            dataProtectionAccepted.value = it
                        }
                        // Sending needs recorded consent, no save in progress and no photo upload
                        // in flight. The last check keeps the four photo paths from changing while
                        // a send is under way.
                        WorkshopButton("Enviar resguardo", enabled = !isSaving.value && !isUploadingPhoto.value && dataProtectionAccepted.value, modifier = Modifier.fillMaxWidth()) {
                            scope.launch {
                                isSaving.value = true
                                message.value = null
                                error.value = null
                                runCatching {
                                    // A null result from createDepositReceipt becomes an
                                    // IllegalArgumentException. Its message, "Required value was
                                    // null.", is what reaches the error text.
                                    requireNotNull(
                                        repository.createDepositReceipt(
                                            vehicleId = vehicleId,
                                            input = DepositReceiptRequest(
                                                customerName = customerName.value,
                                                customerEmail = customerEmail.value,
                                                customerPhone = customerPhone.value,
                                                customerDocumentId = customerDocumentId.value,
                                                entryMileageKm = entryMileage.value.toIntOrNull(),
                                                fuelLevel = fuelLevel.value,
                                                damageNotes = damageNotes.value,
                                                serviceRequest = serviceRequest.value,
                                                budgetChoice = budgetChoice.value,
                                                receivedDate = receivedDate.value,
                                                receivedTime = receivedTime.value,
                                                expectedReceiptDate = expectedDate.value,
                                                expectedReceiptTime = expectedTime.value,
                                                dataProtectionAccepted = dataProtectionAccepted.value,
                                                vehicleFrontPhotoUrl = frontPhotoUrl.value,
                                                vehicleRearPhotoUrl = rearPhotoUrl.value,
                                                vehicleLeftPhotoUrl = leftPhotoUrl.value,
                                                vehicleRightPhotoUrl = rightPhotoUrl.value,
                                                damageMapPoints = damageMarks.value.encodeReceiptPoints(),
                                                electronicSignature = signatureStrokes.value.encodeSignatureStrokes(),
                                                signedAt = "${receivedDate.value} ${receivedTime.value}",
                                            ),
                                        )
                                    )
                                }.onSuccess {
                                    message.value = "Resguardo emitido y registrado en el vehiculo."
                                    // The form is hidden before refreshKey is bumped, so the
                                    // reload it triggers passes the showForm guard and refills the
                                    // fields from freshly loaded data.
                                    showForm.value = false
                                    resetForm(vehicle.value, client.value)
                                    refreshKey.intValue += 1
                                }.onFailure { throwable ->
                                    error.value = throwable.message ?: "No se pudo emitir el resguardo."
                                }
                                isSaving.value = false
                            }
                        }
                        // Cancel hides the form but keeps what was typed. The values are replaced
                        // only by the next reload or successful send, so reopening before that
                        // shows them again.
                        WorkshopSecondaryButton("Cancelar") {
                            showForm.value = false
                            message.value = null
                            error.value = null
                        }
                    }
                }
            }

            item {
                Text("Resguardos emitidos", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            }
            if (isLoading.value) {
                item {
                    WorkshopBody("Cargando resguardos...")
                }
            } else if (receipts.value.isEmpty()) {
                item {
                    WorkshopBody("Todavia no hay resguardos para este vehiculo.")
                }
            } else {
                // Keying by id keeps each card tied to its receipt when the list is reloaded.
                items(receipts.value, key = { it.id }) { receipt ->
                    WorkshopCard {
                        Text("Resguardo #${receipt.id}", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                        WorkshopButton(
                            if (sendingReceiptId.value == receipt.id) "Enviando..." else "Enviar por correo",
                            enabled = sendingReceiptId.value == null,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            scope.launch {
                                sendingReceiptId.value = receipt.id
                                message.value = null
                                error.value = null
                                runCatching {
                                    repository.sendDepositReceipt(receipt.id)
                                }.onSuccess {
                                    message.value = "Resguardo enviado."
                                }.onFailure { throwable ->
                                    error.value = throwable.message
                                }
                                // This is cleared after both outcomes, so a failed send does not
                                // leave the buttons disabled.
                                sendingReceiptId.value = null
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * This accepts only ISO yyyy-MM-dd text and returns null for anything else.
 */
private fun String.toLocalDateOrNull(): LocalDate? = runCatching { LocalDate.parse(this) }.getOrNull()
