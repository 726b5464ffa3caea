package com.landato.shared.supabase

import android.content.Context
import com.landato.shared.R

/**
 * Maps raw Supabase Auth error messages to user-friendly localized strings.
 *
 * We match substrings (lowercased) to pick the right `error_*` string resource.
 * Anything we don't recognise falls back to the generic `error_sign_in_failed`.
 */
object AuthErrorMapper {

    fun mapError(context: Context, exception: Exception): String {
        // A null message becomes empty and lands on the generic fallback.
        val msg = exception.message?.lowercase() ?: ""
        // The first matching branch wins, so the broad network words, where "connect" also matches
        // "connection", sit last behind the specific phrases.
        return when {
            // Invalid credentials
            msg.contains("invalid login credentials") ||
                msg.contains("invalid_credentials") -> context.getString(R.string.error_invalid_credentials)

            // Email not yet confirmed
            msg.contains("email not confirmed") -> context.getString(R.string.error_email_not_confirmed)

            // Email already in use on signup
            msg.contains("user already registered") ||
                msg.contains("already been registered") -> context.getString(R.string.error_email_already_registered)

            // Password too short / too weak
            msg.contains("password") && (msg.contains("short") || msg.contains("least") || msg.contains("weak")) -> context.getString(R.string.error_password_too_short)

            // Bad email format
            msg.contains("email") && (msg.contains("invalid") || msg.contains("format")) -> context.getString(R.string.error_invalid_email)

            // Rate limit / too many attempts
            msg.contains("rate limit") || msg.contains("too many requests") -> context.getString(R.string.error_too_many_attempts)

            // Network
            msg.contains("unable to resolve host") ||
                msg.contains("network") ||
                msg.contains("timeout") ||
                msg.contains("connect") -> context.getString(R.string.error_network)

            // Fallback
            else -> context.getString(R.string.error_sign_in_failed)
        }
    }
}
