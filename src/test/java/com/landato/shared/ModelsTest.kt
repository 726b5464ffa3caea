/*
 * Checks the JSON shape of the shared models with kotlinx.serialization. Rows decode from
 * snake_case keys, with defaults filling omitted fields, insert types encode under snake_case
 * names, and enums use lower-case wire values. CoachProfile.from is checked for how it fills a
 * missing name.
 */
package com.landato.shared

import com.landato.shared.model.CoachProfile
import com.landato.shared.model.Message
import com.landato.shared.model.MessageInsert
import com.landato.shared.model.MessageType
import com.landato.shared.model.Payment
import com.landato.shared.model.PaymentInsert
import com.landato.shared.model.PaymentMethodType
import com.landato.shared.model.PaymentStatus
import com.landato.shared.model.Profile
import com.landato.shared.model.UserRole
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {
    /**
     * ignoreUnknownKeys lets the message row carry the extra key without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun rowsDecodeFromSnakeCaseWithDefaults() {
        val message = json.decodeFromString<Message>(
            """{"id":"m1","conversation_id":"c1","sender_id":"p1","message_type":"follow_up_question",
               "reply_to_message_id":"v1","follow_up_text":"Why?","created_at":"2026-01-01T00:00:00Z","extra":1}"""
        )
        assertEquals(MessageType.FOLLOW_UP_QUESTION, message.messageType)
        assertEquals("v1", message.replyToMessageId)
        assertEquals("Why?", message.followUpText)
        // Fields absent from the JSON take their declared defaults: unread, not deleted, and no
        // audio path.
        assertFalse(message.isRead)
        assertFalse(message.isDeleted)
        assertNull(message.audioStoragePath)

        val profile = json.decodeFromString<Profile>(
            """{"id":"u1","display_name":"Ana","role":"coach","session_price":25.0,"review_count":3}"""
        )
        assertEquals(UserRole.COACH, profile.role)
        assertEquals(25.0, profile.sessionPrice!!, 0.0)
        assertEquals(3, profile.reviewCount)
        // An omitted specialties list decodes as empty, not null.
        assertEquals(emptyList<String>(), profile.specialties)

        // The row has no id, status or currency, so each must have a default; status becomes
        // pending and currency becomes CNY.
        val payment = json.decodeFromString<Payment>("""{"player_id":"p","coach_id":"c","credits_purchased":5,"amount":50}""")
        assertEquals(PaymentStatus.PENDING, payment.status)
        assertEquals("CNY", payment.currency)
    }

    @Test
    fun insertsEncodeWireNames() {
        // Uses plain Json with default settings, and the checks go by substring, so field order
        // doesn't matter.
        val payment = Json.encodeToString(PaymentInsert("p", "c", creditsPurchased = 5, amount = 50.0, paymentMethodType = "wechat"))
        assertTrue(payment, payment.contains("\"credits_purchased\":5") && payment.contains("\"payment_method_type\":\"wechat\""))
        val message = Json.encodeToString(
            MessageInsert("m", "c", "s", MessageType.VOICE_FEEDBACK, audioStoragePath = "c/a.m4a", replyToMessageId = "v")
        )
        assertTrue(message, message.contains("\"message_type\":\"voice_feedback\"") && message.contains("\"audio_storage_path\":\"c/a.m4a\""))
        assertEquals("\"line_pay\"", Json.encodeToString(PaymentMethodType.LINE_PAY))
        // allPlatforms must equal every entry in declaration order, and only WECHAT and ALIPAY may
        // use a QR code.
        assertEquals(PaymentMethodType.entries, PaymentMethodType.allPlatforms)
        assertEquals(listOf(PaymentMethodType.WECHAT, PaymentMethodType.ALIPAY), PaymentMethodType.entries.filter { it.usesQRCode })
    }

    @Test
    fun coachProfileFallsBackToCoachName() {
        // A null display name becomes Coach.
        val coach = CoachProfile.from(Profile(id = "u1", displayName = null, role = UserRole.COACH, sessionPrice = null))
        assertEquals("Coach", coach.displayName)
        assertNull(coach.sessionPrice)
    }
}
