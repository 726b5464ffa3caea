/*
 * Describes a new payment method, serialized with snake_case keys, that links a coach to one
 * PaymentMethodType.
 */
package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only coachId and methodType are required; optional fields default to null, and sortOrder
 * defaults to 0.
 */
@Serializable
data class PaymentMethodInsert(
    @SerialName("coach_id") val coachId: String,
    @SerialName("method_type") val methodType: PaymentMethodType,
    @SerialName("display_label") val displayLabel: String? = null,
    @SerialName("account_handle") val accountHandle: String? = null,
    @SerialName("qr_code_storage_path") val qrCodeStoragePath: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
)
