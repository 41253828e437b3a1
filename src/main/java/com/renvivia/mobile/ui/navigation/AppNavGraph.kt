/*
 * Builds the app's navigation shell in Compose: a modal side drawer and a bottom bar wrapped
 * around the navigation host, plus the route helpers they share. AppNavGraph owns the nav
 * controller, the signed-in user and role, and one coroutine scope, and hands them to the drawer,
 * the bottom bar and the host. The current back-stack route decides, through showBottomNavigation
 * and isSelected, which controls appear and which item is highlighted. Logout from the drawer or
 * from a session-expired signal goes through closeSessionAndOpenLogin. Drawer moves go through
 * navigateTop, so top-level screens other than the dashboard sit directly above the dashboard.
 */
package com.renvivia.mobile.ui.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.model.UserRole
import com.renvivia.mobile.data.repository.WorkshopRepository
import com.renvivia.mobile.ui.theme.workshopBackground

import kotlinx.coroutines.launch

/**
 * The bar and drawer background. The muted tone tints unselected icons and secondary text, and the
 * add colour fills the admin-only create button.
 */
private val WorkshopNavigation = Color(0xFF3F5A9E)
private val WorkshopNavigationMuted = Color(0xFFB9D0F6)
private val WorkshopAddButton = Color(0xFF2690DE)

/**
 * sessionExpiredSignal works as a counter that forces logout when it changes, and initialTvCode,
 * when present, picks the TV authorization screen as the start destination instead of login.
 */
@Composable
fun AppNavGraph(repository: WorkshopRepository, initialTvCode: String?, sessionExpiredSignal: Int = 0) {
    val navController = rememberNavController()
    // Role and user start as null and are passed on as MutableState objects, so callees can write
    // them. The drawer reads their values, so writing them recomposes it.
    val currentRole = remember { mutableStateOf<UserRole?>(null) }
    val currentUser = remember { mutableStateOf<User?>(null) }
    // A code is appended to the authorization route: code ABC gives tv-authorize/ABC. With no code
    // the graph starts at login.
    val start = if (initialTvCode != null) "tv-authorize/$initialTvCode" else "login"
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the destination's route pattern, not the filled-in path, so detail screens report
    // strings like task/{taskId}. It is null until the graph has a back stack entry.
    val route = navBackStackEntry?.destination?.route
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val drawerScope = rememberCoroutineScope()
    // False on login, on TV authorization and while the route is null. The same flag hides the
    // bottom bar and turns off drawer swipe gestures.
    val showNavigation = showBottomNavigation(route)

    // Keyed on the signal value alone, so the effect reruns only when the number changes. A new
    // positive value triggers one logout, while 0 or an unchanged value does nothing. The route
    // test uses the value captured when the effect launched, so a user already on login is not
    // sent there again.
    LaunchedEffect(sessionExpiredSignal) {
        if (sessionExpiredSignal > 0 && route != "login") {
            closeSessionAndOpenLogin(drawerScope, repository, navController, currentUser, currentRole)
        }
    }

    // Wraps the whole scaffold, so the open drawer covers the bottom bar as well as the screens.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = showNavigation,
        drawerContent = {
                // Always composed: the closed drawer takes its place off screen from its first
                // measure. On login and TV authorization, gesturesEnabled keeps it shut.
                // On logout, the session close and the drawer close are launched as separate
                // coroutines and run independently.
                MobileSideDrawer(
                    currentRoute = route,
                    role = currentRole.value,
                    user = currentUser.value,
                    onClose = { drawerScope.launch(block = CloseDrawer(drawerState)) },
                    onNavigate = { target ->
                        navigateTop(navController, target)
                        drawerScope.launch(block = CloseDrawer(drawerState))
                    },
                    onLogout = {
                        closeSessionAndOpenLogin(drawerScope, repository, navController, currentUser, currentRole)
                        drawerScope.launch(block = CloseDrawer(drawerState))
                    },
                )
        },
    ) {
        // AppBottomBar returns a composable function, which is called at once inside the bottomBar
        // slot. route.orEmpty() passes an empty string instead of null before the first
        // destination exists. The host gets the Scaffold's inner padding and the same scope and
        // state objects the drawer uses.
        Scaffold(
            containerColor = workshopBackground,
            bottomBar = { AppBottomBar(showNavigation, route.orEmpty(), drawerScope, drawerState, navController, currentRole)() },
        ) { padding ->
            AppNavHost(
                navController = navController,
                startDestination = start,
                repository = repository,
                scope = drawerScope,
                currentUser = currentUser,
                currentRole = currentRole,
                padding = padding,
            )
        }
    }
}

