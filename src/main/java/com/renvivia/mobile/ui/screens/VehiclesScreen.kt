/*
 * Keeps the query, the last results, a loading flag and an error in remembered state. An effect
 * keyed on the query fetches vehicles, and the LazyColumn shows the search field followed by
 * exactly one of error, loading, empty or the vehicle cards.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopScreen
import kotlin.coroutines.cancellation.CancellationException

/**
 * The workshop's vehicles. The search goes to the server, which matches plate, VIN, brand, model and
 * customer; a vehicle opens its detail.
 */
@Composable
fun VehiclesScreen(repository: WorkshopRepository, onVehicleClick: (Int) -> Unit) {
    var query by remember { mutableStateOf("") }
    var vehicles by remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    // Starts true so the first frame says Cargando coches rather than No hay coches before any
    // answer arrives.
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Reruns on every change of the query; a newer query cancels the request still running.
    LaunchedEffect(query) {
        isLoading = true
        // Cleared before each load so an earlier failure does not hide the new results.
        error = null
        // The query is trimmed for the request only, so typing a trailing space reruns the effect
        // with the same request. The cancellation rethrow comes before the error branch, so a
        // replaced load writes neither error nor isLoading, and a failed load keeps the previous
        // vehicles.
        runCatching { repository.vehicles(query.trim()) }
            .onFailure { if (it is CancellationException) throw it } // a newer load replaced this one
            .onSuccess { vehicles = it }
            .onFailure { error = it.message ?: "No se pudieron cargar los coches." }
        isLoading = false
    }

    WorkshopScreen(title = "Coches", subtitle = "Vehiculos del taller y su ficha") {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Buscar por matricula, VIN, marca o modelo") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            when {
                error != null -> item { WorkshopCard { Text(error.orEmpty(), color = MaterialTheme.colorScheme.error) } }
                // While a reload runs, the previous vehicles stay on screen; the loading card
                // shows only when there is nothing else to show.
                isLoading && vehicles.isEmpty() -> item { WorkshopCard { Text("Cargando coches...") } }
                vehicles.isEmpty() -> item { WorkshopCard { Text("No hay coches que coincidan.") } }
                else -> items(vehicles, key = { it.id }) { vehicle ->
                    WorkshopCard(Modifier.clickable { onVehicleClick(vehicle.id) }) {
                        Text(vehicle.license_plate, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                        // A null year leaves a trailing space that trim removes, so brand B and
                        // model M with no year read B M.
                        Text("${vehicle.brand} ${vehicle.model} ${vehicle.year ?: ""}".trim())
                        // client_name is shown when present; customer_name is the fallback.
                        Text(vehicle.client_name ?: vehicle.customer_name, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
