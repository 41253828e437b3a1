/*
 * Records the vehicle's intake receipt on a Compose screen and lists the receipts already issued
 * for that vehicle. DepositReceiptScreen keeps every form field in a remembered MutableState
 * holder and passes those holders to top-level helpers, which write into them directly:
 * onPhotoPicked and uploadReceiptPhoto fill one photo URL, DepositReceiptSave submits the form,
 * and resetForm clears it. Data loads in a LaunchedEffect keyed on vehicleId and a refresh
 * counter, and a successful save bumps that counter so the list reloads. A photo pick only works
 * if a slot was selected before the system picker returns. The damage marks and the signature are
 * captured as pixel offsets and turned into text by the serialize helpers before they are sent.
 */
package com.renvivia.mobile.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.R
import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.DepositBudgetChoice
import com.renvivia.mobile.data.model.DepositReceipt
import com.renvivia.mobile.data.model.DepositReceiptCreate
import com.renvivia.mobile.data.model.FuelLevel
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.WorkshopBody
import com.renvivia.mobile.ui.components.WorkshopButton
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopError
import com.renvivia.mobile.ui.components.WorkshopInfo
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.WorkshopSecondaryButton
import com.renvivia.mobile.ui.components.WorkshopSpinnerField
import com.renvivia.mobile.ui.components.WorkshopTextField
import com.renvivia.mobile.ui.components.toWorkshopLocalTimeOrNull
import com.renvivia.mobile.ui.theme.workshopInk
import com.renvivia.mobile.ui.theme.workshopMuted
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Uploads one picked photo and stores the URL the repository returns in the holder for that slot
 * only, so the other three photos stay untouched. The file name is the slot key plus an extension
 * from the MIME type, e.g. "image/png" gives "<key>.png". Leaving the screen cancels the upload
 * mid-call; the CancellationException is rethrown, so the trailing flag reset is skipped in that
 * case.
 */
private suspend fun uploadReceiptPhoto(
    isUploadingPhoto: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    repository: WorkshopRepository,
    bytes: ByteArray,
    slot: ReceiptPhotoSlot,
    mimeType: String,
    frontPhotoUrl: MutableState<String>,
    rearPhotoUrl: MutableState<String>,
    leftPhotoUrl: MutableState<String>,
    rightPhotoUrl: MutableState<String>,
    selectedPhotoSlot: MutableState<ReceiptPhotoSlot?>
) {
    // Raised before the network call so that the "Subiendo foto..." line on the screen stays
    // visible for the whole upload.
    isUploadingPhoto.value = true
    // Both texts are cleared so that a result from an earlier action is not shown next to this
    // upload's outcome.
    error.value = null
    message.value = null
    runCatching {
        repository.uploadDepositReceiptPhoto(
            bytes,
            "${slot.key}.${mimeType.imageExtension()}",
            mimeType
        )
    }
        .onSuccess { uploaded ->
            when (slot) {
                ReceiptPhotoSlot.Front -> frontPhotoUrl.value = uploaded.image_url
                ReceiptPhotoSlot.Rear -> rearPhotoUrl.value = uploaded.image_url
                ReceiptPhotoSlot.Left -> leftPhotoUrl.value = uploaded.image_url
                ReceiptPhotoSlot.Right -> rightPhotoUrl.value = uploaded.image_url
            }
            // The slot label is lowercased to fit mid-sentence in the confirmation.
            message.value = "Foto ${slot.label.lowercase()} adjuntada."
        }
        .onFailure { throwable ->
            if (throwable is CancellationException) throw throwable // the screen was left
            // This fallback text is used when the exception carries no message of its own.
            error.value = throwable.message ?: "No se pudo subir la foto."
        }
    // Runs after success and failure alike, because runCatching holds the exception, so the slot
    // is deselected and the flag reset unless the screen was left.
    selectedPhotoSlot.value = null
    isUploadingPhoto.value = false
}

