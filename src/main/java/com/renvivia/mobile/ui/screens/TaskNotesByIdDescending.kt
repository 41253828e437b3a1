package com.renvivia.mobile.ui.screens

import com.renvivia.mobile.data.model.TaskNote

import java.util.Comparator

// Newest notes first (highest id on top).
internal val taskNotesByIdDescending: Comparator<TaskNote> =
    Comparator { a, b -> compareValues(b.id, a.id) }
