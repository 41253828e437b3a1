/*
 * Uploads picked gallery bytes to a task, then sets a shared flag to show images.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.renvivia.mobile.data.repository.WorkshopRepository

internal suspend fun uploadGalleryImage(
    repository: WorkshopRepository,
    taskId: Int,
    bytes: ByteArray,
    showImages: MutableState<Boolean>,
) {
    repository.uploadImage(taskId, bytes, "evidence.jpg", "image/jpeg", "Galeria")
    // Reached only if the upload returns without throwing.
    showImages.value = true
}
