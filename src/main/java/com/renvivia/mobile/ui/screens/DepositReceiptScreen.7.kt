package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvivia.mobile.data.model.DepositBudgetChoice
import com.renvivia.mobile.data.model.DepositReceipt
import com.renvivia.mobile.data.model.FuelLevel
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.components.toWorkshopLocalTimeOrNull
import com.renvivia.mobile.ui.theme.workshopMuted
import java.time.LocalDate
import java.time.LocalDateTime

@Composable
internal fun DepositReceiptCard(
    receipt: DepositReceipt,
    isSendingEmail: Boolean,
    onSendEmail: () -> Unit
) {
    WorkshopCard {
        Text(
            text = "Resguardo #${receipt.id}",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Text("${receipt.vehicle_brand} ${receipt.vehicle_model} - ${receipt.vehicle_license_plate}")
        Text("Cliente: ${receipt.customer_name} (${receipt.customer_document_id})")
        Text("Entrada: ${receipt.received_at.readableDateTime()} - ${receipt.entry_mileage} km")
        Text("Combustible: ${receipt.fuel_level.label()} - ${receipt.budget_choice.label()}")
        Text("Marcas visuales: ${receipt.damage_marks.damageMarkCount()}")
        Text(
            text = "RGPD: ${receipt.data_protection_clause_version}",
            color = workshopMuted
        )
        receipt.expected_delivery_at?.let { expectedDelivery ->
            Text("Entrega prevista: ${expectedDelivery.readableDateTime()}")
        }
        // Disabled while a send is running, so repeated taps cannot start a second send.
        OutlinedButton(
            onClick = onSendEmail,
            enabled = !isSendingEmail,
            modifier = Modifier.fillMaxWidth()
        ) {
            if (isSendingEmail) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .height(18.dp)
                        .width(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text("Enviar por correo")
        }
    }
}

private fun FuelLevel.label(): String = when (this) {
    FuelLevel.Reserve -> "Reserva"
    FuelLevel.Quarter -> "1/4 deposito"
    FuelLevel.Half -> "1/2 deposito"
    FuelLevel.ThreeQuarters -> "3/4 deposito"
    FuelLevel.Full -> "Lleno"
}

private fun DepositBudgetChoice.label(): String = when (this) {
    DepositBudgetChoice.WrittenEstimate -> "Solicito presupuesto por escrito"
    DepositBudgetChoice.RepairAuthorized -> "Renuncio al presupuesto previo y autorizo la reparacion"
}

/**
 * Returns null unless the date parses as ISO yyyy-MM-dd and the time parses. The result is
 * ISO-8601 local date-time text with no zone, and LocalDateTime.toString leaves out seconds when
 * they are zero.
 */
internal fun buildIsoDateTime(dateValue: String, timeValue: String?): String? {
    val localDate = runCatching { LocalDate.parse(dateValue.trim()) }.getOrNull() ?: return null
    val localTime = timeValue.toWorkshopLocalTimeOrNull() ?: return null
    return LocalDateTime.of(localDate, localTime).toString()
}

// Strokes are separated by "|", the points of a stroke by ";" and each point is "x,y".
internal fun List<List<Offset>>.serializeSignature(): String = joinToString("|") { stroke ->
    stroke.joinToString(";") { point -> "${point.x.toInt()},${point.y.toInt()}" }
}

/**
 * An empty list gives null rather than an empty string, so no marks are stored as absent.
 * Coordinates are cut toward zero, so 12.9 becomes 12.
 */
internal fun List<Offset>.serializeDamageMarks(): String? {
    if (isEmpty()) {
        return null
    }

    return joinToString("|") { mark -> "${mark.x.toInt()},${mark.y.toInt()}" }
}

/**
 * Blank segments are not counted, so null, "" or a stray "|" all read as no marks.
 */
private fun String?.damageMarkCount(): String {
    val count = this
        ?.split("|")
        ?.count { it.isNotBlank() }
        ?: 0

    return if (count == 0) "Sin marcas" else "$count marca(s)"
}

/**
 * Any MIME type other than PNG or WebP, null-free but unknown, falls back to "jpg".
 */
internal fun String.imageExtension(): String = when (this) {
    "image/png" -> "png"
    "image/webp" -> "webp"
    else -> "jpg"
}

/**
 * Keeps the first 16 characters after swapping "T" for a space, which for an ISO date-time drops
 * seconds and any fraction or offset. Shorter strings come back whole.
 */
private fun String.readableDateTime(): String = replace("T", " ").take(16)
