/*
 * Exercises CreditService, taken from Koin, against the StandIn server: credit balances, payments
 * and their statuses, and a coach's payment methods. Each test signs up through AuthService first.
 * It then mixes service calls with rows inserted straight into the server, which sets up cases the
 * service can't make itself, such as a payment dated far in the future.
 */
package com.landato.shared

import com.landato.coach.StandIn
import com.landato.coach.StandInTest
import com.landato.shared.model.PaymentMethodInsert
import com.landato.shared.model.PaymentMethodType
import com.landato.shared.model.PaymentStatus
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreditServiceTest : StandInTest() {
    /**
     * Resolved from Koin once per test instance.
     */
    private val credits = get<CreditService>(CreditService::class.java)

    @Test
    fun balancesAndPayments() = runBlocking {
        get<AuthService>(AuthService::class.java).signUp("credits@example.com", "secret123")
        // With no balance row yet, fetchBalance gives null rather than zero.
        assertNull(credits.fetchBalance("pl", "co"))
        StandIn.server.insert("credit_balances", StandIn.row("player_id" to "pl", "coach_id" to "co", "credits_remaining" to 4))
        assertEquals(4, credits.fetchBalance("pl", "co")!!.creditsRemaining)

        // A newly created payment starts as pending.
        val first = credits.createPayment("pl", "co", 5, 50.0, "CNY", "wechat")
        assertEquals(PaymentStatus.PENDING, first.status)
        assertEquals(5, first.creditsPurchased)
        // This pending payment is dated far in the future, so it is the newest, and
        // fetchActionablePayment returns it over the first.
        StandIn.server.insert("payments", StandIn.row("id" to "later", "player_id" to "pl", "coach_id" to "co",
            "credits_purchased" to 1, "amount" to 10.0, "status" to "pending", "created_at" to "2999-01-01T00:00:00Z"))
        assertEquals("later", credits.fetchActionablePayment("pl", "co")!!.id)

        // Once rejected, the later payment is no longer actionable for the player, who gets the
        // first one again; fetchOutstandingPayment still returns it, and the coach's list keeps
        // it, newest first.
        credits.updatePaymentStatus("later", PaymentStatus.REJECTED)
        assertEquals(first.id, credits.fetchActionablePayment("pl", "co")!!.id)
        assertEquals("later", credits.fetchOutstandingPayment("pl", "co")!!.id)
        assertEquals(listOf("later", first.id), credits.fetchActionablePaymentsForCoach("co").map { it.id })
        // Confirming the first payment leaves the player nothing actionable, while the coach's
        // list still holds the rejected one.
        credits.updatePaymentStatus(first.id, PaymentStatus.CONFIRMED)
        assertNull(credits.fetchActionablePayment("pl", "co"))
        assertEquals(listOf("later"), credits.fetchActionablePaymentsForCoach("co").map { it.id })
    }

    @Test
    fun paymentMethodsCrud() = runBlocking {
        get<AuthService>(AuthService::class.java).signUp("methods@example.com", "secret123")
        // The methods are created with sort order 2 and then 1, and the fetch returns them by sort
        // order, not by creation order.
        val made = credits.createPaymentMethod(PaymentMethodInsert("coach-m", PaymentMethodType.VENMO, accountHandle = "@a", sortOrder = 2))
        credits.createPaymentMethod(PaymentMethodInsert("coach-m", PaymentMethodType.ALIPAY, qrCodeStoragePath = "coach-m/q.jpg", sortOrder = 1))
        assertEquals(listOf(PaymentMethodType.ALIPAY, PaymentMethodType.VENMO), credits.fetchPaymentMethods("coach-m").map { it.methodType })

        // copy keeps the id, so the update targets the same row; a null accountHandle must clear
        // the stored handle.
        credits.updatePaymentMethod(made.copy(methodType = PaymentMethodType.ZELLE, displayLabel = "Main", accountHandle = null))
        val updated = credits.fetchPaymentMethods("coach-m").single { it.id == made.id }
        assertEquals(PaymentMethodType.ZELLE, updated.methodType)
        assertEquals("Main", updated.displayLabel)
        assertNull(updated.accountHandle)

        // Only the deleted method goes, and the other coach-m method stays.
        credits.deletePaymentMethod(made.id)
        assertEquals(listOf(PaymentMethodType.ALIPAY), credits.fetchPaymentMethods("coach-m").map { it.methodType })
    }
}