/**
 * Entry screen for one vehicle's deposit receipts. All state lives in remember, so it survives
 * recomposition but not the screen leaving composition. Holders rather than values are handed to
 * the helpers, so any helper that writes .value updates the UI directly.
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
    // Incrementing this counter restarts the loading LaunchedEffect; a successful save uses it to
    // reload the receipts.
    val refreshKey = remember { mutableIntStateOf(0) }
    val isLoading = remember { mutableStateOf(true) }
    val isSaving = remember { mutableStateOf(false) }
    val isUploadingPhoto = remember { mutableStateOf(false) }
    // Holds the id of the receipt whose email is being sent; each card compares its own id against
    // it, so only that card's button shows the spinner and is disabled.
    val sendingReceiptId = remember { mutableStateOf<Int?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Controls whether the form items are composed, and also stops a reload from resetting fields
    // while the form is open.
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
    // With seconds and nanos zeroed, LocalTime prints as "HH:mm", e.g. 09:05 gives "09:05";
    // take(5) keeps at most those five characters.
    val receivedTime = remember { mutableStateOf(LocalTime.now().withSecond(0).withNano(0).toString().take(5)) }
    val expectedDate = remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    val expectedTime = remember { mutableStateOf("18:00") }
    val dataProtectionAccepted = remember { mutableStateOf(false) }
    // onPhotoPicked ignores a picker result unless a slot is set here first, and every pick
    // attempt that gets past that check sets it back to null.
    val selectedPhotoSlot = remember { mutableStateOf<ReceiptPhotoSlot?>(null) }
    val frontPhotoUrl = remember { mutableStateOf("") }
    val rearPhotoUrl = remember { mutableStateOf("") }
    val leftPhotoUrl = remember { mutableStateOf("") }
    val rightPhotoUrl = remember { mutableStateOf("") }
    // Tap positions in pixels, relative to the top-left corner of the damage map box.
    val damageMarks = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Each inner list is one finished drag on the signature pad, in pixel coordinates.
    val signatureStrokes = remember { mutableStateOf<List<List<Offset>>>(emptyList()) }

    // Recomputed on every recomposition from the current text. A blank field is an error, and so
    // is text that LocalDate.parse rejects, such as a day that does not exist in the month.
    val hasReceivedDateError = receivedDate.value.isBlank() || runCatching { LocalDate.parse(receivedDate.value) }.isFailure
    val hasExpectedDateError = expectedDate.value.isBlank() || runCatching { LocalDate.parse(expectedDate.value) }.isFailure
    // Times are checked with toWorkshopLocalTimeOrNull, which is the same parser buildIsoDateTime
    // uses when the receipt is saved.
    val hasReceivedTimeError = receivedTime.value.isBlank() || receivedTime.value.toWorkshopLocalTimeOrNull() == null
    val hasExpectedTimeError = expectedTime.value.isBlank() || expectedTime.value.toWorkshopLocalTimeOrNull() == null
    // GetContent hands back the chosen content Uri, or null when the user backs out of the picker;
    // both cases go to onPhotoPicked.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onPhotoPicked(context, scope, selectedPhotoSlot, message, error, isUploadingPhoto, repository, frontPhotoUrl, rearPhotoUrl, leftPhotoUrl, rightPhotoUrl, uri)
    }

    // This prefills the holder data from the loaded client and vehicle. It clears
    // consent, photos, damage marks and signature, so every new receipt starts unsigned and
    // without photos.
    fun resetForm(loadedVehicle: Vehicle?, loadedClient: Client?) {
        // The holder's name, phone and email come from the loaded client, or are blank when there
        // is none; the document id is never prefilled.
        customerName.value = loadedClient?.name.orEmpty()
        customerDocumentId.value = ""
        customerPhone.value = loadedClient?.phone.orEmpty()
        customerEmail.value = loadedClient?.email.orEmpty()
        entryMileage.value = ""
        fuelLevel.value = FuelLevel.Half
        damageNotes.value = ""
        // This produces "<brand> <model>", or an empty string when no vehicle is
        // loaded.
        serviceRequest.value = loadedVehicle?.let { "${it.brand} ${it.model}" }.orEmpty()
        budgetChoice.value = DepositBudgetChoice.WrittenEstimate
        receivedDate.value = LocalDate.now().toString()
        // Without take(5) this still yields "HH:mm", because seconds and nanos are zero, e.g.
        // 14:30 gives "14:30".
        receivedTime.value = LocalTime.now().withSecond(0).withNano(0).toString()
        // The vehicle holds no promised date, so the forecast is tomorrow at 18:00.
        expectedDate.value = LocalDate.now().plusDays(1).toString()
        expectedTime.value = "18:00"
        // Consent must be given again for each receipt.
        dataProtectionAccepted.value = false
        frontPhotoUrl.value = ""
        rearPhotoUrl.value = ""
        leftPhotoUrl.value = ""
        rightPhotoUrl.value = ""
        damageMarks.value = emptyList()
        signatureStrokes.value = emptyList()
    }

    // A change to vehicleId or refreshKey cancels the running load and starts a new one. The loads
    // run in order: vehicle first, then its client, then the receipts.
    LaunchedEffect(vehicleId, refreshKey.intValue) {
        isLoading.value = true
        error.value = null
        runCatching {
            val loadedVehicle = repository.vehicle(vehicleId)
            vehicle.value = loadedVehicle
            // No client is requested when the vehicle has no client_id, and client stays null;
            // resetForm then leaves the name, phone and email blank.
            client.value = loadedVehicle.client_id?.let { repository.client(it) }
            receipts.value = repository.depositReceipts(vehicleId)
            // A reload must not wipe a form that is being filled in.
            if (!showForm.value) {
                // This reads the client.value that was just assigned, so the prefill uses this
                // load's client and not the previous one.
                resetForm(loadedVehicle, client.value)
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable // a newer load replaced this one
            error.value = throwable.message
        }
        // Reached after both success and failure, since runCatching holds the exception. A
        // cancelled load rethrows above and skips it, leaving the flag to the newer load.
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
                    // Only opens the form; fields keep whatever the last load or reset put there.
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
                        // Uppercased as it is typed, so the stored value and the one sent are both
                        // uppercase.
                        WorkshopTextField("DNI / NIE / NIF", customerDocumentId.value, Modifier.fillMaxWidth()) { customerDocumentId.value = it.uppercase() }
                        WorkshopTextField("Telefono", customerPhone.value, Modifier.fillMaxWidth()) { customerPhone.value = it }
                        WorkshopTextField("Correo electronico", customerEmail.value, Modifier.fillMaxWidth()) { customerEmail.value = it }
                        // Non-digits are dropped as they are typed, e.g. "12a34" becomes "1234".
                        // The later toIntOrNull then gives null only for an empty field or a
                        // number beyond Int range.
                        WorkshopTextField("Kilometraje de entrada", entryMileage.value, Modifier.fillMaxWidth()) { entryMileage.value = it.filter(Char::isDigit) }
                    }
                }
                item {
                    WorkshopCard {
                        Text("Estado inicial", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                        WorkshopBody("Describe las marcas o danos visibles y la diferencia entre vehiculo puntual y preparado.")
                        WorkshopBody("Fotos del vehiculo obligatorias: delantera, trasera, izquierda y derecha.")
                        // The photo picker and selectedPhotoSlot are passed in together;
                        // onPhotoPicked needs the slot to be set before the picker result arrives.
                        DepositReceiptVisualStateContent(photoPicker, fuelExpanded, fuelLevel, damageNotes, damageMarks, frontPhotoUrl, isUploadingPhoto, selectedPhotoSlot, rearPhotoUrl, leftPhotoUrl, rightPhotoUrl).run { Content() }
                        // An upload changes only one photo URL and the status texts, so the rest
                        // of the form keeps its input.
                        if (isUploadingPhoto.value) WorkshopBody("Subiendo foto sin borrar el formulario...")
                    }
                }
                item {
                    WorkshopCard {
                        Text("Alcance del servicio", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                        WorkshopTextField("Trabajo solicitado", serviceRequest.value, Modifier.fillMaxWidth(), singleLine = false, minLines = 3) { serviceRequest.value = it }
                        // The options are built from every DepositBudgetChoice entry, shown by its
                        // label and returned as the entry itself.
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
                    WorkshopCard {
                        Text("Previsiones y firma", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                        // Receives the four validation flags computed above together with the form
                        // holders, the save flags and refreshKey, and is invoked during
                        // composition.
                        LegalClosureSection(
                            scope, repository, vehicleId, hasReceivedDateError, hasReceivedTimeError, receivedDate, receivedTime, hasExpectedDateError, hasExpectedTimeError,
                            expectedDate, expectedTime, signatureStrokes, dataProtectionAccepted, isSaving, isUploadingPhoto, entryMileage, customerName, customerDocumentId,
                            customerPhone, customerEmail, serviceRequest, frontPhotoUrl, rearPhotoUrl, leftPhotoUrl, rightPhotoUrl, error, message, fuelLevel, damageNotes,
                            damageMarks, budgetChoice, showForm, vehicle, client, refreshKey,
                        ).run { invoke() }
                        // Cancel only hides the form. A reload while it is hidden resets the
                        // fields; reopening it with no reload in between shows the earlier input
                        // again.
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
            // isLoading starts true, so the very first frame shows the loading text and not the
            // empty-list text.
            if (isLoading.value) {
                item {
                    WorkshopBody("Cargando resguardos...")
                }
            } else if (receipts.value.isEmpty()) {
                item {
                    WorkshopBody("Todavia no hay resguardos para este vehiculo.")
                }
            } else {
                // Keying items by receipt id keeps each card's composition tied to its receipt
                // when a reload changes the list.
                items(receipts.value, key = { it.id }) { receipt ->
                    DepositReceiptCard(receipt, isSendingEmail = sendingReceiptId.value == receipt.id) {
                        // Runs in the screen's coroutine scope, so leaving the screen cancels the
                        // send.
                        scope.launch {
                            sendingReceiptId.value = receipt.id
                            message.value = null
                            error.value = null
                            runCatching {
                                repository.sendDepositReceiptEmail(receipt.id)
                            }.onSuccess {
                                message.value = "Resguardo enviado."
                            }.onFailure { throwable ->
                                error.value = throwable.message
                            }
                            // Cleared after either outcome, which enables that card's button
                            // again.
                            sendingReceiptId.value = null
                        }
                    }
                }
            }
        }
    }
}

/**
 * Creates the receipt from the form's state holders; once it is created, the form is hidden and reset
 * and the screen's data reloads.
 */
