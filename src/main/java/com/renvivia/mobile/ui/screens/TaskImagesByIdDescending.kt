package com.renvivia.mobile.ui.screens

import com.renvivia.mobile.data.model.TaskImage

import java.util.Comparator

// Newest images first (highest id on top).
internal val taskImagesByIdDescending: Comparator<TaskImage> =
    Comparator { a, b -> compareValues(b.id, a.id) }
