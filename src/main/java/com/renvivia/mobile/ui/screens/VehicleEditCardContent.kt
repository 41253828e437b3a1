/*
 * Renders an inline editor for a vehicle's details: a toggle button shows or hides a form whose
 * fields and client dropdown read and write caller-owned state holders. Saving launches a
 * coroutine on the supplied scope that sends the trimmed field values and the chosen client id to
 * the repository's updateVehicle. On success it replaces the vehicle state, bumps the refresh
 * counter and collapses the form; on failure it stores the error text. The year error flag and
 * parsed year are fixed constructor values, so typing into the year field does not change them
 * within one instance.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.model.VehicleUpdate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every MutableState parameter belongs to the caller, so each write made here recomposes whatever
 * else reads the same holder.
 */
internal class VehicleEditCardContent(
    private val hasEditYearError: Boolean,
    private val scope: CoroutineScope,
    private val repository: WorkshopRepository,
    private val current: Vehicle,
    private val parsedEditYear: Int?,
    private val showVehicleForm: MutableState<Boolean>,
    private val editPlate: MutableState<String>,
    private val vehicleFormError: MutableState<String?>,
    private val editBrand: MutableState<String>,
    private val editModel: MutableState<String>,
    private val editYear: MutableState<String>,
    private val editVin: MutableState<String>,
    private val clients: MutableState<List<Client>>,
    private val selectedClientId: MutableState<Int?>,
    private val clientExpanded: MutableState<Boolean>,
    private val isSavingVehicle: MutableState<Boolean>,
    private val vehicleFormMessage: MutableState<String?>,
    private val vehicle: MutableState<Vehicle>,
    private val refreshKey: MutableIntState,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        SectionLabel("Editar datos del coche")
        // Hiding the form only flips the flag; the edit holders keep their text, so reopening
        // shows the previous unsaved input.
        OutlinedButton(onClick = { showVehicleForm.value = !showVehicleForm.value }, modifier = Modifier.fillMaxWidth()) {
            if (showVehicleForm.value) {
                Text(text = "Ocultar formulario")
            } else {
                Text(text = "Modificar datos del coche")
            }
        }
        if (showVehicleForm.value) {
            val plate = editPlate.value
            // While vehicleFormError is non-null, each blank required field turns red and repeats
            // that message. For example, with plate "" and brand "Seat", only Matricula shows the
            // text, and the general error line below also shows it.
            OutlinedTextField(value = plate, onValueChange = { editPlate.value = it }, modifier = Modifier.fillMaxWidth(), label = {
                Text(text = "Matricula")
            }, supportingText = {
                vehicleFormError.value?.takeIf { editPlate.value.isBlank() }?.let {
                    Text(text = it, color = MaterialTheme.colorScheme.error)
                }
            }, isError = vehicleFormError.value != null && plate.isBlank(), singleLine = true)
            val brand = editBrand.value
            OutlinedTextField(value = brand, onValueChange = { editBrand.value = it }, modifier = Modifier.fillMaxWidth(), label = {
                Text(text = "Marca")
            }, supportingText = {
                vehicleFormError.value?.takeIf { editBrand.value.isBlank() }?.let {
                    Text(text = it, color = MaterialTheme.colorScheme.error)
                }
            }, isError = vehicleFormError.value != null && brand.isBlank(), singleLine = true)
            val model = editModel.value
            OutlinedTextField(value = model, onValueChange = { editModel.value = it }, modifier = Modifier.fillMaxWidth(), label = {
                Text(text = "Modelo")
            }, supportingText = {
                vehicleFormError.value?.takeIf { editModel.value.isBlank() }?.let {
                    Text(text = it, color = MaterialTheme.colorScheme.error)
                }
            }, isError = vehicleFormError.value != null && model.isBlank(), singleLine = true)
            // Non-digits are dropped and the result is capped at four characters, so typing
            // "20a24x5" stores "2024" and pasting "12345" stores "1234".
            OutlinedTextField(value = editYear.value, onValueChange = { newValue -> editYear.value = newValue.filter { char -> char.isDigit() }.take(n = 4) }, modifier = Modifier.fillMaxWidth(), label = {
                Text(text = "Aho")
            }, supportingText = {
                if (hasEditYearError) {
                    Text(text = "Debe tener 4 digitos.", color = MaterialTheme.colorScheme.error)
                }
            }, isError = hasEditYearError, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            OutlinedTextField(value = editVin.value, onValueChange = { editVin.value = it }, modifier = Modifier.fillMaxWidth(), label = {
                Text(text = "VIN / Chasis")
            }, singleLine = true)
            val values = clients.value
            // The lookup returns null when no client id is selected or the id is not in the loaded
            // list. The button label then falls back to the vehicle's existing customer name.
            val selectedClient = values.find { client ->
                client.id == selectedClientId.value
            }
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The button is disabled while the client list is empty, so the menu cannot be
                // opened with nothing to pick.
                OutlinedButton(onClick = { clientExpanded.value = true }, modifier = Modifier.fillMaxWidth(), enabled = clients.value.isNotEmpty()) {
                    Text(text = selectedClient?.name ?: current.customer_name)
                }
                DropdownMenu(expanded = clientExpanded.value, onDismissRequest = { clientExpanded.value = false }) {
                    values.forEach { client ->
                        DropdownMenuItem(text = {
                            Text(text = client.name)
                        }, onClick = {
                            selectedClientId.value = client.id
                            clientExpanded.value = false
                        })
                    }
                }
            }
            // The repository call is suspending, so it runs on the caller's scope; the state
            // writes after it happen once the call resumes.
            Button(onClick = {
                scope.launch {
                    // When the year is invalid, the click does nothing beyond the error already
                    // shown under the year field.
                    if (!hasEditYearError) {
                        // The saving flag is set and both messages are cleared before the request,
                        // so a message from an earlier attempt is not shown while this one is
                        // pending.
                        isSavingVehicle.value = true
                        vehicleFormMessage.value = null
                        vehicleFormError.value = null
                        runCatching {
                            // The year sent is the constructor-supplied parsed value, not a fresh
                            // parse of editYear. The client id may be null when nothing was
                            // chosen.
                            repository.updateVehicle(
                                current.id, VehicleUpdate(
                                    license_plate = editPlate.value.trim(),
                                    brand = editBrand.value.trim(),
                                    model = editModel.value.trim(),
                                    year = parsedEditYear,
                                    vin = editVin.value.trim(),
                                    client_id = selectedClientId.value
                                )
                            )
                        }.onSuccess { updatedVehicle ->
                            vehicle.value = updatedVehicle
                            // Incrementing the counter, for example from 3 to 4, changes its value
                            // so that readers keyed on it run again.
                            refreshKey.intValue++
                            vehicleFormMessage.value = "Datos del coche actualizados."
                            // Collapsing the form on success hides the fields, but their holders
                            // still contain the saved values.
                            showVehicleForm.value = false
                        }.onFailure { failure ->
                            vehicleFormError.value = failure.message ?: "No se pudieron guardar los datos del coche."
                        }
                        // This reset runs after either branch, which re-enables the button whether
                        // the save succeeded or failed.
                        isSavingVehicle.value = false
                    }
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = !isSavingVehicle.value) {
                if (isSavingVehicle.value) {
                    // The spinner replaces the label for as long as the save is pending.
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(text = "Guardar datos del coche")
                }
            }
            vehicleFormMessage.value?.let {
                Text(text = it)
            }
            // This general line also catches errors unrelated to blank fields, such as a server
            // message, which the per-field texts hide when every field is filled.
            vehicleFormError.value?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
