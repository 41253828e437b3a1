/*
 * Shows every client loaded from the repository as a tappable card, with the new-client form at
 * the top of the same list. The list lives in local state filled by a LaunchedEffect keyed on
 * refreshKey. The form's state holders are created here and handed to NewClientCardContent
 * together with refreshKey and the coroutine scope. Tapping a client card passes its id to
 * onClientClick.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.WorkshopScreen
import kotlin.coroutines.cancellation.CancellationException

/**
 * The clients with their vehicle counts, and the card that creates one; creating bumps refreshKey,
 * which reloads the list.
 */
@Composable
fun ClientsScreen(repository: WorkshopRepository, onClientClick: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    var clients by remember { mutableStateOf<List<Client>>(emptyList()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    val refreshKey = remember { mutableIntStateOf(0) }
    val showNewClient = remember { mutableStateOf(false) }
    val reference = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }

    // Keyed on the counter's value, so each increment cancels a load still in flight and starts a
    // new one. On failure the previous list is kept and only loadError is set.
    LaunchedEffect(refreshKey.intValue) {
        runCatching { repository.clients() }
            .onFailure { if (it is CancellationException) throw it } // a newer load replaced this one
            .onSuccess { clients = it; loadError = null }
            .onFailure { loadError = it.message ?: "No se pudieron cargar clientes." }
    }

    WorkshopScreen(title = "Clientes", subtitle = "Fichas de clientes y sus vehiculos") {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                WorkshopCard {
                    NewClientCardContent(scope, repository, showNewClient, reference, name, phone, email, error, message, refreshKey)
                }
            }
            loadError?.let { item { WorkshopCard { Text(it, color = MaterialTheme.colorScheme.error) } } }
            // A failed load shows only its error, never the empty-list card as well.
            if (loadError == null && clients.isEmpty()) {
                item { EmptyCard("No hay clientes registrados.") }
            }
            // Client ids serve as item keys, so they must be unique within the list, since
            // LazyColumn rejects duplicate keys.
            items(clients, key = { it.id }) { client ->
                WorkshopCard(Modifier.clickable { onClientClick(client.id) }) {
                    Text(client.name, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                    Text("Ref. ${client.reference}")
                    listOfNotNull(client.phone, client.email).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
                        ?.let { Text(it.joinToString(" - ")) }
                    Text("Vehiculos: ${client.vehicle_count}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