/**
 * Launches on the given scope, so click handlers and effects can call it without suspending. The
 * steps run in order: the repository logout finishes, then user and role are cleared, then
 * navigation runs. If logout throws, the coroutine stops there and state and screen stay as they
 * were. Popping up to dashboard inclusive removes the dashboard and everything above it, and
 * launchSingleTop prevents a second login entry.
 */
fun closeSessionAndOpenLogin(
    scope: kotlinx.coroutines.CoroutineScope,
    repository: WorkshopRepository,
    navController: NavHostController,
    currentUser: MutableState<User?>,
    currentRole: MutableState<UserRole?>,
) {
    scope.launch {
        repository.logout()
        currentUser.value = null
        currentRole.value = null
        navController.navigate("login") {
            popUpTo("dashboard") { inclusive = true }
            launchSingleTop = true
        }
    }
}

// Keeps the dashboard as the root of the back stack for top-level destinations.
fun navigateTop(navController: NavHostController, target: String) {
    // Compares against the route pattern, so choosing the screen already shown does nothing. A
    // detail screen such as task/{taskId} never equals a top-level target and does not return
    // early.
    if (navController.currentBackStackEntry?.destination?.route == target) return
    // The dashboard is reached without popping anything. launchSingleTop only merges with an entry
    // that is already on top.
    if (target == "dashboard") {
        navController.navigate("dashboard") {
            launchSingleTop = true
        }
    } else {
        // Example: with dashboard then calendar on the stack, choosing tasks pops calendar but
        // keeps the dashboard (inclusive = false), leaving dashboard then tasks. Back then returns
        // to the dashboard.
        navController.navigate(target) {
            popUpTo("dashboard") { inclusive = false }
            launchSingleTop = true
        }
    }
}

/**
 * Holds no state except the create menu's open flag. It reports taps through onOpenDrawer,
 * onNavigate and onCreate and leaves the navigation to the caller. Only the Admin role gets the
 * floating add button and the extra end padding that makes room for it.
 */
