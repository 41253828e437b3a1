/*
 * Describes one image on a task, linked by task_id and the uploading user's id.
 */
package com.renvivia.mobile.data.model

data class TaskImage(
    val id: Int,
    val task_id: Int,
    val uploaded_by_user_id: Int,
    val image_url: String,
    val description: String?,
    val created_at: String?,
)
