/*
 * Renders a form that registers a vehicle against an existing client and submits it through the
 * repository. Every piece of form state is a MutableState supplied by the caller, so the
 * composables only read and write those holders and recompose when they change. The client button
 * opens a dropdown of clients, and picking one stores it and closes the menu. The save button
 * launches saveVehicle in the given scope, which validates the fields, sets isSaving around the
 * repository call, and then passes the new id to onCreated or puts a message in error.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.VehicleCreate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns all state holders, so preloading clients or clearing the form is done by writing
 * to the same holders passed in here.
 */
internal class VehicleCreateContent(
    private val clients: MutableState<List<Client>>,
    private val clientsExpanded: MutableState<Boolean>,
    private val selectedClient: MutableState<Client?>,
    private val plate: MutableState<String>,
    private val brand: MutableState<String>,
    private val model: MutableState<String>,
    private val year: MutableState<String>,
    private val vin: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repository: WorkshopRepository,
    private val onCreated: (Int) -> Unit,
) {
    /**
     * As an extension on ColumnScope it can only be called inside a Column, where the label,
     * picker, fields, button and messages stack in this order.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        SectionLabel("Cliente y vehiculo")
        Box(modifier = Modifier.fillMaxWidth()) {
            // Disabled while the client list is empty, so the dropdown cannot open with nothing to
            // choose.
            OutlinedButton(
                onClick = { clientsExpanded.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = clients.value.isNotEmpty(),
            ) {
                ClientButtonContent(selectedClient)
            }
            DropdownMenu(
                expanded = clientsExpanded.value,
                onDismissRequest = { clientsExpanded.value = false },
            ) {
                ClientMenuItems(clients, selectedClient, clientsExpanded)
            }
        }
        OutlinedTextField(plate.value, { plate.value = it }, label = { Text("Matricula") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(brand.value, { brand.value = it }, label = { Text("Marca") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(model.value, { model.value = it }, label = { Text("Modelo") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // Year keeps only digits, at most four of them
        OutlinedTextField(year.value, { year.value = it.filter(Char::isDigit).take(4) }, label = { Text("Ano") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        OutlinedTextField(vin.value, { vin.value = it }, label = { Text("VIN") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // Disabled while isSaving is true, so a tap during a save in progress does nothing.
        Button(onClick = {
            scope.launch {
                saveVehicle(plate, brand, model, year, vin, selectedClient, isSaving, error, repository, onCreated)
            }
        }, enabled = !isSaving.value, modifier = Modifier.fillMaxWidth()) {
            SaveButtonContent(isSaving)
        }
        // The hint appears only when there are no clients and no error, so an error message takes
        // its place instead of stacking under it.
        if (clients.value.isEmpty() && error.value == null) Text("Crea primero un cliente para asociar el coche.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun ClientButtonContent(selectedClient: MutableState<Client?>) {
    // Shows the selected client as reference and name, for example reference 7 and name Norte
    // gives "7: Norte".
    Text(selectedClient.value?.let { "${it.reference}: ${it.name}" } ?: "Elegir cliente")
}

@Composable
private fun ClientMenuItems(
    clients: MutableState<List<Client>>,
    selectedClient: MutableState<Client?>,
    clientsExpanded: MutableState<Boolean>,
) {
    clients.value.forEach { client ->
        DropdownMenuItem(
            text = { Text("${client.reference}: ${client.name}") },
            onClick = {
                selectedClient.value = client
                clientsExpanded.value = false
            },
        )
    }
}

/** A client and a plate, brand and model are required; on success onCreated gets the new id. */
private suspend fun saveVehicle(
    plate: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    year: MutableState<String>,
    vin: MutableState<String>,
    selectedClient: MutableState<Client?>,
    isSaving: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: WorkshopRepository,
    onCreated: (Int) -> Unit,
) {
    val client = selectedClient.value
    // Year and VIN are optional, and a failed check returns before isSaving changes, so the button
    // stays enabled.
    if (client == null || plate.value.isBlank() || brand.value.isBlank() || model.value.isBlank()) {
        error.value = "Elige un cliente y completa matricula, marca y modelo."
        return
    }
    isSaving.value = true
    error.value = null
    // Year holds only digits, so toIntOrNull gives null only when it is empty, while "2019" gives
    // 2019; a blank VIN is sent as null.
    runCatching {
        repository.createVehicle(
            VehicleCreate(client.id, plate.value.trim(), brand.value.trim(), model.value.trim(), year.value.toIntOrNull(), vin.value.trim().ifBlank { null }, null),
        )
    }.onSuccess { onCreated(it.id) }
        .onFailure { error.value = it.message ?: "No se pudo crear el coche." }
    // This runs after both the success and the failure branch, so the save button is enabled again
    // either way.
    isSaving.value = false
}
