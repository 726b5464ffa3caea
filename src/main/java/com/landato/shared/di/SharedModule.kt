/*
 * Registers one shared instance each of the Supabase client wrapper, its auth, storage and credit
 * services, the message and media caches and the realtime service, with Koin filling each
 * constructor argument from the container by type.
 */
package com.landato.shared.di

import android.content.Context
import com.landato.shared.cache.MediaCacheService
import com.landato.shared.cache.MessageCacheService
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import com.landato.shared.supabase.RealtimeService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val sharedModule = module {
    single {
        // The URL and key are read from Koin properties, which must be set before this is first
        // resolved.
        SupabaseManager(
            supabaseUrl = getProperty("supabaseUrl"),
            supabaseKey = getProperty("supabaseKey"),
            context = get<Context>()
        )
    }
    singleOf(::AuthService)
    singleOf(::StorageService)
    singleOf(::CreditService)
    single { MessageCacheService(get()) }
    single { MediaCacheService(get(), get()) }
    single { RealtimeService(get(), get(), get()) }
}
