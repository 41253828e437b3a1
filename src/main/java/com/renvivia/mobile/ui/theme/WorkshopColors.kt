package com.renvivia.mobile.ui.theme

// The screens import the palette of WorkshopTheme.kt in lower camel case (a file of its own, so the
// getters do not clash on the JVM).
val workshopBackground = WorkshopBackground
val workshopInk = WorkshopInk
val workshopMuted = WorkshopMuted
val workshopPrimary = WorkshopPrimary
val workshopAccent = WorkshopAccent
val workshopSuccess = WorkshopSuccess
val workshopWarning = WorkshopWarning
val workshopDanger = WorkshopDanger
