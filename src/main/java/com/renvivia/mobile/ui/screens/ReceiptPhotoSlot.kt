/*
 * Each of four photo slots carries a Spanish display label and a short key string.
 */
package com.renvivia.mobile.ui.screens

internal enum class ReceiptPhotoSlot(val label: String, val key: String) {
    Front("frontal", "front"),
    Rear("trasera", "rear"),
    Left("lateral izquierda", "left"),
    Right("lateral derecha", "right")
}
