package com.landato.shared.supabase

/**
 * File-private, so other files can declare their own TAG.
 */
private const val TAG = "AuthService"
