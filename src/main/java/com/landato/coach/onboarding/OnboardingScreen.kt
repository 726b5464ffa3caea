/*
 * Shows the shared onboarding screen for the coach role, passing onComplete through unchanged.
 */
package com.landato.coach.onboarding

import androidx.compose.runtime.Composable
import com.landato.shared.model.UserRole
import com.landato.shared.ui.SharedOnboardingScreen

@Composable
fun OnboardingScreen(onComplete: () -> Unit) = SharedOnboardingScreen(UserRole.COACH, onComplete)
