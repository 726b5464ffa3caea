/*
 * Keeps the signed-in user's auth state in three observable flows, which suspend calls against the
 * Supabase client update. Session restore, sign-up and sign-in all end in loadProfile, which fills
 * currentUser from the profiles table or clears it on any failure. Sign-out and failed restores
 * reset both the user and the authentication flag. isLoading starts true and only restoreSession
 * sets it false. updateDeviceToken needs a cached profile and does nothing without one.
 */
package com.landato.shared.supabase

import android.util.Log
import com.landato.shared.model.Profile
import com.landato.shared.model.UserRole
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val TAG = "AuthService"

class AuthService(private val supabase: SupabaseManager) {
    private val _currentUser = MutableStateFlow<Profile?>(null)
    val currentUser: StateFlow<Profile?> = _currentUser.asStateFlow()

    private val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    /**
     * Starts true so observers treat the auth state as unknown until restoreSession's finally
     * block sets it false, which happens even when the restore throws.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val client: SupabaseClient get() = supabase.client

    /**
     * Check for a saved session and restore auth state.
     */
    suspend fun restoreSession() {
        Log.d(TAG, "restoreSession() called")
        _isLoading.value = true
        try {
            val session = client.auth.currentSessionOrNull()
            Log.d(TAG, "restoreSession: session=${session != null}, userId=${session?.user?.id}")
            // isAuthenticated becomes true even when loadProfile failed and left currentUser null,
            // because loadProfile swallows its own errors.
            if (session != null && session.user?.id != null) {
                loadProfile(session.user!!.id)
                _isAuthenticated.value = true
                Log.d(TAG, "restoreSession: authenticated, profile=${_currentUser.value?.displayName}")
            } else {
                if (session != null) {
                    Log.w(TAG, "restoreSession: session exists but no user ID")
                } else {
                    Log.d(TAG, "restoreSession: no saved session")
                }
                _isAuthenticated.value = false
                _currentUser.value = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "restoreSession failed", e)
            _isAuthenticated.value = false
            _currentUser.value = null
        } finally {
            _isLoading.value = false
            Log.d(TAG, "restoreSession done: isAuthenticated=${_isAuthenticated.value}, isLoading=${_isLoading.value}")
        }
    }

    suspend fun signUp(email: String, password: String) {
        client.auth.signUpWith(Email) {
            this.email = email
            this.password = password
        }
        // If no user is available after sign-up, the state stays unauthenticated and no error is
        // raised to the caller.
        val userInfo = client.auth.currentUserOrNull()
        if (userInfo != null) {
            loadProfile(userInfo.id)
            _isAuthenticated.value = true
        }
    }

    suspend fun signIn(email: String, password: String) {
        client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
        // Unlike signUp, a missing user after sign-in is treated as an error and thrown to the
        // caller.
        val userInfo = client.auth.currentUserOrNull()
            ?: throw IllegalStateException("Sign in succeeded but no user ID")
        loadProfile(userInfo.id)
        _isAuthenticated.value = true
    }

    suspend fun createProfile(displayName: String, role: UserRole) {
        val userId = client.auth.currentUserOrNull()?.id
            ?: throw IllegalStateException("User is not authenticated")
        val profile = Profile(
            id = userId,
            displayName = displayName,
            role = role,
        )
        // currentUser is set from the locally built object only after the insert returns, so an
        // insert failure propagates and leaves currentUser unchanged.
        client.postgrest.from("profiles").insert(listOf(profile))
        _currentUser.value = profile
    }

    /** Reload the current user's profile from Supabase */
    suspend fun refreshProfile() {
        client.auth.currentUserOrNull()?.id?.let { loadProfile(it) }
    }

    /**
     * Any failure in the query or in decoding sets currentUser to null instead of throwing, so
     * callers cannot tell a missing profile from a network error.
     */
    private suspend fun loadProfile(userId: String) {
        try {
            val profile = client.postgrest.from("profiles")
                .select { filter { eq("id", userId) } }
                .decodeSingle<Profile>()
            _currentUser.value = profile
        } catch (_: Exception) {
            _currentUser.value = null
        }
    }

    suspend fun signOut() {
        // If the remote sign-out throws, the local user and authentication state are left as they
        // were.
        client.auth.signOut()
        _currentUser.value = null
        _isAuthenticated.value = false
    }

    suspend fun updateDeviceToken(token: String) {
        // Uses the cached profile's id, so the token is skipped when no profile is loaded even
        // though a session may exist. Update errors are ignored.
        val user = _currentUser.value ?: return
        try {
            client.postgrest.from("profiles")
                .update(buildJsonObject { put("device_token", token) }) {
                    filter { eq("id", user.id) }
                }
        } catch (_: Exception) {}
    }
}