internal class DepositReceiptSave(
    private val entryMileage: MutableState<String>,
    private val receivedDate: MutableState<String>,
    private val receivedTime: MutableState<String>,
    private val expectedDate: MutableState<String>,
    private val expectedTime: MutableState<String>,
    private val signatureStrokes: MutableState<List<List<Offset>>>,
    private val customerName: MutableState<String>,
    private val customerDocumentId: MutableState<String>,
    private val customerPhone: MutableState<String>,
    private val customerEmail: MutableState<String>,
    private val serviceRequest: MutableState<String>,
    private val frontPhotoUrl: MutableState<String>,
    private val rearPhotoUrl: MutableState<String>,
    private val leftPhotoUrl: MutableState<String>,
    private val rightPhotoUrl: MutableState<String>,
    private val dataProtectionAccepted: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val repository: WorkshopRepository,
    private val vehicleId: Int,
    private val fuelLevel: MutableState<FuelLevel>,
    private val damageNotes: MutableState<String>,
    private val damageMarks: MutableState<List<Offset>>,
    private val budgetChoice: MutableState<DepositBudgetChoice>,
    private val showForm: MutableState<Boolean>,
    private val vehicle: MutableState<Vehicle?>,
    private val client: MutableState<Client?>,
    private val refreshKey: MutableIntState,
) {
    // Submits the whole form as one DepositReceiptCreate. A blank mileage is sent as null, and so
    // is a date or time that fails to parse, via buildIsoDateTime. With no damage marks,
    // damage_marks is null; with no signature strokes, customer_signature is an empty string. The
    // result shows as a message on success or as error text on failure.
    suspend operator fun invoke() {
        isSaving.value = true
        message.value = null
        error.value = null
        runCatching {
            repository.createDepositReceipt(
                DepositReceiptCreate(
                    vehicle_id = vehicleId,
                    customer_name = customerName.value,
                    customer_email = customerEmail.value,
                    customer_phone = customerPhone.value,
                    customer_document_id = customerDocumentId.value,
                    entry_mileage = entryMileage.value.toIntOrNull(),
                    fuel_level = fuelLevel.value,
                    damage_notes = damageNotes.value,
                    service_request = serviceRequest.value,
                    budget_choice = budgetChoice.value,
                    received_at = buildIsoDateTime(receivedDate.value, receivedTime.value),
                    expected_delivery_at = buildIsoDateTime(expectedDate.value, expectedTime.value),
                    data_protection_accepted = dataProtectionAccepted.value,
                    front_photo_url = frontPhotoUrl.value,
                    rear_photo_url = rearPhotoUrl.value,
                    left_photo_url = leftPhotoUrl.value,
                    right_photo_url = rightPhotoUrl.value,
                    damage_marks = damageMarks.value.serializeDamageMarks(),
                    customer_signature = signatureStrokes.value.serializeSignature(),
                ),
            )
        }.onSuccess {
            // The order matters. showForm is set to false before refreshKey is bumped, so the
            // reload that follows sees a closed form and runs the screen's own reset with the
            // freshly loaded vehicle and client.
            message.value = "Resguardo emitido y registrado en el vehiculo."
            showForm.value = false
            // Clears the form right away. The reload's reset then overwrites some of these values,
            // for example serviceRequest, which this reset leaves empty and the screen's reset
            // fills with brand and model.
            resetForm(
                customerName, customerPhone, customerEmail, customerDocumentId, entryMileage, fuelLevel, damageNotes, serviceRequest,
                budgetChoice, receivedDate, receivedTime, expectedDate, expectedTime, dataProtectionAccepted, frontPhotoUrl, rearPhotoUrl,
                leftPhotoUrl, rightPhotoUrl, damageMarks, signatureStrokes, vehicle.value, client.value,
            )
            refreshKey.intValue += 1
        }.onFailure { throwable ->
            error.value = throwable.message ?: "No se pudo emitir el resguardo."
        }
        // Reached after both outcomes, so the saving flag never stays raised after a failure.
        isSaving.value = false
    }
}

