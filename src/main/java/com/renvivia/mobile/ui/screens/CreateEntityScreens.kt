/*
 * Three Compose screens for creating clients, creating vehicles and picking a vehicle for deposit
 * receipts, plus a card and an empty-state helper. Each screen keeps its form or list state in
 * remembered MutableState holders and hands those holders to content objects that render the
 * fields. The two create screens also pass the coroutine scope, the repository and the onCreated
 * callback along with that state. The vehicle form and the receipt list each load their data from
 * WorkshopRepository once, in a LaunchedEffect. A failed load goes into the same error state the
 * screen displays.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.ClientCreate
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.model.VehicleCreate
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopScreen
import com.renvivia.mobile.ui.components.readableVehicleStatus
import kotlinx.coroutines.launch

@Composable
fun ClientCreateScreen(repository: WorkshopRepository, onBack: () -> Unit, onCreated: (Int) -> Unit) {
    // The holders below are kept with remember, so typed values survive recomposition but not a
    // configuration change or the screen leaving composition.
    val scope = rememberCoroutineScope()
    val reference = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    WorkshopScreen("Nuevo cliente", "Datos de contacto y referencia", onBack = onBack) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                // Everything the form needs is passed as state holders rather than values, so
                // reads and writes share the state created above.
                ClientCreateItem(scope, repository, onCreated, reference, name, error, phone, email, notes, isSaving).run { Content() }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehicleCreateScreen(repository: WorkshopRepository, onBack: () -> Unit, onCreated: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val clients = remember { mutableStateOf<List<Client>>(emptyList()) }
    val selectedClient = remember { mutableStateOf<Client?>(null) }
    val clientsExpanded = remember { mutableStateOf(false) }
    val plate = remember { mutableStateOf("") }
    val brand = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val year = remember { mutableStateOf("") }
    val vin = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // With Unit as the key, this runs once when the screen enters composition; recompositions do
    // not reload clients.
    LaunchedEffect(Unit) {
        runCatching { repository.clients() }
            .onSuccess {
                clients.value = it
                // Preselects the first client. An empty list leaves this null, and saving then asks
                // for a client.
                selectedClient.value = it.firstOrNull()
            }
            .onFailure { error.value = it.message ?: "No se pudieron cargar clientes." }
    }

    WorkshopScreen("Nuevo coche", "Asocia el vehiculo a un cliente", onBack = onBack) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                WorkshopCard {
                    // The client list, expanded flag and selection are passed as holders, so the
                    // loader above can fill them after the form is already shown.
                    VehicleCreateContent(clients, clientsExpanded, selectedClient, plate, brand, model, year, vin, isSaving, error, scope, repository, onCreated).run { invoke() }
                }
            }
        }
    }
}

@Composable
fun DepositReceiptEntryScreen(
    repository: WorkshopRepository,
    onBack: () -> Unit,
    onOpenVehicle: (Int) -> Unit
) {
    var vehicles by remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    val searchQuery = remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Until this finishes, vehicles is empty, so the list briefly shows the empty card.
    LaunchedEffect(Unit) {
        runCatching { repository.vehicles() }
            .onSuccess { vehicles = it }
            .onFailure { error = it.message ?: "No se pudieron cargar vehiculos." }
    }

    // Recomputed on every recomposition. Example: a query of " ab " trims to "ab" and matches
    // plate "1234ABC" because case is ignored.
    val filteredVehicles = vehicles.filter { vehicle ->
        val query = searchQuery.value.trim()
        // A blank query keeps every vehicle.
        query.isBlank() ||
            vehicle.license_plate.contains(query, ignoreCase = true) ||
            vehicle.brand.contains(query, ignoreCase = true) ||
            vehicle.model.contains(query, ignoreCase = true) ||
            vehicle.customer_name.contains(query, ignoreCase = true) ||
            vehicle.client_reference?.contains(query, ignoreCase = true) == true
    }

    WorkshopScreen(
        title = "Resguardos",
        subtitle = "Elige coche para crear o consultar resguardos",
        onBack = onBack
    ) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                // Receives the same searchQuery holder the filter above reads.
                Column { DepositReceiptSearchContent(searchQuery).run { Content() } }
            }
            // An error replaces the list entirely, even if some vehicles were loaded.
            if (error != null) {
                // The fallback is needed because a delegated var cannot be smart-cast to non-null
                // after the check.
                item { WorkshopCard { Text(error ?: "", color = MaterialTheme.colorScheme.error) } }
            } else if (filteredVehicles.isEmpty()) {
                item { EmptyCard("No hay vehiculos registrados.") }
            } else {
                // Keys must be unique, so each vehicle id may appear only once in the list.
                items(filteredVehicles, key = { it.id }) { vehicle ->
                    DepositVehicleCard(vehicle, { onOpenVehicle(vehicle.id) })
                }
            }
        }
    }
}

@Composable
private fun DepositVehicleCard(vehicle: Vehicle, onOpenVehicle: () -> Unit) {
    // Tapping the card and pressing the button below both call the same callback.
    WorkshopCard(Modifier.clickable(onClick = onOpenVehicle)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(vehicle.license_plate, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
            Text(readableVehicleStatus(vehicle.status), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A null year leaves a trailing space that trim removes, so "Seat Ibiza " becomes "Seat
        // Ibiza".
        Text("${vehicle.brand} ${vehicle.model} ${vehicle.year ?: ""}".trim())
        // With reference 42 this reads "Cliente #42 - " plus client_name, or customer_name when
        // client_name is null. Without a reference, only customer_name is shown.
        Text(vehicle.client_reference?.let { "Cliente #$it - ${vehicle.client_name ?: vehicle.customer_name}" } ?: vehicle.customer_name)
        Button(onClick = onOpenVehicle, modifier = Modifier.fillMaxWidth()) {
            Text("Crear o ver resguardo")
        }
    }
}

@Composable
internal fun EmptyCard(text: String) {
    // The text is drawn in onSurfaceVariant, the same color as the vehicle status on the cards
    // above.
    WorkshopCard { Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}
