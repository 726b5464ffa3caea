/*
 * Builds a single Supabase client from the given URL and key, with the auth, database, storage and
 * realtime plugins installed, and exposes it as client for services such as StorageService.
 */
package com.landato.shared.supabase

import android.content.Context
import com.russhwolf.settings.SharedPreferencesSettings
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SettingsSessionManager
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage

class SupabaseManager(
    supabaseUrl: String,
    supabaseKey: String,
    context: Context
) {

    val client = createSupabaseClient(supabaseUrl, supabaseKey) {
        @Suppress("DEPRECATION")
        install(Auth) {
            // The auth session is stored in the private "supabase_session" SharedPreferences file,
            // so a login persists across app restarts.
            val prefs = context.getSharedPreferences("supabase_session", Context.MODE_PRIVATE)
            val settings = SharedPreferencesSettings(prefs)
            sessionManager = SettingsSessionManager(settings)
        }
        install(Postgrest)
        install(Storage)
        install(Realtime)
    }
}
