/*
 * Represents a coach's profile; its companion factory builds one from a Profile by copying each
 * field across, with a fallback only for the display name.
 */
package com.landato.shared.model

data class CoachProfile(
    val id: String,
    val displayName: String,
    val avatarUrl: String?,
    val bio: String?,
    val specialties: List<String>,
    val rating: Double,
    val reviewCount: Int,
    val sessionPrice: Double?,
    val sessionCurrency: String?,
    val freeTrialCredits: Int?
) {
    companion object {
        /**
         * A null displayName becomes the literal "Coach", so the result's name is never null;
         * price, currency and trial credits stay nullable as given.
         */
        fun from(profile: Profile) = CoachProfile(
            id = profile.id,
            displayName = profile.displayName ?: "Coach",
            avatarUrl = profile.avatarUrl,
            bio = profile.bio,
            specialties = profile.specialties,
            rating = profile.rating,
            reviewCount = profile.reviewCount,
            sessionPrice = profile.sessionPrice,
            sessionCurrency = profile.sessionCurrency,
            freeTrialCredits = profile.freeTrialCredits
        )
    }
}
