package com.renvivia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.renvivia.mobile.data.repository.WorkshopRepository

private suspend fun uploadReceiptPhoto(
    isUploadingPhoto: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    repository: WorkshopRepository,
    bytes: ByteArray,
    slot: ReceiptPhotoSlot,
    mimeType: String,
    frontPhotoUrl: MutableState<String?>,
    rearPhotoUrl: MutableState<String?>,
    leftPhotoUrl: MutableState<String?>,
    rightPhotoUrl: MutableState<String?>,
    selectedPhotoSlot: MutableState<ReceiptPhotoSlot?>
) {
    isUploadingPhoto.value = true
    // Clears the last outcome so only this upload's result shows.
    error.value = null
    message.value = null
    runCatching {
        // The name is the slot key plus an extension from the MIME type.
        repository.uploadDepositReceiptPhoto(
            bytes,
            "${slot.key}.${imageExtension(mimeType)}",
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
            message.value = "Foto ${slot.label.lowercase()} adjuntada."
        }
        .onFailure { throwable ->
            error.value = throwable.message ?: "No se pudo subir la foto."
        }
    // Runs after success and failure alike, because runCatching holds the exception, so the slot
    // is always deselected and the flag reset.
    selectedPhotoSlot.value = null
    isUploadingPhoto.value = false
}
