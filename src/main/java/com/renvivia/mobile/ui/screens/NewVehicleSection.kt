/*
 * Renders the form for adding a vehicle to a client, along with its document-scan and save
 * actions. The caller owns all state and launchers, and this code only reads and writes them. A
 * toggle button shows or hides text fields for plate, brand, model, year and VIN, three ways to
 * get a document image, and a save button. Scanning goes through startDocumentCropScan, which
 * finds the hosting Activity, asks the ML Kit scanner for an IntentSender and launches it,
 * reporting failures in ocrMessage. Saving starts a coroutine on the caller's scope that creates
 * the vehicle, then clears the fields, hides the form and increments refreshKey.
 */
package com.renvivia.mobile.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.IntentSender
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.renvivia.mobile.data.model.VehicleCreate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card content for adding a new vehicle to a client. */
@Composable
internal fun ColumnScope.NewVehicleSection(
    context: Context,
    documentCropScanner: GmsDocumentScanner,
    documentCropScannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    documentPhotoLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    documentPicker: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    repository: WorkshopRepository,
    clientId: Int,
    showNewVehicle: MutableState<Boolean>,
    plate: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    year: MutableState<String>,
    vin: MutableState<String>,
    ocrMessage: MutableState<String?>,
    error: MutableState<String?>,
    refreshKey: MutableIntState,
) {
    SectionLabel("Nuevo vehiculo")

    // Hiding the form with Cancelar does not reset the field states, so values typed earlier
    // reappear when the form is opened again.
    OutlinedButton(
            onClick = { showNewVehicle.value = !showNewVehicle.value },
            modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (showNewVehicle.value) "Cancelar" else "Agregar vehiculo")
    }

    // The fields and action buttons are composed only while the form is open.
    if (showNewVehicle.value) {
        OutlinedTextField(
                value = plate.value,
                onValueChange = { plate.value = it },
                label = { Text("Matricula *") },
                modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
                value = brand.value,
                onValueChange = { brand.value = it },
                label = { Text("Marca *") },
                modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
                value = model.value,
                onValueChange = { model.value = it },
                label = { Text("Modelo *") },
                modifier = Modifier.fillMaxWidth(),
        )

        // Typing or pasting "20a23x5" leaves "2023", so toIntOrNull in saveNewVehicle sees only
        // digit strings of up to four characters.
        OutlinedTextField(
                value = year.value,
                onValueChange = {
                    // Keep digits only, at most four of them
                    year.value = it.filter{ it.isDigit() }.take(4)
                },
                label = { Text("Ano") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
                value = vin.value,
                onValueChange = { vin.value = it },
                label = { Text("VIN / Chasis") },
                modifier = Modifier.fillMaxWidth(),
        )

        // Only asks the scanner to start. The scanned pages come back through
        // documentCropScannerLauncher's own result callback, not here.
        Button(
                onClick = {
                    startDocumentCropScan(context, documentCropScanner, ocrMessage, documentCropScannerLauncher)
                },
                modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                    text = "Escanear documento",
            )
        }

        // The launcher's input type is Void?, so null is the only value it can take. The captured
        // Bitmap goes to the launcher's result callback.
        Button(
                onClick = { documentPhotoLauncher.launch(null) },
                modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                    text = "Tomar foto documento",
            )
        }

        Button(
                onClick = { documentPicker.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                    text = "Elegir imagen",
            )
        }

        // Plate, brand and model are the starred required fields. Whitespace-only input counts as
        // blank and keeps saving disabled, while year and VIN may stay empty.
        val canSave: Boolean =
                plate.value.isNotBlank() && brand.value.isNotBlank() && model.value.isNotBlank()

        Button(
                onClick = {
                    launchSaveNewVehicle(
                            scope = scope,
                            error = error,
                            repository = repository,
                            clientId = clientId,
                            plate = plate,
                            brand = brand,
                            model = model,
                            year = year,
                            vin = vin,
                            showNewVehicle = showNewVehicle,
                            refreshKey = refreshKey,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSave,
        ) {
            Text(
                    text = "Guardar vehiculo",
            )
        }
    }

    // Both messages sit outside the form condition, so they stay visible after the form is hidden.
    val currentOcrMessage = ocrMessage.value

    currentOcrMessage?.let{ message ->
        Text(
                text = message,
        )
    }

    val currentError = error.value

    currentError?.let{ message ->
        Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * Produces no direct result. It either launches the scanner UI or puts a fallback message in
 * ocrMessage.
 */
private fun startDocumentCropScan(
    context: Context,
    scanner: GmsDocumentScanner,
    ocrMessage: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) {
    // Without an Activity the scanner cannot be started, so the user is pointed to the photo and
    // picker buttons instead.
    val activity = findActivity(context) ?: run {
        ocrMessage.value = documentScannerFallbackMessage()
        return
    }

    // The scanner's Task yields a raw IntentSender, which the activity-result launcher accepts
    // only when wrapped in an IntentSenderRequest.
    val onSuccess: (IntentSender) -> Unit = {
        launcher.launch(
            IntentSenderRequest.Builder(it).build()
        )
    }

    // Both listeners run asynchronously once the Task completes, after this function has already
    // returned.
    scanner.getStartScanIntent(activity).addOnSuccessListener(onSuccess).addOnFailureListener{
        ocrMessage.value = documentScannerFallbackMessage(it)
    }
}

/**
 * Returns immediately. The save runs in a coroutine whose lifetime is bound to the given scope.
 */
private fun launchSaveNewVehicle(
    scope: CoroutineScope,
    error: MutableState<String?>,
    repository: WorkshopRepository,
    clientId: Int,
    plate: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    year: MutableState<String>,
    vin: MutableState<String>,
    showNewVehicle: MutableState<Boolean>,
    refreshKey: MutableIntState,
) {
    scope.launch {
        saveNewVehicle(
                error = error,
                repository = repository,
                clientId = clientId,
                plate = plate,
                brand = brand,
                model = model,
                yearText = year,
                vin = vin,
                showNewVehicle = showNewVehicle,
                refreshKey = refreshKey,
        )
    }
}

/**
 * Walks the baseContext chain. For example, a ContextThemeWrapper around an Activity yields that
 * Activity, while an Application resolves to a base that is neither type and yields null.
 */
private fun findActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
}

private fun documentScannerFallbackMessage(): String =
    "Escaner de documentos no disponible. Usa Tomar foto documento o Elegir imagen."

/**
 * When the exception has no message, the string template inserts "null" inside the parentheses.
 */
private fun documentScannerFallbackMessage(e: Exception): String =
    "Escaner de documentos no disponible (${e.message}). Usa Tomar foto documento o Elegir imagen."

private suspend fun saveNewVehicle(
    error: MutableState<String?>,
    repository: WorkshopRepository,
    clientId: Int,
    plate: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    yearText: MutableState<String>,
    vin: MutableState<String>,
    showNewVehicle: MutableState<Boolean>,
    refreshKey: MutableIntState,
) {
    // Clears any earlier error so a failed attempt followed by a successful one leaves no stale
    // text.
    error.value = null
    runCatching {
        // Plate, brand and model are trimmed, but VIN is not. For example, year "" becomes null
        // and "2019" becomes 2019, VIN "   " becomes null, and " ABC " is kept unchanged.
        repository.createVehicle(
            VehicleCreate(clientId, plate.value.trim(), brand.value.trim(), model.value.trim(), yearText.value.toIntOrNull(), vin.value.ifBlank { null }, null)
        )
    }.onSuccess {
        // The fields are cleared only after a successful create, so a failed save keeps the user's
        // input for another try.
        listOf(plate, brand, model, yearText, vin).forEach { it.value = "" }
        showNewVehicle.value = false
        // Incrementing the counter gives anything keyed on refreshKey a new value, so it can
        // reload and show the new vehicle.
        refreshKey.intValue += 1
    }.onFailure { error.value = it.message ?: "No se pudo crear el vehiculo." }
}
