/*
 * Spanish labels and colored chips for task statuses and priorities, a readable form of vehicle
 * status strings, and the start, pause and complete buttons for a task. The label text and the
 * chip color each use an exhaustive when over the enum, so a new constant stops compilation until
 * both places handle it. Chip tints its background with the label color at 15% alpha.
 */
package com.renvivia.mobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.TaskPriority
import com.renvivia.mobile.data.model.TaskStatus
import com.renvivia.mobile.ui.theme.WorkshopAccent
import com.renvivia.mobile.ui.theme.WorkshopDanger
import com.renvivia.mobile.ui.theme.WorkshopMuted
import com.renvivia.mobile.ui.theme.WorkshopPrimary
import com.renvivia.mobile.ui.theme.WorkshopSuccess
import com.renvivia.mobile.ui.theme.WorkshopWarning

/**
 * The when has no else branch, so it must list every TaskStatus constant.
 */
fun TaskStatus.label(): String = when (this) {
    TaskStatus.Pending -> "Pendiente"
    TaskStatus.InProgress -> "En curso"
    TaskStatus.Paused -> "Pausada"
    TaskStatus.Completed -> "Completada"
}

/**
 * This delegates to the enum's own label property, which PriorityChip reads directly.
 */
fun TaskPriority.label(): String = label

/** Vehicle.status is a free string from the server: the known ones read in Spanish, others as sent. */
fun readableVehicleStatus(status: String): String = when (status) {
    "received", "pending" -> "Recibido"
    "in_progress", "in_workshop" -> "En taller"
    "ready" -> "Listo para entregar"
    "delivered" -> "Entregado"
    else -> status.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

@Composable
private fun Chip(text: String, color: Color) {
    // The background is the chip color at 15% alpha; the text uses the full color.
    Surface(shape = MaterialTheme.shapes.small, color = color.copy(alpha = 0.15f)) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = color, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun StatusChip(status: TaskStatus) = Chip(status.label(), when (status) {
    TaskStatus.Pending -> WorkshopWarning
    TaskStatus.InProgress -> WorkshopSuccess
    TaskStatus.Paused -> WorkshopAccent
    TaskStatus.Completed -> WorkshopPrimary
})

@Composable
fun PriorityChip(priority: TaskPriority) = Chip(priority.label, when (priority) {
    TaskPriority.Low -> WorkshopMuted
    TaskPriority.Medium -> WorkshopPrimary
    TaskPriority.High -> WorkshopWarning
    TaskPriority.Urgent -> WorkshopDanger
})

/** Iniciar for a pending or paused task, Pausar for a running one, Completar for any open one. */
@Composable
fun TaskWorkControls(status: TaskStatus, onStart: () -> Unit, onComplete: () -> Unit, onPause: () -> Unit) {
    // A completed task gets no controls at all, not even disabled ones.
    if (status == TaskStatus.Completed) return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Start and pause share one slot, so exactly one of them shows next to Completar.
        if (status == TaskStatus.InProgress) OutlinedButton(onPause) { Text("Pausar") } else Button(onStart) { Text("Iniciar") }
        Button(onComplete) { Text("Completar") }
    }
}
