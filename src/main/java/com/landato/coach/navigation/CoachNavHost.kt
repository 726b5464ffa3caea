/*
 * Runs navigation on two levels. The outer NavHost holds sign-in, onboarding, pricing setup, the
 * tab shell and the detail screens, while an inner NavHost in the tab shell holds Inbox and
 * Profile. Screens opened from a tab are pushed on the outer controller, so they cover the bottom
 * bar and back returns to the tabs. Route arguments come from each entry's bundle, with an empty
 * string when one is missing.
 */
package com.landato.coach.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.landato.coach.inbox.CoachConversationScreen
import com.landato.coach.inbox.InboxScreen
import com.landato.coach.onboarding.OnboardingScreen
import com.landato.coach.onboarding.SignInScreen
import com.landato.coach.profile.CoachProfileEditScreen
import com.landato.coach.profile.CoachReviewsScreen
import com.landato.coach.profile.PaymentMethodEditScreen
import com.landato.coach.voice.FollowUpReplyScreen
import com.landato.coach.voice.VoiceRecordingScreen
import com.landato.shared.supabase.AuthService
import org.koin.compose.koinInject

/**
 * The app's screens over CoachRoutes. The first one follows the restored session: signed out ->
 * sign-in, signed in without a profile -> onboarding, else the tabs. Signing out returns to
 * sign-in.
 */
@Composable
fun CoachNavHost(authService: AuthService = koinInject()) {
    // Null until the session restore finishes, and the spinner below shows meanwhile; keyed on
    // Unit, the restore runs once per entry into composition.
    var startRoute by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        authService.restoreSession()
        // Decided from the state after restoring: for example, being signed in with a null current
        // user gives onboarding.
        startRoute = when {
            !authService.isAuthenticated.value -> CoachRoutes.SIGN_IN
            authService.currentUser.value == null -> CoachRoutes.ONBOARDING
            else -> CoachRoutes.TABS
        }
    }
    val start = startRoute
    if (start == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        // Returning early means the controller and NavHost are built only once the start route is
        // known, so their start destination stays fixed.
        return
    }

    val navController = rememberNavController()
    val isAuthenticated by authService.isAuthenticated.collectAsState()
    // Reruns on each change of isAuthenticated but acts only on false; it does nothing while no
    // destination is set yet or while sign-in is already shown.
    LaunchedEffect(isAuthenticated) {
        val route = navController.currentDestination?.route
        if (!isAuthenticated && route != null && route != CoachRoutes.SIGN_IN) {
            // popUpTo(0) inclusive empties the whole back stack, so back cannot return to a
            // signed-in screen.
            navController.navigate(CoachRoutes.SIGN_IN) { popUpTo(0) { inclusive = true } }
        }
    }
    val back: () -> Unit = { navController.popBackStack() }
    // Clears the stack as well, so back from the tabs does not reopen pricing setup or profile
    // editing.
    val toTabs: () -> Unit = { navController.navigate(CoachRoutes.TABS) { popUpTo(0) { inclusive = true } } }

    NavHost(navController = navController, startDestination = start) {
        composable(CoachRoutes.SIGN_IN) {
            SignInScreen(onSignedIn = { isNewUser ->
                navController.navigate(if (isNewUser) CoachRoutes.ONBOARDING else CoachRoutes.TABS) {
                    popUpTo(0) { inclusive = true }
                }
            })
        }
        composable(CoachRoutes.ONBOARDING) {
            // After onboarding, pricing setup becomes the only entry on the stack.
            OnboardingScreen(onComplete = {
                navController.navigate(CoachRoutes.PRICING_SETUP) { popUpTo(0) { inclusive = true } }
            })
        }
        // Pricing setup and profile editing share one editor, and leaving either goes to the tabs
        // through toTabs rather than by popping.
        composable(CoachRoutes.PRICING_SETUP) { ProfileEdit(navController, onBack = toTabs) }
        composable(CoachRoutes.PROFILE_EDIT) { ProfileEdit(navController, onBack = toTabs) }
        composable(CoachRoutes.TABS) { CoachTabs(navController) }
        // A missing conversationId becomes an empty string, which is still passed to the screen
        // and its loading effect.
        composable(CoachRoutes.CONVERSATION) { entry ->
            val conversationId = entry.arguments?.getString("conversationId") ?: ""
            CoachConversationScreen(
                conversationId = conversationId,
                otherUserId = entry.arguments?.getString("otherUserId") ?: "",
                onBack = back,
                onNavigateToVoiceRecording = { c, m -> navController.navigate(CoachRoutes.voiceRecording(c, m)) },
                onNavigateToFollowUpReply = { c, q -> navController.navigate(CoachRoutes.followUpReply(c, q)) },
            )
        }
        // Sending and going back both pop to the previous screen.
        composable(CoachRoutes.VOICE_RECORDING) { entry ->
            VoiceRecordingScreen(
                conversationId = entry.arguments?.getString("conversationId") ?: "",
                replyToMessageId = entry.arguments?.getString("replyToMessageId") ?: "",
                onSent = back,
                onBack = back,
            )
        }
        composable(CoachRoutes.FOLLOW_UP_REPLY) { entry ->
            FollowUpReplyScreen(
                conversationId = entry.arguments?.getString("conversationId") ?: "",
                questionId = entry.arguments?.getString("questionId") ?: "",
                onSent = back,
                onCancel = back,
            )
        }
        // A null methodId opens the editor for a new method; the edit route passes its argument,
        // which is also null when absent.
        composable(CoachRoutes.PAYMENT_METHOD_ADD) { PaymentMethodEditScreen(methodId = null, onBack = back) }
        composable(CoachRoutes.PAYMENT_METHOD_EDIT) { entry ->
            PaymentMethodEditScreen(methodId = entry.arguments?.getString("methodId"), onBack = back)
        }
        composable(CoachRoutes.REVIEWS) { CoachReviewsScreen(onBack = back) }
    }
}

