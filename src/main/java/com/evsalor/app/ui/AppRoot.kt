package com.evsalor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.evsalor.app.data.Api
import com.evsalor.app.data.Realtime
import com.evsalor.app.data.Session
import com.evsalor.app.data.Summary
import com.evsalor.app.data.User
import com.evsalor.app.ui.components.LocalSnackbar
import com.evsalor.app.ui.components.OnResume
import com.evsalor.app.ui.screens.AgendaScreen
import com.evsalor.app.ui.screens.ChangePasswordScreen
import com.evsalor.app.ui.screens.ChatListScreen
import com.evsalor.app.ui.screens.ConversationScreen
import com.evsalor.app.ui.screens.EditProfileScreen
import com.evsalor.app.ui.screens.EventDetailScreen
import com.evsalor.app.ui.screens.FamiliesScreen
import com.evsalor.app.ui.screens.HomeScreen
import com.evsalor.app.ui.screens.LoginScreen
import com.evsalor.app.ui.screens.MyTasksScreen
import com.evsalor.app.ui.screens.NewChatScreen
import com.evsalor.app.ui.screens.ProfileScreen
import com.evsalor.app.ui.screens.SantaScreen
import com.evsalor.app.ui.screens.ServerSetupScreen
import com.evsalor.app.ui.theme.Bg
import com.evsalor.app.ui.theme.CoralDeep
import com.evsalor.app.ui.theme.CoralSoft
import com.evsalor.app.ui.theme.Muted
import kotlinx.coroutines.launch

private class Tab(val route: String, val label: String, val icon: ImageVector)

private val TABS = listOf(
    Tab("home", "Início", Icons.Rounded.Home),
    Tab("agenda", "Agenda", Icons.Rounded.CalendarMonth),
    Tab("chat", "Conversas", Icons.Rounded.Forum),
    Tab("santa", "Amigo", Icons.Rounded.Redeem),
    Tab("profile", "Perfil", Icons.Rounded.Person),
)

@Composable
fun AppRoot() {
    // One snackbar host placed above the whole screen switch, so it stays
    // in place whichever screen is active.
    val snack = remember { SnackbarHostState() }
    CompositionLocalProvider(LocalSnackbar provides snack) {
        Box(Modifier.fillMaxSize().background(Bg), contentAlignment = Alignment.TopStart) {
            val user = Session.user
            when {
                Session.server == null -> ServerSetupScreen()
                Session.token == null || user == null -> LoginScreen()
                user.mustChangePassword -> ChangePasswordScreen(forced = true) { }
                else -> MainNav()
            }
            SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 84.dp))
        }
    }
}

@Composable
private fun MainNav() {
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route

    // Reloads the current user and the unread counter; failures are ignored.
    val refresh = remember<suspend () -> Unit> {
        {
            runCatching { Api.json.decodeFromString<User>(Api.raw("GET", "/api/me", null)) }.getOrNull()?.let { Session.updateUser(it) }
            runCatching { Api.json.decodeFromString<Summary>(Api.raw("GET", "/api/summary", null)) }.getOrNull()?.let { Session.unread = it.unreadMessages }
        }
    }
    LaunchedEffect(Unit) { Realtime.start(); refresh() }
    val scope = rememberCoroutineScope()
    OnResume { Realtime.start(); scope.launch { refresh() } }

    Scaffold(
        bottomBar = {
            // The bar is only shown on the top-level tab routes.
            if (TABS.any { it.route == route }) NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
                TABS.forEach { t ->
                    NavigationBarItem(selected = route == t.route, onClick = {
                        nav.navigate(t.route) { launchSingleTop = true; popUpTo("home") { saveState = true }; restoreState = true }
                    }, icon = { Icon(t.icon, null) }, label = { Text(t.label) },
                    colors = NavigationBarItemDefaults.colors(indicatorColor = CoralSoft, selectedIconColor = CoralDeep, selectedTextColor = CoralDeep, unselectedIconColor = Muted, unselectedTextColor = Muted))
                }
            }
        },
        containerColor = Bg, contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(pad)) {
            composable("home") { HomeScreen(nav) }
            composable("agenda") { AgendaScreen(nav) }
            composable("chat") { ChatListScreen(nav) }
            composable("santa") { SantaScreen() }
            composable("profile") { ProfileScreen(nav) }
            composable("tasks") { MyTasksScreen(nav) }
            composable("families") { FamiliesScreen(nav) }
            composable("edit-profile") { EditProfileScreen(nav) }
            composable("password") { ChangePasswordScreen(forced = false) { nav.popBackStack() } }
            composable("newchat") { NewChatScreen(nav) }
            composable("event/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { e -> EventDetailScreen(nav, e.arguments!!.getInt("id")) }
            composable("conversation/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { e -> ConversationScreen(nav, e.arguments!!.getInt("id")) }
        }
    }
}
