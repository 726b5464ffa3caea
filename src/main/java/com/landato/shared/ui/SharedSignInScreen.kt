/*
 * Two composables drive first-run authentication through the injected AuthService: one signs in or
 * signs up with email and password, the other creates a profile. Each keeps its form text, an
 * error message and a busy flag in remembered state. A press launches a coroutine in the
 * composition's scope that sets busy, calls the service and clears busy in finally. The busy flag
 * disables the buttons in the meantime. The sign-in screen reports through onSignedIn whether
 * currentUser is still null once authenticated, which is when a caller would show the onboarding
 * screen.
 */
package com.landato.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.landato.shared.model.UserRole
import com.landato.shared.supabase.AuthErrorMapper
import com.landato.shared.supabase.AuthService
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Email and password sign-in shared by the apps. [onSignedIn] gets true when the signed-in user
 * has no profile yet, so the caller can send them to onboarding; errors are shown mapped by
 * AuthErrorMapper.
 */
@Composable
fun SharedSignInScreen(
    role: UserRole,
    title: String,
    onSignedIn: (isNewUser: Boolean) -> Unit,
    authService: AuthService = koinInject(),
) {
    // Captured during composition so the error mapper can use it later, inside the coroutine.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // While true, both buttons are disabled, so a second submit cannot start until the first one
    // finishes.
    var isBusy by remember { mutableStateOf(false) }

    // Shared by both buttons. signUp only picks which service call runs; the state handling is
    // identical.
    fun submit(signUp: Boolean) {
        scope.launch {
            isBusy = true
            // The old error is cleared first, so a message never outlives the attempt that
            // produced it.
            error = null
            try {
                // The email is trimmed but the password is passed as typed, so spaces around a
                // password count.
                if (signUp) authService.signUp(email.trim(), password) else authService.signIn(email.trim(), password)
                // onSignedIn fires only if the call left the service authenticated. Otherwise the
                // screen stays as it is, with no error shown. The argument is true when
                // currentUser is null.
                if (authService.isAuthenticated.value) onSignedIn(authService.currentUser.value == null)
            } catch (e: Exception) {
                // Any exception, including a network failure, becomes display text through
                // AuthErrorMapper with the captured context.
                error = AuthErrorMapper.mapError(context, e)
            } finally {
                // Runs whether the call succeeded or threw, so the buttons are always re-enabled.
                isBusy = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error text takes up space only while an error is set.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Button(onClick = { submit(signUp = false) }, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) {
            Text("Sign In")
        }
        OutlinedButton(onClick = { submit(signUp = true) }, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) {
            Text("Sign Up")
        }
    }
}

/**
 * First-run profile creation: a display name (an empty one is refused) becomes the signed-in
 * user's profile with [role].
 */
@Composable
fun SharedOnboardingScreen(
    role: UserRole,
    onComplete: () -> Unit,
    authService: AuthService = koinInject(),
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isBusy by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Welcome", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Display Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Button(
            onClick = {
                if (name.isBlank()) {
                    // A blank or whitespace-only name is rejected here, without any service call.
                    error = "Please enter your name"
                    return@Button
                }
                scope.launch {
                    isBusy = true
                    try {
                        // The name is sent trimmed, so "  Ana  " is stored as "Ana". onComplete
                        // runs only after createProfile returns.
                        authService.createProfile(name.trim(), role)
                        onComplete()
                    } catch (e: Exception) {
                        // On failure the user stays on this screen and sees the exception's
                        // message, or this fallback when it has none.
                        error = e.message ?: "Could not create profile"
                    } finally {
                        isBusy = false
                    }
                }
            },
            enabled = !isBusy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Continue")
        }
    }
}
