package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payment method set up by a coach.
 */
@Serializable
data class PaymentMethod(
    val id: String = "",
    @SerialName("coach_id") val coachId: String,
    @SerialName("method_type") val methodType: PaymentMethodType,
    @SerialName("display_label") val displayLabel: String? = null,
    @SerialName("account_handle") val accountHandle: String? = null,
    @SerialName("qr_code_storage_path") val qrCodeStoragePath: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("created_at") val createdAt: String? = null,
)
