/*
 * Checks AuthErrorMapper.mapError against a table of service messages, each paired with the string
 * resource it should become. Each message is wrapped in a plain Exception; an unknown message and
 * a null one both fall back to the general sign-in failure string.
 */
package com.landato.shared

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.landato.shared.supabase.AuthErrorMapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthErrorMapperTest {
    @Test
    fun mapsServiceMessagesToStrings() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // mapError receives an exception and a context to read strings from, so each message is
        // wrapped in an Exception.
        fun mapped(message: String?) = AuthErrorMapper.mapError(context, Exception(message))
        val cases = mapOf(
            "invalid_credentials (Invalid login credentials)" to R.string.error_invalid_credentials,
            "Email not confirmed" to R.string.error_email_not_confirmed,
            "user_already_exists (User already registered)" to R.string.error_email_already_registered,
            "weak_password (Password should be at least 6 characters.)" to R.string.error_password_too_short,
            "validation_failed (Unable to validate email address: invalid format)" to R.string.error_invalid_email,
            "over_request_rate_limit (Rate limit exceeded)" to R.string.error_too_many_attempts,
            "Failed to connect to /127.0.0.1:1" to R.string.error_network,
            "something else" to R.string.error_sign_in_failed,
            null to R.string.error_sign_in_failed,
        )
        // The message is the assertion's label, so a failure names the input that mapped wrongly;
        // the expected text is read through the same context.
        cases.forEach { (message, res) -> assertEquals(message, context.getString(res), mapped(message)) }
    }
}