@Composable
fun MobileBottomNavigation(currentRoute: String?, role: UserRole?, onOpenDrawer: () -> Unit, onNavigate: (String) -> Unit, onCreate: (String) -> Unit) {
    val items = listOf(
        MainDestination("dashboard", "Inicio", Icons.Filled.Home),
        MainDestination("calendar", "Calendario", Icons.Filled.CalendarMonth),
        MainDestination("tasks", "Tareas", Icons.AutoMirrored.Filled.Assignment),
    )
    // Routes go to onCreate unchanged. Here admin/create carries no query, unlike the route
    // createTaskRoute builds; isSelected matches both by prefix.
    val createItems = listOf(
        MainDestination("create/client", "Cliente", Icons.Filled.People),
        MainDestination("admin/create", "Tarea", Icons.AutoMirrored.Filled.Assignment),
        MainDestination("create/vehicle", "Coche", Icons.Filled.DirectionsCar),
        MainDestination("deposit-receipts", "Resguardo", Icons.AutoMirrored.Filled.ReceiptLong),
    )
    // Closed again on dismiss or when an item is chosen.
    var showCreateMenu by remember { mutableStateOf(false) }

    // 88dp minus the 8dp top padding leaves 80dp. The 64dp bar sits at the bottom, from 16 to 80,
    // while the 56dp add button is anchored at the top, from 0 to 56, so it rises 16dp above the
    // bar and overlaps it by 40dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(88.dp)
            .padding(top = 8.dp),
    ) {
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(64.dp),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = WorkshopNavigation,
            shadowElevation = 8.dp,
        ) {
            // For Admin the row stops 86dp from the end. The button's 56dp plus its 16dp end
            // padding is 72dp, which leaves a 14dp gap, so no slot sits under the button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (role == UserRole.Admin) Modifier.padding(start = 8.dp, end = 86.dp) else Modifier.padding(horizontal = 8.dp)),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The menu button and the three items each take weight 1f, so the row splits into
                // four equal slots.
                BottomIconButton(
                    icon = Icons.Filled.Menu,
                    label = "Abrir menu",
                    selected = false,
                    onClick = onOpenDrawer,
                    modifier = Modifier.weight(1f),
                )
                items.forEach { item ->
                    val selected = isSelected(currentRoute, item.route)
                    BottomIconButton(
                        icon = item.icon,
                        label = item.label,
                        selected = selected,
                        onClick = { onNavigate(item.route) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        if (role == UserRole.Admin) {
            // The add button and its DropdownMenu share this Box, so the menu opens relative to
            // the button.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 16.dp),
            ) {
                Surface(
                    modifier = Modifier
                        .size(56.dp)
                        .clickable { showCreateMenu = true },
                    shape = CircleShape,
                    color = WorkshopAddButton,
                    contentColor = Color.White,
                    shadowElevation = 8.dp,
                    border = BorderStroke(3.dp, Color.White.copy(alpha = 0.88f)),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Filled.Add,
                            contentDescription = "Crear registro",
                            tint = Color.White,
                            modifier = Modifier.size(32.dp),
                        )
                    }
                }
                // Each item closes the menu before calling onCreate, so a callback that navigates
                // leaves no open menu behind.
                DropdownMenu(expanded = showCreateMenu, onDismissRequest = { showCreateMenu = false }) {
                    createItems.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.label) },
                            onClick = {
                                showCreateMenu = false
                                onCreate(item.route)
                            },
                            leadingIcon = {
                                Icon(
                                    imageVector = item.icon,
                                    contentDescription = null,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * In the 64dp bar, the 8dp top and 16dp bottom padding leave a 40dp pill. A selected item gets a
 * translucent white fill and a white icon; otherwise the fill is transparent and the icon muted.
 * The label is only the icon's content description, so the bar shows no visible text.
 */
@Composable
private fun BottomIconButton(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .fillMaxHeight()
            .padding(top = 8.dp, bottom = 16.dp),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) Color.White.copy(alpha = 0.18f) else Color.Transparent,
    ) {
        IconButton(onClick = onClick, modifier = Modifier.fillMaxSize()) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (selected) Color.White else WorkshopNavigationMuted,
            )
        }
    }
}

/**
 * Lists five destinations for every role, null included, and four more for Admin. Tapping an entry
 * calls onNavigate, and the close and logout controls call onClose and onLogout. With no user the
 * header shows fixed text, and the second line falls back from the email to readableRole.
 */