/**
 * Parses the ISO form yyyy-MM-dd and returns null on any parse failure instead of throwing.
 */
private fun String.toLocalDateOrNull(): LocalDate? = runCatching { LocalDate.parse(this) }.getOrNull()

// Read and write helpers for the screen's remembered state values.

fun getVehicle(
    vehicle: MutableState<Vehicle?>
): Vehicle? {
    // Reads the holder's value; a read done during composition subscribes that composition to
    // later changes.
    return vehicle.value
}

private fun setVehicle(
    vehicle: MutableState<Vehicle?>,
    value: Vehicle?
) {
    vehicle.value = value
}

fun getClient(
    client: MutableState<Client?>
): Client? {
    return client.value
}

private fun setClient(
    client: MutableState<Client?>,
    value: Client?
) {
    client.value = value
}

private fun getReceipts(
    receipts: MutableState<List<DepositReceipt>>
): List<DepositReceipt> {
    return receipts.value
}

private fun setReceipts(
    receipts: MutableState<List<DepositReceipt>>,
    value: List<DepositReceipt>
) {
    receipts.value = value
}

fun getRefreshKey(
    refreshKey: MutableIntState
): Int {
    return refreshKey.intValue
}

fun setRefreshKey(
    refreshKey: MutableIntState,
    value: Int
) {
    refreshKey.intValue = value
}

private fun getIsLoading(
    isLoading: MutableState<Boolean>
): Boolean {
    return isLoading.value
}

private fun setIsLoading(
    isLoading: MutableState<Boolean>,
    value: Boolean
) {
    isLoading.value = value
}

fun getIsSaving(
    isSaving: MutableState<Boolean>
): Boolean {
    return isSaving.value
}

fun setIsSaving(
    isSaving: MutableState<Boolean>,
    value: Boolean
) {
    isSaving.value = value
}

fun getIsUploadingPhoto(
    isUploadingPhoto: MutableState<Boolean>
): Boolean {
    return isUploadingPhoto.value
}

fun setIsUploadingPhoto(
    isUploadingPhoto: MutableState<Boolean>,
    value: Boolean
) {
    isUploadingPhoto.value = value
}

