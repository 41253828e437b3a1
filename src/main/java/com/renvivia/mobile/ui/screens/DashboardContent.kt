/*
 * Builds the dashboard's quick-access grid inside a caller's Column: a section label, a session
 * line, then rows of two tiles that each forward a click to a lambda passed in. The function holds
 * no state and does no navigation itself; every tap only calls the matching callback, and the role
 * only decides whether a third row is added.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.theme.workshopAccent
import com.renvivia.mobile.ui.theme.workshopInk
import com.renvivia.mobile.ui.theme.workshopMuted
import com.renvivia.mobile.ui.theme.workshopPrimary
import com.renvivia.mobile.ui.theme.workshopSuccess

/**
 * The ColumnScope receiver means this can only be called inside a Column, which stacks the label,
 * the session text and the tile column.
 */
@Composable
internal fun ColumnScope.DashboardContent(
    userName: String?,
    role: UserRole?,
    onTasks: () -> Unit,
    onClients: () -> Unit,
    onVehicles: () -> Unit,
    onAdmin: () -> Unit,
    onWorkers: () -> Unit,
) {
    SectionLabel("Accesos rapidos")
    // A null userName falls back to the fixed text, while a name such as "taller1" gives "Sesion:
    // taller1".
    Text(
        text = userName?.let { "Sesion: $it" } ?: "Sesion activa",
        color = workshopMuted,
        fontWeight = FontWeight.SemiBold,
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Both tiles take weight 1f, so they split whatever width is left after the 12 dp gap
        // equally.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            DashboardTile(
                label = "Mis tareas",
                caption = "Agenda de hoy",
                icon = Icons.AutoMirrored.Filled.Assignment,
                tint = workshopPrimary,
                onClick = onTasks,
                modifier = Modifier.weight(1f),
            )
            DashboardTile(
                label = "Clientes",
                caption = "Ficha y coches",
                icon = Icons.Filled.People,
                tint = workshopSuccess,
                onClick = onClients,
                modifier = Modifier.weight(1f),
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only this tile passes onTint, so the others keep DashboardTile's default for that
            // parameter.
            DashboardTile(
                label = "Coches",
                caption = "Matricula y bastidor",
                icon = Icons.Filled.DirectionsCar,
                tint = workshopAccent,
                onClick = onVehicles,
                modifier = Modifier.weight(1f),
                onTint = workshopInk,
            )
            // This tile invokes onAdmin and, unlike the team row below, is shown to every role.
            DashboardTile(
                label = "Agenda",
                caption = "Carga y huecos",
                icon = Icons.Filled.CalendarMonth,
                tint = Color(0xFF00B8D9),
                onClick = onAdmin,
                modifier = Modifier.weight(1f),
            )
        }
        // The team row appears only for UserRole.Admin, so a null or any other role hides it; its
        // single tile, weighted 1f, fills the whole row.
        if (role == UserRole.Admin) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DashboardTile(
                    label = "Equipo",
                    caption = "Roles y permisos",
                    icon = Icons.Filled.Settings,
                    tint = Color(0xFF34495E),
                    onClick = onWorkers,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
