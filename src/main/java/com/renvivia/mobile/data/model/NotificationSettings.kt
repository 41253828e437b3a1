/*
 * Reports which email and push notification channels are enabled or configured; push_provider may
 * be null.
 */
package com.renvivia.mobile.data.model

data class NotificationSettings(
    val email_enabled: Boolean,
    val smtp_configured: Boolean,
    val send_email_ready: Boolean,
    val email_from: String,
    val overdue_email_enabled: Boolean,
    val overdue_push_enabled: Boolean,
    val push_enabled: Boolean,
    val push_provider: String?
)
