/*
 * Shows the bottom navigation bar only while navigation is visible, opening the drawer in the
 * given scope and sending taps through the shared navigation controller.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.renvivia.mobile.data.model.UserRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppBottomBar(
    private val navigationVisible: Boolean,
    private val currentRoute: String,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navController: NavHostController,
    private val currentRole: MutableState<UserRole?>,
) {
    @Composable
    operator fun invoke() {
        if (navigationVisible) {
            // Reading currentRole.value here makes the bar recompose when the role changes; create
            // actions use launchSingleTop, so tapping one whose destination is already on top adds
            // no second copy.
            MobileBottomNavigation(
                    currentRoute = currentRoute,
                    role = currentRole.value,
                    onOpenDrawer = { scope.launch { drawerState.open() } },
                    onNavigate = { navigateTop(navController, it) },
                    onCreate = { action -> navController.navigate(action) { launchSingleTop = true } }
            )
        }
    }
}
