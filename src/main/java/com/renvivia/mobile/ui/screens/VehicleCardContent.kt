/*
 * Draws a vehicle picker and an inline new-vehicle form in Compose; every piece of state is a
 * MutableState owned by the caller and passed in. vehicleSection wraps a VehicleCardContent in a
 * WorkshopCard and runs its ColumnScope invoke body. Picking from the dropdown and saving a new
 * vehicle both set selectedVehicle and vehicleId as a pair, while opening the form clears both.
 * Saving runs on the caller's scope through the suspend lambda built by SaveVehicleBlock, which
 * toggles isSavingVehicle around the repository call and reports the outcome through message or
 * formError.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.model.VehicleCreate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only bundles the caller's states so the composable body can reach them without a long parameter
 * list; it keeps no state of its own, so building a new instance on every composition loses
 * nothing.
 */
private class VehicleCardContent(
    val scope: CoroutineScope,
    val repository: WorkshopRepository,
    val vehicleQuery: MutableState<String>,
    val isLoadingVehicles: MutableState<Boolean>,
    val vehicles: MutableState<List<Vehicle>>,
    val vehiclesExpanded: MutableState<Boolean>,
    val filteredVehicles: List<Vehicle>,
    val selectedVehicle: MutableState<Vehicle?>,
    val vehicleId: MutableState<Int?>,
    val showNewVehicleForm: MutableState<Boolean>,
    val plate: MutableState<String>,
    val brand: MutableState<String>,
    val model: MutableState<String>,
    val customer: MutableState<String>,
    val isSavingVehicle: MutableState<Boolean>,
    val formError: MutableState<String?>,
    val message: MutableState<String?>,
) {
    /**
     * As an extension on ColumnScope, this body needs a ColumnScope receiver at the call site,
     * which the WorkshopCard lambda in vehicleSection must supply for that call to compile.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        SectionLabel("Coche para la tarea")
        // Typing here only writes vehicleQuery; this code does no filtering, and the dropdown
        // lists whatever filteredVehicles the caller passes in.
        OutlinedTextField(
            value = vehicleQuery.value,
            onValueChange = { vehicleQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar coche") },
            singleLine = true,
        )
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Enablement checks the full vehicles list, not filteredVehicles, so the menu can open
            // onto an empty filtered list; the branch below handles that case.
            OutlinedButton(
                onClick = { vehiclesExpanded.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoadingVehicles.value && vehicles.value.isNotEmpty(),
            ) {
                // A selected vehicle's label takes priority over every status text, and loading is
                // checked before emptiness, so an empty list that is still loading reads "Cargando
                // coches...".
                Text(
                    selectedVehicle.value?.detailLabel()
                        ?: when {
                            isLoadingVehicles.value -> "Cargando coches..."
                            vehicles.value.isEmpty() -> "No hay coches disponibles"
                            else -> "Selecciona un coche"
                        },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            DropdownMenu(
                expanded = vehiclesExpanded.value,
                onDismissRequest = { vehiclesExpanded.value = false },
            ) {
                // Reached when the caller's filter leaves nothing to show; this item only closes
                // the menu and selects nothing.
                if (filteredVehicles.isEmpty()) {
                    DropdownMenuItem(
                        text = { Text("No hay coches disponibles", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                        onClick = { vehiclesExpanded.value = false },
                    )
                } else {
                    // A pick also clears the search text and hides the new-vehicle form, so
                    // neither stays visible after a choice has been made.
                    filteredVehicles.forEach { vehicle ->
                        DropdownMenuItem(
                            text = { Text(vehicle.detailLabel(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            onClick = {
                                selectedVehicle.value = vehicle
                                vehicleId.value = vehicle.id
                                vehicleQuery.value = ""
                                showNewVehicleForm.value = false
                                vehiclesExpanded.value = false
                            },
                        )
                    }
                }
            }
        }
        // Copying to a local allows the smart cast to non-null, because the value property of a
        // MutableState can't be smart cast.
        val currentSelectedVehicle = selectedVehicle.value
        if (currentSelectedVehicle != null) {
            Text(
                "La tarea se guardara en ${currentSelectedVehicle.detailLabel()}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Flips the form's visibility; the label below reflects the new value on the next
        // recomposition.
        OutlinedButton(
            onClick = {
                showNewVehicleForm.value = !showNewVehicleForm.value
                if (showNewVehicleForm.value) {
                    // Opening the form drops any current pick, so the task can't keep pointing at
                    // an old vehicle while a new one is being typed; closing the form does not
                    // restore that pick.
                    selectedVehicle.value = null
                    vehicleId.value = null
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (showNewVehicleForm.value) "Seleccionar un coche existente" else "Crear nuevo coche")
        }
        // The new-vehicle form is also shown when loading finished without any vehicles
        if (showNewVehicleForm.value || (!isLoadingVehicles.value && vehicles.value.isEmpty())) {
            // These fields bind straight to caller-owned states that nothing here clears, so typed
            // text is still there when the form is hidden and shown again, even after a successful
            // save.
            OutlinedTextField(
                value = plate.value,
                onValueChange = { plate.value = it },
                label = { Text("Matricula") },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = brand.value,
                onValueChange = { brand.value = it },
                label = { Text("Marca") },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = model.value,
                onValueChange = { model.value = it },
                label = { Text("Modelo") },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = customer.value,
                onValueChange = { customer.value = it },
                label = { Text("Cliente opcional") },
                modifier = Modifier.fillMaxWidth(),
            )
            // The launched lambda reads the field states when it runs, not when it is built.
            // Customer is left out of the enable check, and whitespace-only input fails
            // isNotBlank, so after trimming, plate, brand and model are never sent empty.
            Button(
                onClick = {
                    scope.launch(
                        block = SaveVehicleBlock(
                            isSavingVehicle = isSavingVehicle,
                            formError = formError,
                            repository = repository,
                            plate = plate,
                            brand = brand,
                            model = model,
                            customer = customer,
                            vehicleId = vehicleId,
                            selectedVehicle = selectedVehicle,
                            vehicles = vehicles,
                            showNewVehicleForm = showNewVehicleForm,
                            message = message,
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSavingVehicle.value && plate.value.isNotBlank() && brand.value.isNotBlank() && model.value.isNotBlank(),
            ) {
                // While saving, a spinner replaces the label, and the enabled check above also
                // disables the button, so this button can't start a second save.
                if (isSavingVehicle.value) CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                ) else Text("Guardar coche")
            }
        }
    }
}

/** The vehicle card of AdminCreateScreen, drawn by [VehicleCardContent]. */
@Composable
internal fun vehicleSection(
    scope: CoroutineScope, repository: WorkshopRepository, vehicleQuery: MutableState<String>,
    isLoadingVehicles: MutableState<Boolean>, vehicles: MutableState<List<Vehicle>>,
    vehiclesExpanded: MutableState<Boolean>, filteredVehicles: List<Vehicle>,
    selectedVehicle: MutableState<Vehicle?>, vehicleId: MutableState<Int?>,
    showNewVehicleForm: MutableState<Boolean>, plate: MutableState<String>, brand: MutableState<String>,
    model: MutableState<String>, customer: MutableState<String>, isSavingVehicle: MutableState<Boolean>,
    formError: MutableState<String?>, message: MutableState<String?>,
) = WorkshopCard {
    // A new VehicleCardContent is built on each composition; that is harmless because it only
    // forwards the same state objects.
    with(
        VehicleCardContent(
            scope, repository, vehicleQuery, isLoadingVehicles, vehicles, vehiclesExpanded, filteredVehicles,
            selectedVehicle, vehicleId, showNewVehicleForm, plate, brand, model, customer, isSavingVehicle,
            formError, message,
        )
    ) { invoke() }
}

/** Creates the typed vehicle and selects it for the task; a blank customer is sent as none. */
private fun SaveVehicleBlock(
    isSavingVehicle: MutableState<Boolean>, formError: MutableState<String?>, repository: WorkshopRepository,
    plate: MutableState<String>, brand: MutableState<String>, model: MutableState<String>,
    customer: MutableState<String>, vehicleId: MutableState<Int?>, selectedVehicle: MutableState<Vehicle?>,
    vehicles: MutableState<List<Vehicle>>, showNewVehicleForm: MutableState<Boolean>,
    message: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    isSavingVehicle.value = true
    formError.value = null
    runCatching {
        // Any exception from createVehicle is caught and routed to onFailure. client_id, year and
        // vin are always sent as null from this form. isSavingVehicle is reset after either
        // outcome.
        repository.createVehicle(
            VehicleCreate(
                client_id = null, license_plate = plate.value.trim(), brand = brand.value.trim(),
                model = model.value.trim(), year = null, vin = null,
                customer_name = customer.value.trim().ifBlank { null },
            )
        )
    }.onSuccess { vehicle ->
        vehicles.value = vehicles.value + vehicle
        // Appending the new vehicle to vehicles makes the list non-empty, for example growing it
        // from 0 to 1. That enables the picker button and ends the condition that forced the form
        // open.
        selectedVehicle.value = vehicle
        // Kept in step with selectedVehicle, matching what a dropdown pick does.
        vehicleId.value = vehicle.id
        // Together with the list now being non-empty, this hides the form.
        showNewVehicleForm.value = false
        // Set only on success; formError was already cleared when the save started, so an earlier
        // failure text doesn't stay next to this message.
        message.value = "Coche creado."
    }.onFailure {
        // A fixed text replaces the exception, which is dropped. The typed fields are left as they
        // are so the user can retry.
        formError.value = "No se pudo crear el coche."
    }
    isSavingVehicle.value = false
}
