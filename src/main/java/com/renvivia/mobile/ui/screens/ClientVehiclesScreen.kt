/*
 * Shows one client and their vehicles, loaded together from the repository. Admins also get client
 * editing and a new-vehicle form whose plate and VIN can be filled by on-device text recognition.
 * All form and status values are remembered MutableStates owned here and passed to EditClientItem
 * and NewVehicleSection, which also receive refreshKey; a change to refreshKey reruns the load
 * effect. Three activity-result launchers (document scanner, camera preview, content picker) each
 * turn their result into an InputImage for readVehicleDocument. That function writes the plate,
 * VIN and a summary message into the same states.
 */
package com.renvivia.mobile.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ocr.extractVehicleDocumentData
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.readableVehicleStatus
import kotlin.coroutines.cancellation.CancellationException

/**
 * A client's data and vehicles. Admins also edit the client and add vehicles, whose plate and VIN
 * can be read from a document image (scanned, photographed or picked).
 */
@Composable
fun ClientVehiclesScreen(
    repository: WorkshopRepository,
    clientId: Int,
    isAdmin: Boolean,
    onBack: () -> Unit,
    onVehicleClick: (Int) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The client is kept as a MutableState object, not delegated, because the whole state is
    // passed on to EditClientItem.
    val client = remember { mutableStateOf<Client?>(null) }
    var vehicles by remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The refresh counter is a key of the LaunchedEffect below, so any change to it reloads the
    // client and the vehicles.
    val refreshKey = remember { mutableIntStateOf(0) }
    val showEditClient = remember { mutableStateOf(false) }
    // The edit fields are refilled on every successful load, so a reload replaces whatever is in
    // them.
    val editReference = remember { mutableStateOf("") }
    val editName = remember { mutableStateOf("") }
    val editPhone = remember { mutableStateOf("") }
    val editEmail = remember { mutableStateOf("") }
    val editNotes = remember { mutableStateOf("") }
    val clientError = remember { mutableStateOf<String?>(null) }
    val clientMessage = remember { mutableStateOf<String?>(null) }
    val isSavingClient = remember { mutableStateOf(false) }
    val showNewVehicle = remember { mutableStateOf(false) }
    // The plate and VIN fields are written both by typing and by document reading; brand, model
    // and year are filled only by hand.
    val plate = remember { mutableStateOf("") }
    val brand = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val year = remember { mutableStateOf("") }
    val vin = remember { mutableStateOf("") }
    val ocrMessage = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // The scanner client is created once per composition. The JPEG result format makes each page
    // come back with an image URI.
    val documentCropScanner = remember {
        GmsDocumentScanning.getClient(
            GmsDocumentScannerOptions.Builder().setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG).build()
        )
    }
    // The scanner's result arrives through an IntentSender. Only the first page is read, and a
    // null result or no pages does nothing.
    val documentCropScannerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pages?.firstOrNull()?.let { page ->
            readVehicleDocument({ InputImage.fromFilePath(context, page.imageUri) }, plate, vin, ocrMessage)
        }
    }
    // A cancelled capture gives a null bitmap and is ignored. A rotation of 0 is passed with the
    // preview bitmap.
    val documentPhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { readVehicleDocument({ InputImage.fromBitmap(it, 0) }, plate, vin, ocrMessage) }
    }
    // The picked URI is read through the context. Because the image is built lazily inside
    // readVehicleDocument, a read error reaches its catch block.
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { readVehicleDocument({ InputImage.fromFilePath(context, it) }, plate, vin, ocrMessage) }
    }

    // Reloads after each save; the edit fields start from the loaded client.
    LaunchedEffect(clientId, refreshKey.intValue) {
        // Both calls run in sequence inside one runCatching. If either fails, none of the states
        // is updated, so earlier data stays on screen and only loadError is set.
        runCatching { repository.client(clientId) to repository.clientVehicles(clientId) }
            .onFailure { if (it is CancellationException) throw it } // a newer load replaced this one
            .onSuccess { (loaded, loadedVehicles) ->
                client.value = loaded
                vehicles = loadedVehicles
                // A successful load clears any earlier error.
                loadError = null
                editReference.value = loaded.reference
                editName.value = loaded.name
                // Null phone, email and notes become empty strings in the edit fields.
                editPhone.value = loaded.phone.orEmpty()
                editEmail.value = loaded.email.orEmpty()
                editNotes.value = loaded.notes.orEmpty()
            }
            .onFailure { loadError = it.message ?: "No se pudo cargar el cliente." }
    }

    // The title shows "Cliente" until the client has loaded.
    WorkshopScreen(title = client.value?.name ?: "Cliente", subtitle = "Datos del cliente y sus vehiculos", onBack = onBack) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The error card comes first. A client loaded earlier still shows below it.
            loadError?.let { item { WorkshopCard { Text(it, color = MaterialTheme.colorScheme.error) } } }
            client.value?.let { current ->
                item {
                    WorkshopCard {
                        Text(current.name, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                        Text("Ref. ${current.reference}")
                        // Only the phone, email and notes that are present and not blank get a
                        // line, in that order.
                        listOfNotNull(current.phone, current.email, current.notes).filter { it.isNotBlank() }.forEach { Text(it) }
                    }
                }
            }
            // The edit and new-vehicle sections exist only for admins.
            if (isAdmin) {
                item {
                    // The section object is built and then called with this LazyItemScope.
                    EditClientItem(
                        scope, repository, clientId, showEditClient, editReference, editName, clientError, editPhone,
                        editEmail, editNotes, isSavingClient, clientMessage, client, refreshKey
                    )(this)
                }
                item {
                    WorkshopCard {
                        NewVehicleSection(
                            context, documentCropScanner, documentCropScannerLauncher, documentPhotoLauncher, documentPicker, scope,
                            repository, clientId, showNewVehicle, plate, brand, model, year, vin, ocrMessage, error, refreshKey
                        )
                    }
                }
            }
            // This condition is also true before the first load finishes, so the empty card shows
            // until the vehicles arrive.
            if (loadError == null && vehicles.isEmpty()) {
                item { EmptyCard("Este cliente no tiene vehiculos.") }
            }
            // Keying rows by vehicle id keeps each row tied to its vehicle across reloads.
            items(vehicles, key = { it.id }) { vehicle ->
                WorkshopCard(Modifier.clickable { onVehicleClick(vehicle.id) }) {
                    Text(vehicle.license_plate, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                    // A null year leaves a trailing space that trim removes, so the text reads
                    // "Ford Focus" without a year and "Ford Focus 2018" with one.
                    Text("${vehicle.brand} ${vehicle.model} ${vehicle.year ?: ""}".trim())
                    vehicle.vin?.let { Text("VIN $it") }
                    Text(readableVehicleStatus(vehicle.status), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

// On-device text recognition, then extractVehicleDocumentData fills what it finds; any failure
// (no recognizer, unreadable image) only sets the message.
private fun readVehicleDocument(
    image: () -> InputImage,
    plate: MutableState<String>,
    vin: MutableState<String>,
    ocrMessage: MutableState<String?>
) {
    // This one handler serves both the recognizer's failure listener and exceptions thrown before
    // the task starts.
    val onFailure: (Exception) -> Unit = { ocrMessage.value = "No se pudo leer el documento: ${it.message}" }
    try {
        // A recognizer client is created on each call. image() is called inside the try, so an
        // image that cannot be built is reported through onFailure.
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image())
            .addOnSuccessListener { text ->
                val data = extractVehicleDocumentData(text.text)
                // Only values that were found are written, so a field that was not found keeps
                // what the user typed.
                data.licensePlate?.let { plate.value = it }
                data.vin?.let { vin.value = it }
                // For example, a plate "1234ABC" with no VIN gives "<type label>: matricula
                // 1234ABC, VIN no encontrado".
                ocrMessage.value = "${data.documentType.label}: matricula ${data.licensePlate ?: "no encontrada"}, " +
                    "VIN ${data.vin ?: "no encontrado"}"
            }
            .addOnFailureListener(onFailure)
    } catch (e: Exception) {
        // Exceptions thrown synchronously, such as a failure to read the image, end up in the same
        // message as task failures.
        onFailure(e)
    }
}
