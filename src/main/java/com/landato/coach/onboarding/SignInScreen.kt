/*
 * Shows the shared sign-in screen for the coach role with a fixed app name, forwarding onSignedIn
 * unchanged.
 */
package com.landato.coach.onboarding

import androidx.compose.runtime.Composable
import com.landato.shared.model.UserRole
import com.landato.shared.ui.SharedSignInScreen

@Composable
fun SignInScreen(onSignedIn: (isNewUser: Boolean) -> Unit) =
    SharedSignInScreen(UserRole.COACH, "Luma Coach", onSignedIn)
