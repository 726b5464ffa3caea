/*
 * Holds a payment record that links a player, a coach and a count of purchased credits, with
 * snake_case JSON keys mapped to properties through SerialName.
 */
package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only playerId, coachId, creditsPurchased and amount must be present; any other
 * missing key falls back to its default.
 */
@Serializable
data class Payment(
    val id: String = "",
    @SerialName("player_id") val playerId: String,
    @SerialName("coach_id") val coachId: String,
    @SerialName("credits_purchased") val creditsPurchased: Int,
    val amount: Double,
    val currency: String = "CNY",
    val status: PaymentStatus = PaymentStatus.PENDING,
    @SerialName("payment_method_type") val paymentMethodType: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
