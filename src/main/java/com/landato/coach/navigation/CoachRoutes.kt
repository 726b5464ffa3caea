/*
 * Holds the coach app's navigation route strings. Fixed screens use plain constants, while other
 * routes are patterns with {name} placeholders, each paired with a builder function that fills
 * those placeholders with concrete IDs.
 */
package com.landato.coach.navigation

object CoachRoutes {
    const val ONBOARDING = "onboarding"
    const val SIGN_IN = "sign_in"

    /** The bottom-nav shell hosting the coach tabs. */
    const val TABS = "tabs"

    const val PRICING_SETUP = "pricing_setup"
    const val PROFILE_EDIT = "profile_edit"
    const val REVIEWS = "reviews"

    /**
     * Placeholder order must match the builder below: conversation("c1", "u7") yields
     * conversation/c1/u7, which is read back as conversationId c1 and otherUserId u7.
     */
    const val CONVERSATION = "conversation/{conversationId}/{otherUserId}"
    const val VOICE_RECORDING = "voice_recording/{conversationId}/{replyToMessageId}"
    const val FOLLOW_UP_REPLY = "follow_up_reply/{conversationId}/{questionId}"

    /** Add or edit a payment method. */
    const val PAYMENT_METHOD_ADD = "payment_method_add"
    const val PAYMENT_METHOD_EDIT = "payment_method_edit/{methodId}"

    fun conversation(conversationId: String, otherUserId: String) =
        "conversation/$conversationId/$otherUserId"

    fun voiceRecording(conversationId: String, replyToMessageId: String) =
        "voice_recording/$conversationId/$replyToMessageId"

    fun followUpReply(conversationId: String, questionId: String) =
        "follow_up_reply/$conversationId/$questionId"

    fun paymentMethodEdit(methodId: String) = "payment_method_edit/$methodId"
}
