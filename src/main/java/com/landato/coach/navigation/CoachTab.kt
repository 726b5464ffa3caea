/*
 * Lists the coach shell's bottom tabs, each pairing a route, an icon and a label string resource.
 */
package com.landato.coach.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector
import com.landato.coach.R

/**
 * The coach app's two-tab shell: Inbox and Profile.
 */
enum class CoachTab(
    val route: String,
    val icon: ImageVector,
    @param:StringRes val labelResId: Int,
) {
    /**
     * Tab routes are separate strings from the CoachRoutes constants, and declaration order here
     * sets the enum's ordinal order.
     */
    INBOX("tab_inbox", Icons.Default.Inbox, R.string.tab_inbox),
    PROFILE("tab_profile", Icons.Default.Person, R.string.tab_profile),
}
