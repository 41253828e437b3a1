/*
 * Lists the template fields an update carries; key is absent, and each field defaults to null.
 */
package com.renvivia.mobile.data.model

data class TaskTemplateUpdate(
    val title: String? = null,
    val estimated_minutes: Int? = null,
    val description: String? = null,
)