@Composable
private fun MobileSideDrawer(
    currentRoute: String?,
    role: UserRole?,
    user: User?,
    onClose: () -> Unit,
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
) {
    val items = buildList {
        add(MainDestination("dashboard", "Inicio", Icons.Filled.Home))
        add(MainDestination("calendar", "Calendario", Icons.Filled.CalendarMonth))
        add(MainDestination("tasks", "Tareas", Icons.AutoMirrored.Filled.Assignment))
        add(MainDestination("clients", "Clientes", Icons.Filled.People))
        add(MainDestination("vehicles", "Coches", Icons.Filled.DirectionsCar))
        if (role == UserRole.Admin) {
            add(MainDestination("admin/create", "Nueva entrada", Icons.Filled.Add))
            add(MainDestination("deposit-receipts", "Resguardos", Icons.AutoMirrored.Filled.ReceiptLong))
            add(MainDestination("task-templates", "Plantillas", Icons.AutoMirrored.Filled.Assignment))
            add(MainDestination("settings", "Ajustes", Icons.Filled.Settings))
        }
    }

    ModalDrawerSheet(
        modifier = Modifier
            .fillMaxHeight()
            .width(286.dp),
        drawerContainerColor = WorkshopNavigation,
        drawerContentColor = Color.White,
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = "Cerrar menu", tint = Color.White)
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Surface(shape = CircleShape, color = Color.White.copy(alpha = 0.18f)) {
                    Icon(
                        imageVector = Icons.Filled.People,
                        contentDescription = "Usuario",
                        modifier = Modifier.padding(14.dp).size(40.dp),
                    )
                }
                Text(user?.name ?: "Usuario taller", color = Color.White, fontWeight = FontWeight.ExtraBold)
                Text(
                    user?.email ?: role.readableRole(),
                    color = WorkshopNavigationMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(12.dp))
            items.forEach { item ->
                DrawerMenuItem(
                    item = item,
                    selected = isSelected(currentRoute, item.route),
                    onClick = { onNavigate(item.route) },
                )
            }
            // The weighted spacer takes the leftover height, which pins logout and the footer text
            // to the bottom of the sheet.
            Spacer(Modifier.weight(1f))
            DrawerActionItem(
                icon = Icons.AutoMirrored.Filled.ExitToApp,
                label = "Cerrar sesion",
                onClick = onLogout,
            )
            Text("Taller Demo", color = Color.White.copy(alpha = 0.72f), fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * A selected row inverts the colours: white fill with navigation-blue icon and text. Other rows
 * are transparent, with a muted icon and faded white text. Labels stay on one line and end in an
 * ellipsis inside the 286dp sheet.
 */
@Composable
private fun DrawerMenuItem(item: MainDestination, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = if (selected) Color.White else Color.Transparent,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(
                imageVector = item.icon,
                contentDescription = item.label,
                tint = if (selected) WorkshopNavigation else WorkshopNavigationMuted,
            )
            Text(
                item.label,
                color = if (selected) WorkshopNavigation else Color.White.copy(alpha = 0.76f),
                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Unlike DrawerMenuItem it has no selected state. Its fixed translucent fill sets it apart from
 * the destination rows.
 */
@Composable
private fun DrawerActionItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = Color.White.copy(alpha = 0.12f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = Color.White,
            )
            Text(
                text = label,
                color = Color.White,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The when has no else branch, so it compiles only while it covers every UserRole value plus null,
 * and a new role needs a label here. Null gives the generic active-session text shown under the
 * user in the drawer.
 */
internal fun UserRole?.readableRole(): String = when (this) {
    UserRole.Mechanic -> "Mecanico"
    UserRole.Admin -> "Administrador"
    UserRole.Tv -> "TV"
    null -> "Sesion activa"
}

/**
 * Every role maps to dashboard. Being exhaustive without else, it also stops compiling when a role
 * is added.
 */
fun homeRouteFor(role: UserRole): String = when (role) {
    UserRole.Admin -> "dashboard"
    UserRole.Mechanic -> "dashboard"
    UserRole.Tv -> "dashboard"
}

private fun showBottomNavigation(route: String?): Boolean {
    // The prefix test hides navigation on any route beginning with tv-authorize, whatever follows
    // it. A null route, before the first destination, also returns false.
    return route != null && route != "login" && !route.startsWith("tv-authorize")
}

/**
 * Maps a menu item to the current routes that highlight it, so related and detail screens light up
 * their parent item. For example, admin highlights Calendario, workers highlights Ajustes, any
 * route starting with client/ highlights Clientes, and a query-carrying admin/create route
 * highlights the create entry. Every other item, dashboard included, needs an exact match, and a
 * null current route highlights nothing.
 */
private fun isSelected(currentRoute: String?, itemRoute: String): Boolean {
    return when (itemRoute) {
        "calendar" -> currentRoute == "calendar" || currentRoute == "admin"
        "clients" -> currentRoute == "clients" || currentRoute?.startsWith("client/") == true
        "vehicles" -> currentRoute == "vehicles" || currentRoute?.startsWith("vehicle/") == true || currentRoute == "vehicle/{vehicleId}"
        "tasks" -> currentRoute == "tasks" || currentRoute?.startsWith("task/") == true || currentRoute == "task/{taskId}"
        "settings" -> currentRoute == "settings" || currentRoute == "workers"
        "admin/create" -> currentRoute?.startsWith("admin/create") == true
        "task-templates" -> currentRoute == "task-templates"
        "deposit-receipts" -> currentRoute == "deposit-receipts"
        else -> currentRoute == itemRoute
    }
}

/**
 * Builds the task creation route with query arguments. date is always added first, so something
 * always follows the question mark. Values are inserted as given, with no URL encoding.
 */
fun createTaskRoute(day: String, startTime: String?, endTime: String?): String {
    val params = buildList {
        add("date=$day")
        // Times are cut to their first five characters and left out when null. Start 09:30:00 with
        // no end adds only start=09:30, while a shorter value such as 9:30 stays whole.
        startTime?.let { add("start=${it.take(5)}") }
        endTime?.let { add("end=${it.take(5)}") }
    }
    return "admin/create?${params.joinToString("&")}"
}
