/*
 * Pairs a vehicle task with its related tasks for display.
 */
package com.renvivia.mobile.ui.screens

import com.renvivia.mobile.data.model.WorkshopTask

data class VehicleTaskGroup(
    val vehicle: WorkshopTask,
    val tasks: List<WorkshopTask>,
)
