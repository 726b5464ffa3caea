/*
 * Lists the supported payment platforms, each serialized as a lowercase string, with a readable
 * name and a flag for QR-code platforms.
 */
package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PaymentMethodType {
    @SerialName("wechat") WECHAT,
    @SerialName("alipay") ALIPAY,
    @SerialName("venmo") VENMO,
    @SerialName("zelle") ZELLE,
    @SerialName("line_pay") LINE_PAY,
    @SerialName("other") OTHER;

    /**
     * The when is exhaustive, so adding a constant forces a new label here.
     */
    val displayName: String
        get() = when (this) {
            WECHAT -> "WeChat Pay"
            ALIPAY -> "Alipay"
            VENMO -> "Venmo"
            ZELLE -> "Zelle"
            LINE_PAY -> "LINE Pay"
            OTHER -> "Other"
        }

    /**
     * True only for WECHAT and ALIPAY.
     */
    val usesQRCode: Boolean
        get() = this == WECHAT || this == ALIPAY

    companion object {
        /** The types a coach can pick from, in declaration order. */
        val allPlatforms: List<PaymentMethodType> get() = entries
    }
}
