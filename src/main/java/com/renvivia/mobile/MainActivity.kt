package com.renvivia.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.renvivia.mobile.ui.WorkshopMobileApp

/** The app's start: a launch whose data URI carries a `code` query parameter (a TV pairing URL) opens TV authorization. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val initialTvCode = intent?.data?.takeIf { it.isHierarchical }?.getQueryParameter("code")
        setContent { WorkshopMobileApp(initialTvCode) }
    }
}
