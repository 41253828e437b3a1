/*
 * Carries only the note text, unlike TaskNote, which also has ids and a creation time.
 */
package com.renvivia.mobile.data.model

data class TaskNoteCreate(
    val note: String,
)
