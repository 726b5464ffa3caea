/*
 * Holds one payment row to insert, serialized to JSON with snake_case keys for the player, coach,
 * credits and method fields.
 */
package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Currency defaults to CNY and status to PENDING; by default kotlinx.serialization leaves such
 * default values out of the encoded output unless encodeDefaults is enabled.
 */
@Serializable
data class PaymentInsert(
    @SerialName("player_id") val playerId: String,
    @SerialName("coach_id") val coachId: String,
    @SerialName("credits_purchased") val creditsPurchased: Int,
    val amount: Double,
    val currency: String = "CNY",
    val status: PaymentStatus = PaymentStatus.PENDING,
    @SerialName("payment_method_type") val paymentMethodType: String? = null
)
