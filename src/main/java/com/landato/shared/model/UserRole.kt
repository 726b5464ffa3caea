/*
 * Two user roles, serialized as the lowercase strings player and coach.
 */
package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UserRole {
    @SerialName("player") PLAYER,
    @SerialName("coach") COACH,
}
