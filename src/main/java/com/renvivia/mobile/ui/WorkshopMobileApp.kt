/*
 * Builds the app's shared objects once per composition: token store, API client and repository. It
 * passes them, with the optional initial TV code and a session-expiry counter, into the themed
 * navigation graph.
 */
package com.renvivia.mobile.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.renvivia.mobile.data.api.ApiClient
import com.renvivia.mobile.data.api.TokenStore
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.navigation.AppNavGraph
import com.renvivia.mobile.ui.theme.WorkshopTheme

@Composable
fun WorkshopMobileApp(initialTvCode: String? = null) {
    val context = LocalContext.current
    val tokenStore = remember { TokenStore(context) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val sessionExpiredSignal = remember { mutableIntStateOf(0) }
    val api = remember {
        ApiClient.create(tokenStore) {
            // Whatever thread invokes this callback, the increment is posted to the main looper.
            // Each call raises the counter, and because its value is read below, AppNavGraph
            // recomposes with the new number.
            mainHandler.post { sessionExpiredSignal.intValue += 1 }
        }
    }
    val repository = remember { WorkshopRepository(api, tokenStore) }

    WorkshopTheme {
        AppNavGraph(
            repository = repository,
            initialTvCode = initialTvCode,
            sessionExpiredSignal = sessionExpiredSignal.intValue
        )
    }
}