fun getSendingReceiptId(
    sendingReceiptId: MutableState<Int?>
): Int? {
    return sendingReceiptId.value
}

fun setSendingReceiptId(
    sendingReceiptId: MutableState<Int?>,
    value: Int?
) {
    sendingReceiptId.value = value
}

fun getMessage(
    message: MutableState<String?>
): String? {
    return message.value
}

fun setMessage(
    message: MutableState<String?>,
    value: String?
) {
    message.value = value
}

fun getError(
    error: MutableState<String?>
): String? {
    return error.value
}

fun setError(
    error: MutableState<String?>,
    value: String?
) {
    error.value = value
}

fun getShowForm(
    showForm: MutableState<Boolean>
): Boolean {
    return showForm.value
}

fun setShowForm(
    showForm: MutableState<Boolean>,
    value: Boolean
) {
    showForm.value = value
}

fun getCustomerName(
    customerName: MutableState<String>
): String {
    return customerName.value
}

fun setCustomerName(
    customerName: MutableState<String>,
    value: String
) {
    customerName.value = value
}

fun getCustomerDocumentId(
    customerDocumentId: MutableState<String>
): String {
    return customerDocumentId.value
}

fun setCustomerDocumentId(
    customerDocumentId: MutableState<String>,
    value: String
) {
    customerDocumentId.value = value
}

fun getCustomerPhone(
    customerPhone: MutableState<String>
): String {
    return customerPhone.value
}

fun setCustomerPhone(
    customerPhone: MutableState<String>,
    value: String
) {
    customerPhone.value = value
}

fun getCustomerEmail(
    customerEmail: MutableState<String>
): String {
    return customerEmail.value
}

fun setCustomerEmail(
    customerEmail: MutableState<String>,
    value: String
) {
    customerEmail.value = value
}

fun getEntryMileage(
    entryMileage: MutableState<String>
): String {
    return entryMileage.value
}

fun setEntryMileage(
    entryMileage: MutableState<String>,
    value: String
) {
    entryMileage.value = value
}

fun getFuelLevel(
    fuelLevel: MutableState<FuelLevel?>
): FuelLevel? {
    return fuelLevel.value
}

fun setFuelLevel(
    fuelLevel: MutableState<FuelLevel>,
    value: FuelLevel
) {
    fuelLevel.value = value
}

fun getFuelExpanded(
    fuelExpanded: MutableState<Boolean>
): Boolean {
    return fuelExpanded.value
}

fun setFuelExpanded(
    fuelExpanded: MutableState<Boolean>,
    value: Boolean
) {
    fuelExpanded.value = value
}

fun getDamageNotes(
    damageNotes: MutableState<String>
): String {
    return damageNotes.value
}

fun setDamageNotes(
    damageNotes: MutableState<String>,
    value: String
) {
    damageNotes.value = value
}

fun getServiceRequest(
    serviceRequest: MutableState<String>
): String {
    return serviceRequest.value
}

fun setServiceRequest(
    serviceRequest: MutableState<String>,
    value: String
) {
    serviceRequest.value = value
}

fun getBudgetChoice(
    budgetChoice: MutableState<DepositBudgetChoice?>
): DepositBudgetChoice? {
    return budgetChoice.value
}

fun setBudgetChoice(
    budgetChoice: MutableState<DepositBudgetChoice>,
    value: DepositBudgetChoice
) {
    budgetChoice.value = value
}

fun getBudgetExpanded(
    budgetExpanded: MutableState<Boolean>
): Boolean {
    return budgetExpanded.value
}

fun setBudgetExpanded(
    budgetExpanded: MutableState<Boolean>,
    value: Boolean
) {
    budgetExpanded.value = value
}

fun getReceivedDate(
    receivedDate: MutableState<String>
): String {
    return receivedDate.value
}

fun setReceivedDate(
    receivedDate: MutableState<String>,
    value: String
) {
    receivedDate.value = value
}

fun getReceivedTime(
    receivedTime: MutableState<String>
): String {
    return receivedTime.value
}

fun setReceivedTime(
    receivedTime: MutableState<String>,
    value: String
) {
    receivedTime.value = value
}

fun getExpectedDate(
    expectedDate: MutableState<String>
): String {
    return expectedDate.value
}

fun setExpectedDate(
    expectedDate: MutableState<String>,
    value: String
) {
    expectedDate.value = value
}

fun getExpectedTime(
    expectedTime: MutableState<String>
): String {
    return expectedTime.value
}

fun setExpectedTime(
    expectedTime: MutableState<String>,
    value: String
) {
    expectedTime.value = value
}

fun getDataProtectionAccepted(
    dataProtectionAccepted: MutableState<Boolean>
): Boolean {
    return dataProtectionAccepted.value
}

fun setDataProtectionAccepted(
    dataProtectionAccepted: MutableState<Boolean>,
    value: Boolean
) {
    dataProtectionAccepted.value = value
}

private fun getSelectedPhotoSlot(
    selectedPhotoSlot: MutableState<ReceiptPhotoSlot?>
): ReceiptPhotoSlot? {
    return selectedPhotoSlot.value
}

