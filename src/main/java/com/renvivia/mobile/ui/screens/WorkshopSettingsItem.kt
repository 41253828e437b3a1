/*
 * Renders the workshop's reminder-settings card as a lazy-list item, reading and writing state
 * holders owned by the caller instead of keeping its own state. While loading is true, it shows
 * only a placeholder. Otherwise it draws the overdue-email switch and the status lines from the
 * current NotificationSettings, and a null value reads as disabled. Toggling the switch goes
 * through OverdueEmailToggle, which is handed the same scope, repository and saving, error,
 * message and settings holders.
 */
package com.renvivia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import com.renvivia.mobile.data.model.NotificationSettings
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.components.SectionLabel
import com.renvivia.mobile.ui.components.WorkshopCard
import com.renvivia.mobile.ui.theme.workshopMuted

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.WorkshopSettingsItem(
    areNotificationSettingsLoading: MutableState<Boolean>,
    notificationSettings: MutableState<NotificationSettings?>,
    scope: CoroutineScope,
    repository: WorkshopRepository,
    isNotificationSaving: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
) {
    WorkshopCard {
        SectionLabel("Recordatorios")
        // Loading hides the switch as well as the text, so no toggle can start before the settings
        // arrive.
        if (areNotificationSettingsLoading.value) {
            Text("Cargando estado...", color = workshopMuted)
        } else {
            // The value is read once, so every line below renders from the same snapshot; while it
            // is null, the switch stays off and disabled.
            val settings = notificationSettings.value
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column the leftover width, which keeps the switch
                // pinned to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Recordatorios de atrasos",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Comparing with == true folds both null and false into the "Desactivados"
                    // text.
                    Text(
                        if (settings?.overdue_email_enabled == true) "Activados por el taller" else "Desactivados por el taller",
                        color = workshopMuted,
                    )
                }
                Switch(
                    checked = settings?.overdue_email_enabled == true,
                    onCheckedChange = remember(scope, repository) {
                        OverdueEmailToggle(scope, isNotificationSaving, error, message, repository, notificationSettings)
                    },
                    enabled = settings != null && !isNotificationSaving.value,
                    modifier = Modifier.semantics {
                        // The switch has no visible label of its own, so this text is what
                        // accessibility services announce.
                        contentDescription = "Alternar recordatorios de atrasos"
                    },
                )
            }
            // emailStatusLabel is called on the nullable settings, so it must accept null; the
            // primary color is used only when send_email_ready is true.
            Text(
                "Email operativo: ${settings.emailStatusLabel()}",
                color = if (settings?.send_email_ready == true) MaterialTheme.colorScheme.primary else workshopMuted,
                fontWeight = FontWeight.SemiBold,
            )
            // The Elvis operator shows "-" when either the settings or email_from is null.
            Text(
                "Remitente: ${settings?.email_from ?: "-"}",
                color = workshopMuted,
            )
            // A null or false push_enabled shows the pending-provider text.
            Text(
                "Push movil: ${if (settings?.push_enabled == true) "Activo" else "Pendiente de proveedor"}",
                color = workshopMuted,
            )
            Text(
                "El mismo SMTP envia recordatorios y resguardos de deposito.",
                color = workshopMuted,
            )
            Text(
                "Los envios reales se activan en el servidor con NOTIFICATION_EMAIL_* y SMTP_*.",
                color = workshopMuted,
            )
        }
    }
}
