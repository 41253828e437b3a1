package com.renvivia.mobile.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.DepositBudgetChoice
import com.renvivia.mobile.data.model.FuelLevel
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.repository.WorkshopRepository
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plain alias for value, used for the right slot where the other slots use setters.
 */
private var MutableState<String>.rightPhotoUrl: String
    get(): String {
        return value
    }
    set(value: String) {
        this.value = value
    }

private var MutableState<List<Offset>>.damageMarks: List<Offset>
    get(): List<Offset> {
        return value
    }
    set(value: List<Offset>) {
        this.value = value
    }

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
    message: MutableState<String>,
    error: MutableState<String>,
    isUploadingPhoto: MutableState<Boolean>,
    repository: WorkshopRepository,
    frontPhotoUrl: MutableState<String>,
    rearPhotoUrl: MutableState<String>,
    leftPhotoUrl: MutableState<String>,
    rightPhotoUrl: MutableState<String>,
    uri: Uri?
) {
    // A picked image is ignored when no slot is selected, and nothing is shown to the user.
    val slot = getSelectedPhotoSlot(selectedPhotoSlot) ?: return
    if (uri == null) {
        setMessage(message, "Seleccion de foto cancelada.")
        setSelectedPhotoSlot(selectedPhotoSlot, null)
        return
    }
    // Reads the whole image into memory before launching, so the coroutine only uploads. A null
    // stream from the provider is treated like a failed open.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    if (bytes == null) {
        setError(error, "No se pudo abrir la foto.")
        setSelectedPhotoSlot(selectedPhotoSlot, null)
        return
    }
    // Falls back to JPEG when the resolver cannot report a type for the URI.
    val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
    scope.launch {
        // Clears earlier feedback so only this upload's outcome is shown.
        isUploadingPhoto.value = true
        setError(error, "")
        setMessage(message, "")
        runCatching {
            repository.uploadReceiptPhoto(bytes, slot, mimeType)
        }.onSuccess { url ->
            when (slot) {
                ReceiptPhotoSlot.Front -> setFrontPhotoUrl(frontPhotoUrl, url)
                ReceiptPhotoSlot.Rear -> setRearPhotoUrl(rearPhotoUrl, url)
                ReceiptPhotoSlot.Left -> setLeftPhotoUrl(leftPhotoUrl, url)
                ReceiptPhotoSlot.Right -> rightPhotoUrl.rightPhotoUrl = url
            }
            setMessage(message, "Foto ${slot.label.lowercase()} adjuntada.")
        }.onFailure { throwable ->
            setError(error, throwable.message ?: "No se pudo subir la foto.")
        }
        // Runs after both success and failure, so the upload flag and the chosen slot are always
        // cleared.
        isUploadingPhoto.value = false
        setSelectedPhotoSlot(selectedPhotoSlot, null)
    }
}

/**
 * Restores every field to its starting value. Consent is always unchecked again, so it must be
 * given for each receipt.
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
    // Prefers the loaded client's name, then the vehicle's customer_name, then empty.
    setCustomerName(customerName, loadedClient?.name ?: current?.customer_name.orEmpty())
    setCustomerPhone(customerPhone, loadedClient?.phone.orEmpty())
    setCustomerEmail(customerEmail, loadedClient?.email.orEmpty())
    // The document id is never prefilled, even when a client is loaded.
    setCustomerDocumentId(customerDocumentId, "")
    setEntryMileage(entryMileage, "")
    setFuelLevel(fuelLevel, FuelLevel.Half)
    setDamageNotes(damageNotes, "")
    setServiceRequest(serviceRequest, "")
    setBudgetChoice(budgetChoice, DepositBudgetChoice.WrittenEstimate)
    setReceivedDate(receivedDate, LocalDate.now().toString())
    // Gives "HH:mm", so 14:30:59 becomes "14:30".
    setReceivedTime(receivedTime, LocalTime.now().withSecond(0).withNano(0).toString().take(5))
    // The default promise is tomorrow at 18:00.
    setExpectedDate(expectedDate, LocalDate.now().plusDays(1).toString())
    setExpectedTime(expectedTime, "18:00")
    setDataProtectionAccepted(dataProtectionAccepted, false)
    setFrontPhotoUrl(frontPhotoUrl, "")
    setRearPhotoUrl(rearPhotoUrl, "")
    setLeftPhotoUrl(leftPhotoUrl, "")
    rightPhotoUrl.rightPhotoUrl = ""
    damageMarks.damageMarks = emptyList()
    signatureStrokes.signatureStrokes = emptyList()
}

@Composable
private fun PhotoSlotButton(
    slot: ReceiptPhotoSlot,
    url: String,
    disabled: Boolean,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !disabled
    ) {
        // A blank or whitespace-only URL counts as not attached.
        val stateText = if (url.isBlank()) "Adjuntar foto ${slot.label.lowercase()}" else "Foto ${slot.label.lowercase()} adjuntada"
        Text(stateText)
    }
}
