/*
 * Builds the visual-condition section of a deposit receipt: a fuel-level dropdown, a free-text
 * damage field, a damage map with a clear button, and four photo slot buttons. Every value shown
 * lives in a MutableState passed in by the caller, and user input writes straight back into those
 * states, so the caller owns the data and sees each change. Each photo button records its slot in
 * selectedPhotoSlot before launching the shared picker, so the slot is already set when a picked
 * image comes back.
 */
package com.renvivia.mobile.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.renvivia.mobile.data.model.FuelLevel
import com.renvivia.mobile.ui.components.SectionLabel

/**
 * Holds only references to caller-owned state and the picker launcher, so the same instances must
 * be passed on every recomposition for edits to persist.
 */
internal class DepositReceiptVisualStateContent(
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val fuelExpanded: MutableState<Boolean>,
    private val fuelLevel: MutableState<FuelLevel>,
    private val damageNotes: MutableState<String>,
    private val damageMarks: MutableState<List<Offset>>,
    private val frontPhotoUrl: MutableState<String>,
    private val isUploadingPhoto: MutableState<Boolean>,
    private val selectedPhotoSlot: MutableState<ReceiptPhotoSlot?>,
    private val rearPhotoUrl: MutableState<String>,
    private val leftPhotoUrl: MutableState<String>,
    private val rightPhotoUrl: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        SectionLabel("B. Estado visual")
        // The Box anchors the DropdownMenu to the fuel button, so the menu opens at the button's
        // position.
        Box(modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = { fuelExpanded.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                FuelLevelButtonLabel(fuelLevel)
            }
            DropdownMenu(
                expanded = fuelExpanded.value,
                onDismissRequest = { fuelExpanded.value = false },
            ) {
                FuelLevelMenuItems(
                    fuelLevel = fuelLevel,
                    fuelExpanded = fuelExpanded,
                )
            }
        }
        OutlinedTextField(
            value = damageNotes.value,
            onValueChange = { damageNotes.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = DamageNotesDescription) },
            minLines = 3,
        )
        // The damage map only reports an updated list of tap positions, and this section stores
        // it, so the clear button below can reset the same state.
        DamageMap(
            marks = damageMarks.value,
            onChange = { updatedMarks ->
                damageMarks.value = updatedMarks
            },
        )
        // Enabled only while at least one mark exists; clearing sets an empty list, which disables
        // the button again.
        OutlinedButton(
            onClick = { damageMarks.value = emptyList() },
            modifier = Modifier.fillMaxWidth(),
            enabled = damageMarks.value.isNotEmpty(),
        ) {
            Text(text = ClearDamageMarksText)
        }
        PhotoSlotButton(
            slot = ReceiptPhotoSlot.Front,
            photoUrl = frontPhotoUrl.value,
            isUploading = isUploadingPhoto.value,
            onClick = {
                selectedPhotoSlot.value = ReceiptPhotoSlot.Front
                photoPicker.launch("image/*")
            },
        )
        PhotoSlotButton(
            slot = ReceiptPhotoSlot.Rear,
            photoUrl = rearPhotoUrl.value,
            isUploading = isUploadingPhoto.value,
            onClick = {
                selectedPhotoSlot.value = ReceiptPhotoSlot.Rear
                photoPicker.launch("image/*")
            },
        )
        PhotoSlotButton(
            slot = ReceiptPhotoSlot.Left,
            photoUrl = leftPhotoUrl.value,
            isUploading = isUploadingPhoto.value,
            onClick = {
                selectedPhotoSlot.value = ReceiptPhotoSlot.Left
                photoPicker.launch("image/*")
            },
        )
        PhotoSlotButton(
            slot = ReceiptPhotoSlot.Right,
            photoUrl = rightPhotoUrl.value,
            isUploading = isUploadingPhoto.value,
            onClick = {
                selectedPhotoSlot.value = ReceiptPhotoSlot.Right
                photoPicker.launch("image/*")
            },
        )
    }
}

private const val DamageNotesDescription = "Danos o marcas visibles"
private const val ClearDamageMarksText = "Borrar marcas del esquema"

@Composable
private fun FuelLevelButtonLabel(fuelLevel: MutableState<FuelLevel>) {
    Text(text = "Combustible: ${fuelLevel.value.label}")
}

// Picking a level stores it and closes the menu.
@Composable
private fun FuelLevelMenuItems(fuelLevel: MutableState<FuelLevel>, fuelExpanded: MutableState<Boolean>) {
    // One item per FuelLevel entry, listed in the enum's declaration order.
    FuelLevel.entries.forEach { level ->
        DropdownMenuItem(text = { Text(text = level.label) }, onClick = {
            fuelLevel.value = level
            fuelExpanded.value = false
        })
    }
}