internal fun setSelectedPhotoSlot(
    selectedPhotoSlot: MutableState<ReceiptPhotoSlot?>,
    value: ReceiptPhotoSlot?
) {
    selectedPhotoSlot.value = value
}

fun getFrontPhotoUrl(
    frontPhotoUrl: MutableState<String?>
): String? {
    return frontPhotoUrl.value
}

/**
 * Any string, including an empty one, is kept unchanged.
 */
fun setFrontPhotoUrl(
    frontPhotoUrl: MutableState<String>,
    value: String
) {
    frontPhotoUrl.value = value
}

fun getRearPhotoUrl(
    rearPhotoUrl: MutableState<String?>
): String? {
    return rearPhotoUrl.value
}

fun setRearPhotoUrl(
    rearPhotoUrl: MutableState<String>,
    value: String
) {
    rearPhotoUrl.value = value
}

fun getLeftPhotoUrl(
    leftPhotoUrl: MutableState<String?>
): String? {
    return leftPhotoUrl.value
}

fun setLeftPhotoUrl(
    leftPhotoUrl: MutableState<String>,
    value: String
) {
    leftPhotoUrl.value = value
}

/**
 * Defined on any MutableState<String>, not only the right photo holder; resetForm uses it to clear
 * the right photo URL.
 */
private var MutableState<String>.rightPhotoUrl: String
    get(): String {
        return value
    }
    set(value: String) {
        this.value = value
    }

/**
 * A property-style accessor for a damage-marks holder; assigning to it replaces the whole list,
 * which Compose sees as a state change.
 */
private var MutableState<List<Offset>>.damageMarks: List<Offset>
    get(): List<Offset> {
        return value
    }
    set(value: List<Offset>) {
        this.value = value
    }

/**
 * Assigning replaces the whole stroke list, the same way the signature pad's onChange does.
 */
private var MutableState<List<List<Offset>>>.signatureStrokes: List<List<Offset>>
    get(): List<List<Offset>> {
        return value
    }
    set(value: List<List<Offset>>) {
        this.value = value
    }

// Reads the picked image and uploads it for the currently selected photo slot.
private fun onPhotoPicked(
    context: Context,
    scope: CoroutineScope,
    selectedPhotoSlot: MutableState<ReceiptPhotoSlot?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    isUploadingPhoto: MutableState<Boolean>,
    repository: WorkshopRepository,
    frontPhotoUrl: MutableState<String>,
    rearPhotoUrl: MutableState<String>,
    leftPhotoUrl: MutableState<String>,
    rightPhotoUrl: MutableState<String>,
    uri: Uri?
) {
    // With no slot selected, the result is dropped without any message and without touching the
    // state.
    val slot = getSelectedPhotoSlot(selectedPhotoSlot) ?: return
    // A null Uri means the user closed the picker without choosing anything.
    if (uri == null) {
        setMessage(message, "Seleccion de foto cancelada.")
        setSelectedPhotoSlot(selectedPhotoSlot, null)
        return
    }
    // Reads the whole image into memory before launching, so the coroutine only uploads. A null
    // stream from the provider, or one that fails to open or read, is treated like a failed open.
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    // Covers a stream that could not be opened and a read that failed, both reported the same way;
    // the slot is freed so another pick can start.
    if (bytes == null) {
        setError(error, "No se pudo abrir la foto.")
        setSelectedPhotoSlot(selectedPhotoSlot, null)
        return
    }
    // If the resolver reports no type, image/jpeg is assumed, which imageExtension turns into
    // "jpg".
    val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
    // The bytes are already in memory at this point, so the coroutine only waits on the network.
    scope.launch {
        uploadReceiptPhoto(isUploadingPhoto, error, message, repository, bytes, slot, mimeType, frontPhotoUrl, rearPhotoUrl, leftPhotoUrl, rightPhotoUrl, selectedPhotoSlot)
    }
}

/**
 * Clears the form after a successful save, through the set helpers. Unlike the screen's local
 * reset, it clears serviceRequest and takes the holder's name from the vehicle when the client is
 * missing or has no name.
 */
