/*
 * Supplies every field needed to create a task template, key included, and none of them may be
 * null.
 */
package com.renvivia.mobile.data.model

data class TaskTemplateCreate(
    val key: String,
    val title: String,
    val estimated_minutes: Int,
    val description: String,
)
