package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the profiles table, with snake_case JSON keys. Everything but id, displayName and role
 * has a default, so a freshly created profile and a partial row both decode.
 */
@Serializable
data class Profile(
    val id: String,
    @SerialName("display_name") val displayName: String? = null,
    val role: UserRole = UserRole.PLAYER,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val bio: String? = null,
    val specialties: List<String> = emptyList(),
    val rating: Double = 0.0,
    @SerialName("review_count") val reviewCount: Int = 0,
    @SerialName("session_price") val sessionPrice: Double? = null,
    @SerialName("session_currency") val sessionCurrency: String? = null,
    @SerialName("free_trial_credits") val freeTrialCredits: Int? = null,
)