private fun resetForm(
    customerName: MutableState<String>,
    customerPhone: MutableState<String>,
    customerEmail: MutableState<String>,
    customerDocumentId: MutableState<String>,
    entryMileage: MutableState<String>,
    fuelLevel: MutableState<FuelLevel>,
    damageNotes: MutableState<String>,
    serviceRequest: MutableState<String>,
    budgetChoice: MutableState<DepositBudgetChoice>,
    receivedDate: MutableState<String>,
    receivedTime: MutableState<String>,
    expectedDate: MutableState<String>,
    expectedTime: MutableState<String>,
    dataProtectionAccepted: MutableState<Boolean>,
    frontPhotoUrl: MutableState<String>,
    rearPhotoUrl: MutableState<String>,
    leftPhotoUrl: MutableState<String>,
    rightPhotoUrl: MutableState<String>,
    damageMarks: MutableState<List<Offset>>,
    signatureStrokes: MutableState<List<List<Offset>>>,
    current: Vehicle?,
    loadedClient: Client?
) {
    // The vehicle's customer_name is used whenever the client's name is null, whether the client
    // is missing or has no name; if both are null the field is left empty.
    setCustomerName(customerName, loadedClient?.name ?: current?.customer_name.orEmpty())
    setCustomerPhone(customerPhone, loadedClient?.phone.orEmpty())
    setCustomerEmail(customerEmail, loadedClient?.email.orEmpty())
    setCustomerDocumentId(customerDocumentId, "")
    setEntryMileage(entryMileage, "")
    setFuelLevel(fuelLevel, FuelLevel.Half)
    setDamageNotes(damageNotes, "")
    setServiceRequest(serviceRequest, "")
    setBudgetChoice(budgetChoice, DepositBudgetChoice.WrittenEstimate)
    setReceivedDate(receivedDate, LocalDate.now().toString())
    // take(5) keeps the "HH:mm" form, the same format the screen uses on its first load.
    setReceivedTime(receivedTime, LocalTime.now().withSecond(0).withNano(0).toString().take(5))
    setExpectedDate(expectedDate, LocalDate.now().plusDays(1).toString())
    setExpectedTime(expectedTime, "18:00")
    setDataProtectionAccepted(dataProtectionAccepted, false)
    setFrontPhotoUrl(frontPhotoUrl, "")
    setRearPhotoUrl(rearPhotoUrl, "")
    setLeftPhotoUrl(leftPhotoUrl, "")
    // The property setters below replace each holder's value in one assignment, the same as the
    // set functions above.
    rightPhotoUrl.rightPhotoUrl = ""
    damageMarks.damageMarks = emptyList()
    signatureStrokes.signatureStrokes = emptyList()
}

/**
 * One button per photo slot. Its text says whether a URL is already stored, and it is disabled
 * while any upload runs, not just an upload for this slot.
 */
@Composable
internal fun PhotoSlotButton(
    slot: ReceiptPhotoSlot,
    photoUrl: String,
    isUploading: Boolean,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isUploading
    ) {
        // A blank URL counts as not attached, so an empty string left by a reset shows the
        // "Adjuntar" text again.
        val stateText = if (photoUrl.isBlank()) "Adjuntar foto ${slot.label.lowercase()}" else "Foto ${slot.label.lowercase()} adjuntada"
        Text(stateText)
    }
}

// Vehicle sketch with a tappable area where each tap adds a damage mark
// that is drawn on top of the image.
@Composable
internal fun DamageMap(
    marks: List<Offset>,
    onChange: (List<Offset>) -> Unit
) {
    // Damage marks are kept by the caller; this composable only reports the new list through
    // onChange and keeps no list of its own.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(text = "Esquema de danos", color = workshopInk, fontWeight = FontWeight.SemiBold)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp)
                .background(Color.White, RoundedCornerShape(18.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
                .pointerInput(marks) {
                    // The tap offset is in the Box's pixel space, and the Canvas below fills the
                    // same area from the same corner.
                    detectTapGestures { tap ->
                        onChange(marks + tap)
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(id = R.drawable.vehicle_damage_sheet),
                contentDescription = "Esquema visual del vehiculo",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(280.dp)
                    .padding(10.dp),
                contentScale = ContentScale.Fit
            )
            // Drawn after the Image, so the marks sit on top of the sketch.
            Canvas(modifier = Modifier.fillMaxWidth().height(280.dp)) {
                val markColor = Color(0xFFE05D44)
                // Each mark is a filled 12-pixel circle with a white 5-pixel center and a 15-pixel
                // ring 3 pixels wide. The radii are in pixels, not dp, so marks look smaller on
                // denser screens.
                marks.forEach { mark ->
                    drawCircle(markColor, radius = 12f, center = mark)
                    drawCircle(Color.White, radius = 5f, center = mark)
                    drawCircle(markColor, radius = 15f, center = mark, style = Stroke(width = 3f))
                }
            }
        }
        // The count is simply the size of the list passed in; nothing removes duplicate or
        // overlapping taps.
        Text(
            text = if (marks.isEmpty()) "Toca el esquema para marcar roces o abolladuras." else "${marks.size} marca(s) registradas en el esquema.",
            color = workshopMuted
        )
    }
}

// Drawing area where the customer signs with drag gestures; each finished drag
// is appended to the strokes and reported through onChange.
@Composable
internal fun SignaturePad(
    strokes: List<List<Offset>>,
    onChange: (List<List<Offset>>) -> Unit,
) {
    // The in-progress stroke is local to the pad, and the caller receives it only when the drag
    // ends.
    val currentStroke = remember { mutableStateOf<List<Offset>>(emptyList()) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Firma del cliente", color = workshopInk, fontWeight = FontWeight.SemiBold)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .background(Color.White, RoundedCornerShape(18.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
                .pointerInput(strokes) {
                    detectDragGestures(
                        onDragStart = { start ->
                            currentStroke.value = listOf(start)
                        },
                        onDrag = { change, _ ->
                            currentStroke.value += change.position
                        },
                        onDragEnd = {
                            if (currentStroke.value.isNotEmpty()) {
                                // Appends the finished stroke and reports the new list; the caller
                                // stores it and passes it back in as strokes.
                                onChange(strokes + listOf(currentStroke.value))
                            }
                            currentStroke.value = emptyList()
                        },
                        onDragCancel = {
                            currentStroke.value = emptyList()
                        },
                    )
                },
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .padding(10.dp),
            ) {
                (strokes + listOf(currentStroke.value)).forEach { stroke ->
                    stroke.zipWithNext().forEach { (start, end) ->
                        drawLine(
                            color = Color(0xFF10231F),
                            start = start,
                            end = end,
                            strokeWidth = 5f,
                            cap = StrokeCap.Round,
                        )
                    }
                }
            }
        }
        Text("Firma directamente sobre el recuadro.", color = workshopMuted)
    }
}

