/*
 * Describes one text note on a task, with its author's user_id and an optional creation time.
 */
package com.renvivia.mobile.data.model

data class TaskNote(
    val id: Int,
    val task_id: Int,
    val user_id: Int,
    val note: String,
    val created_at: String?,
)
