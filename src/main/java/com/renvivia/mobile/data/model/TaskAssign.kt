/*
 * Holds the id of the user a task is assigned to.
 */
package com.renvivia.mobile.data.model

data class TaskAssign(
    val assigned_to_user_id: Int
)
