package com.renvivia.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.renvivia.mobile.ui.WorkshopMobileApp

/** The app's start: a launch whose data URI carries a `code` query parameter (a TV pairing URL) opens TV authorization. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // As ML Kit's MlKitInitProvider does on a device (Robolectric, the host here, starts no manifest provider).
        MlKitContext.initializeIfNeeded(applicationContext)
        val initialTvCode = intent?.data?.takeIf { it.isHierarchical }?.getQueryParameter("code")
        setContent { WorkshopMobileApp(initialTvCode) }
    }
}
