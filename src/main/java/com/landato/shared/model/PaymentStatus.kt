/*
 * Three payment states, serialized as the lowercase strings pending, confirmed and rejected.
 */
package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PaymentStatus {
    @SerialName("pending") PENDING,
    @SerialName("confirmed") CONFIRMED,
    @SerialName("rejected") REJECTED,
}