/**
 * Wires the profile editor to the outer controller, so payment method and review screens open over
 * the tab shell; the caller decides what back does.
 */
@Composable
private fun ProfileEdit(navController: NavController, onBack: () -> Unit) {
    CoachProfileEditScreen(
        onBack = onBack,
        onNavigateToPaymentMethodAdd = { navController.navigate(CoachRoutes.PAYMENT_METHOD_ADD) },
        onNavigateToPaymentMethodEdit = { navController.navigate(CoachRoutes.paymentMethodEdit(it)) },
        onNavigateToReviews = { navController.navigate(CoachRoutes.REVIEWS) },
    )
}

/** The tab shell: CoachTab's tabs in a bottom bar, each its own destination. */
@Composable
private fun CoachTabs(navController: NavController) {
    // The tab shell has its own controller, with a back stack separate from the outer one.
    val tabController = rememberNavController()
    val current by tabController.currentBackStackEntryAsState()
    // Pops to the tab start while saving state, reuses a top entry and restores saved state, so
    // each tab keeps a single copy; Inbox, then Profile, then Inbox leaves just Inbox on the tab
    // stack.
    val select: (CoachTab) -> Unit = { tab ->
        tabController.navigate(tab.route) {
            popUpTo(tabController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                CoachTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = current?.destination?.route == tab.route,
                        onClick = { select(tab) },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(stringResource(tab.labelResId)) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(tabController, startDestination = CoachTab.INBOX.route, modifier = Modifier.padding(padding)) {
            composable(CoachTab.INBOX.route) {
                // Conversations open on the outer controller, above the bottom bar.
                InboxScreen(onOpenConversation = { c, p -> navController.navigate(CoachRoutes.conversation(c, p)) })
            }
            // Back from the Profile tab switches to the Inbox tab instead of popping.
            composable(CoachTab.PROFILE.route) { ProfileEdit(navController, onBack = { select(CoachTab.INBOX) }) }
        }
    }
}
