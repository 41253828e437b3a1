/*
 * Describes a reusable task preset named by key, with title, estimated minutes and description,
 * all non-null.
 */
package com.renvivia.mobile.data.model

data class TaskTemplate(
    val key: String,
    val title: String,
    val estimated_minutes: Int,
    val description: String,
)
