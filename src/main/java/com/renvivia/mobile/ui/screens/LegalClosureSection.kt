/*
 * Renders the legal closing part of the deposit receipt form into the caller's column: rows for
 * entry and expected date and time, a signature pad with a clear button, a consent checkbox and a
 * save button. All state is hoisted: the class holds MutableState objects owned by the caller and
 * each control writes its edit straight back into them, so every reader of those states
 * recomposes. The error flags are plain Booleans fixed when the section is built, so the caller
 * must rebuild it to change which fields show as invalid. Pressing save launches a coroutine on
 * the given scope that builds a DepositReceiptSave from nearly every form state plus the
 * repository and vehicle id, and invokes it.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.DepositBudgetChoice
import com.renvivia.mobile.data.model.FuelLevel
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopDateField
import com.renvivia.mobile.ui.components.WorkshopTimeField

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Section "D" of the deposit receipt form: entry/expected dates, signature, consent and save.
internal class LegalClosureSection(
    private val scope: CoroutineScope,
    private val repository: WorkshopRepository,
    private val vehicleId: Int,
    private val hasReceivedDateError: Boolean,
    private val hasReceivedTimeError: Boolean,
    private val receivedDate: MutableState<String>,
    private val receivedTime: MutableState<String>,
    private val hasExpectedDateError: Boolean,
    private val hasExpectedTimeError: Boolean,
    private val expectedDate: MutableState<String>,
    private val expectedTime: MutableState<String>,
    private val signatureStrokes: MutableState<List<List<Offset>>>,
    private val dataProtectionAccepted: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>,
    private val isUploadingPhoto: MutableState<Boolean>,
    private val entryMileage: MutableState<String>,
    private val customerName: MutableState<String>,
    private val customerDocumentId: MutableState<String>,
    private val customerPhone: MutableState<String>,
    private val customerEmail: MutableState<String>,
    private val serviceRequest: MutableState<String>,
    private val frontPhotoUrl: MutableState<String>,
    private val rearPhotoUrl: MutableState<String>,
    private val leftPhotoUrl: MutableState<String>,
    private val rightPhotoUrl: MutableState<String>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val fuelLevel: MutableState<FuelLevel>,
    private val damageNotes: MutableState<String>,
    private val damageMarks: MutableState<List<Offset>>,
    private val budgetChoice: MutableState<DepositBudgetChoice>,
    private val showForm: MutableState<Boolean>,
    private val vehicle: MutableState<Vehicle?>,
    private val client: MutableState<Client?>,
    private val refreshKey: MutableIntState
) {
    // Member extension on ColumnScope, so it runs only where this section and a ColumnScope are
    // both receivers; the children go straight into the parent column with no wrapper, so spacing
    // between them comes from the parent.
    @Composable
    operator fun ColumnScope.invoke() {
        SectionLabel("D. Cierre legal")
        // Both fields get weight(1f), so the row splits evenly between date and time, and
        // Alignment.Top keeps them level when only one shows an error hint.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The hint gives the expected pattern only while the flag is set; with no error, null
            // is passed so no hint is drawn.
            WorkshopDateField(
                value = receivedDate.value,
                onValueChange = { receivedDate.value = it },
                label = "Fecha entrada",
                modifier = Modifier.weight(1f),
                isError = hasReceivedDateError,
                errorHint = if (hasReceivedDateError) "YYYY-MM-DD" else null
            )
            WorkshopTimeField(
                value = receivedTime.value,
                onValueChange = { receivedTime.value = it },
                label = "Hora",
                modifier = Modifier.weight(1f),
                isError = hasReceivedTimeError,
                errorHint = if (hasReceivedTimeError) "HH:MM" else null
            )
        }
        // Mirrors the entry row, but binds the expected date and time states and their own error
        // flags.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            WorkshopDateField(
                value = expectedDate.value,
                onValueChange = { expectedDate.value = it },
                label = "Fecha prevista",
                modifier = Modifier.weight(1f),
                isError = hasExpectedDateError,
                errorHint = if (hasExpectedDateError) "YYYY-MM-DD" else null
            )
            WorkshopTimeField(
                value = expectedTime.value,
                onValueChange = { expectedTime.value = it },
                label = "Hora",
                modifier = Modifier.weight(1f),
                isError = hasExpectedTimeError,
                errorHint = if (hasExpectedTimeError) "HH:MM" else null
            )
        }
        // The pad gets the whole stroke list and hands back a full replacement through onChange;
        // each inner list holds the points of one stroke.
        SignaturePad(
            strokes = signatureStrokes.value,
            onChange = { signatureStrokes.value = it }
        )
        // Clearing swaps in an empty list, which wipes the drawing but leaves consent and the
        // other fields untouched.
        OutlinedButton(
            onClick = { signatureStrokes.value = emptyList() },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Limpiar firma")
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The checkbox state also gates saveEnabled below, so unticking it disables the save
            // button at once.
            Checkbox(
                checked = dataProtectionAccepted.value,
                onCheckedChange = { dataProtectionAccepted.value = it }
            )
            Text("El cliente acepta el tratamiento de datos y el envio digital del resguardo.")
        }
        // Saving is blocked while a save or a photo upload is in progress, and until consent is given
        val saveEnabled = !isSaving.value && !isUploadingPhoto.value && dataProtectionAccepted.value
        // Enabled is recomputed on every recomposition from the current state values; while it is
        // false the click handler does not run.
        Button(
            onClick = {
                scope.launch {
                    // Arguments are positional, so their order must match the DepositReceiptSave
                    // constructor; the error flags and isUploadingPhoto are not passed, and the
                    // error, message and isSaving states let the save report back through the same
                    // shared state. The work runs in the passed scope, so cancelling that scope
                    // also cancels a save in progress.
                    DepositReceiptSave(
                        entryMileage,
                        receivedDate,
                        receivedTime,
                        expectedDate,
                        expectedTime,
                        signatureStrokes,
                        customerName,
                        customerDocumentId,
                        customerPhone,
                        customerEmail,
                        serviceRequest,
                        frontPhotoUrl,
                        rearPhotoUrl,
                        leftPhotoUrl,
                        rightPhotoUrl,
                        dataProtectionAccepted,
                        error,
                        message,
                        isSaving,
                        repository,
                        vehicleId,
                        fuelLevel,
                        damageNotes,
                        damageMarks,
                        budgetChoice,
                        showForm,
                        vehicle,
                        client,
                        refreshKey
                    ).invoke()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = saveEnabled
        ) {
            // SaveButtonContent is given the isSaving state object rather than its current value.
            SaveButtonContent(isSaving)
        }
    }
}
