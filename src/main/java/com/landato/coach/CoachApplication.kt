/*
 * Starts Koin with the shared and coach modules plus the backend URL and key, then keeps the
 * realtime message subscription in step with the sign-in state. The settings component is
 * initialized before Koin starts. The auth collector runs on an IO scope that lasts until
 * onTerminate cancels it.
 */
package com.landato.coach

import android.app.Application
import androidx.startup.AppInitializer
import com.landato.coach.inbox.ConversationViewModel
import com.landato.coach.profile.ProfileViewModel
import com.landato.coach.voice.VoiceRecordingViewModel
import com.landato.shared.di.sharedModule
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.RealtimeService
import com.russhwolf.settings.SettingsInitializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/**
 * viewModelOf builds each view model through its constructor and resolves the parameters from the
 * same Koin graph.
 */
val coachModule = module {
    viewModelOf(::ConversationViewModel)
    viewModelOf(::ProfileViewModel)
    viewModelOf(::VoiceRecordingViewModel)
}

class CoachApplication : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the same scope is also
     * handed to subscribeToMessages.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // supabase-kt's default settings (PKCE verifier, resumable uploads) use the no-arg Settings,
        // whose context androidx.startup sets from the merged manifest; set it here wherever hosted.
        AppInitializer.getInstance(this).initializeComponent(SettingsInitializer::class.java)
        val koin = startKoin {
            androidContext(this@CoachApplication)
            // A JVM system property of the same name wins over the string resource, so either
            // value can be overridden without touching resources.
            properties(
                mapOf(
                    "supabaseUrl" to (System.getProperty("supabaseUrl") ?: getString(R.string.supabase_url)),
                    "supabaseKey" to (System.getProperty("supabaseKey") ?: getString(R.string.supabase_key)),
                )
            )
            modules(sharedModule, coachModule)
        }.koin
        // Live messages flow while a coach is signed in, and stop on sign-out.
        val realtimeService = koin.get<RealtimeService>()
        appScope.launch {
            koin.get<AuthService>().isAuthenticated.collect { signedIn ->
                runCatching {
                    // runCatching drops a failure from either call, so the collector keeps
                    // reacting to later sign-in changes.
                    if (signedIn) realtimeService.subscribeToMessages(appScope) else realtimeService.unsubscribe()
                }
            }
        }
    }

    override fun onTerminate() {
        // Android does not call onTerminate on real devices, so this teardown runs only in
        // emulated processes.
        appScope.cancel()
        stopKoin()
        super.onTerminate()
    }
}