/**
 * Summary card for one issued receipt, with a button that asks the caller to email it.
 */
@Composable
internal fun DepositReceiptCard(
    receipt: DepositReceipt,
    isSendingEmail: Boolean,
    onSendEmail: () -> Unit
) {
    WorkshopCard {
        Text(
            text = "Resguardo #${receipt.id}",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Text("${receipt.vehicle_brand} ${receipt.vehicle_model} - ${receipt.vehicle_license_plate}")
        Text("Cliente: ${receipt.customer_name} (${receipt.customer_document_id})")
        // The stored timestamp is shortened to "yyyy-MM-dd HH:mm" by readableDateTime.
        Text("Entrada: ${receipt.received_at.readableDateTime()} - ${receipt.entry_mileage} km")
        Text("Combustible: ${receipt.fuel_level.label} - ${receipt.budget_choice.label}")
        // The stored mark string is turned into a count or into "Sin marcas".
        Text("Marcas visuales: ${receipt.damage_marks.damageMarkCount()}")
        Text(
            text = "RGPD: ${receipt.data_protection_clause_version}",
            color = workshopMuted
        )
        // The delivery line is shown only when the receipt has an expected delivery time.
        receipt.expected_delivery_at?.let { expectedDelivery ->
            Text("Entrega prevista: ${expectedDelivery.readableDateTime()}")
        }
        OutlinedButton(
            onClick = onSendEmail,
            enabled = !isSendingEmail,
            modifier = Modifier.fillMaxWidth()
        ) {
            // While sending, a small spinner sits in front of the button text and the button is
            // disabled.
            if (isSendingEmail) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .height(18.dp)
                        .width(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text("Enviar por correo")
        }
    }
}

/**
 * Display texts for the fuel levels, used by the spinner and by the receipt cards.
 */
internal val FuelLevel.label: String get() = when (this) {
    FuelLevel.Reserve -> "Reserva"
    FuelLevel.Quarter -> "1/4 deposito"
    FuelLevel.Half -> "1/2 deposito"
    FuelLevel.ThreeQuarters -> "3/4 deposito"
    FuelLevel.Full -> "Lleno"
}

/**
 * Display texts for the two budget options, shown in the spinner and on each card.
 */
internal val DepositBudgetChoice.label: String get() = when (this) {
    DepositBudgetChoice.WrittenEstimate -> "Solicito presupuesto por escrito"
    DepositBudgetChoice.RepairAuthorized -> "Renuncio al presupuesto previo y autorizo la reparacion"
}

/**
 * Combines a date and a time into LocalDateTime's ISO text, e.g. a date plus 18:00 gives
 * "<date>T18:00"; seconds appear only if they are not zero. Returns null if either part fails to
 * parse, and only the date is trimmed first.
 */
internal fun buildIsoDateTime(dateValue: String, timeValue: String?): String? {
    val localDate = runCatching { LocalDate.parse(dateValue.trim()) }.getOrNull() ?: return null
    val localTime = timeValue.toWorkshopLocalTimeOrNull() ?: return null
    return LocalDateTime.of(localDate, localTime).toString()
}

// Strokes are separated by "|", the points of a stroke by ";" and each point is "x,y".
internal fun List<List<Offset>>.serializeSignature(): String = joinToString("|") { stroke ->
    stroke.joinToString(";") { point -> "${point.x.toInt()},${point.y.toInt()}" }
}

/**
 * Uses the same "x,y" point format as the signature, with marks separated by "|". An empty list
 * returns null, not an empty string.
 */
internal fun List<Offset>.serializeDamageMarks(): String? {
    if (isEmpty()) {
        return null
    }

    // Two marks at (12.4, 40.9) and (80.0, 15.5) give "12,40|80,15".
    return joinToString("|") { mark -> "${mark.x.toInt()},${mark.y.toInt()}" }
}

/**
 * Counts the non-blank segments between "|" separators, so null, an empty string and stray
 * separators all count as zero. For example, "12,40|80,15" gives "2 marca(s)".
 */
private fun String?.damageMarkCount(): String {
    val count = this
        ?.split("|")
        ?.count { it.isNotBlank() }
        ?: 0

    return if (count == 0) "Sin marcas" else "$count marca(s)"
}

/**
 * Only png and webp map to their own extensions; every other type, including image/jpeg and the
 * fallback from onPhotoPicked, gets "jpg".
 */
internal fun String.imageExtension(): String = when (this) {
    "image/png" -> "png"
    "image/webp" -> "webp"
    else -> "jpg"
}

/**
 * Replaces the "T" separator with a space and keeps the first 16 characters, so a date followed by
 * "T18:00:00" becomes the date plus " 18:00".
 */
private fun String.readableDateTime(): String = replace("T", " ").take(16)
