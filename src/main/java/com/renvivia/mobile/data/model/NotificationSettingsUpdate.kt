/*
 * Both fields default to null, so either can be set alone.
 */
package com.renvivia.mobile.data.model

data class NotificationSettingsUpdate(
    val overdue_email_enabled: Boolean? = null,
    val overdue_push_enabled: Boolean? = null
)
