/*
 * Wraps Supabase PostgREST queries on three tables: credit_balances, payments and payment_methods.
 * Single-row lookups filter by player and coach, sort newest first where needed, take one row and
 * return null when nothing matches. Inserts ask for the written row back with select() and decode
 * it. Updates send a JSON object of the changed columns, filtered by id, and enum values are
 * stored as their lowercase names.
 */
package com.landato.shared.supabase

import com.landato.shared.model.CreditBalance
import com.landato.shared.model.Payment
import com.landato.shared.model.PaymentInsert
import com.landato.shared.model.PaymentMethod
import com.landato.shared.model.PaymentMethodInsert
import com.landato.shared.model.PaymentStatus
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CreditService(private val supabase: SupabaseManager) {

    /**
     * Re-read on every access rather than captured at construction, so each query uses whatever
     * client the manager currently holds.
     */
    private val client get() = supabase.client

    // ── Credit balances ───────────────────────────────────────────────────────

    /** Returns null if no credit_balances row exists yet for this pair (zero-credit state). */
    suspend fun fetchBalance(playerId: String, coachId: String): CreditBalance? =
        client.postgrest.from("credit_balances")
            .select {
                // Both conditions must hold, so one balance row is looked up per player and coach
                // pair.
                filter {
                    eq("player_id", playerId)
                    eq("coach_id", coachId)
                }
                // One row at most; firstOrNull turns an empty result into null.
                limit(1)
            }
            .decodeList<CreditBalance>()
            .firstOrNull()

    // ── Payments ──────────────────────────────────────────────────────────────

    /** Latest pending or rejected payment for this player+coach. */
    suspend fun fetchOutstandingPayment(playerId: String, coachId: String): Payment? =
        client.postgrest.from("payments")
            .select {
                filter {
                    eq("player_id", playerId)
                    eq("coach_id", coachId)
                    // These literals must match the lowercase form that updatePaymentStatus
                    // writes, e.g. PENDING becomes "pending".
                    isIn("status", listOf("pending", "rejected"))
                }
                // Newest first, so the single row kept by limit(1) is the most recent outstanding
                // payment.
                order("created_at", Order.DESCENDING)
                limit(1)
            }
            .decodeList<Payment>()
            .firstOrNull()

    /** Latest *pending* payment for this player+coach. */
    suspend fun fetchActionablePayment(playerId: String, coachId: String): Payment? =
        client.postgrest.from("payments")
            .select {
                filter {
                    eq("player_id", playerId)
                    eq("coach_id", coachId)
                    // Unlike fetchOutstandingPayment, rejected payments are left out here.
                    eq("status", "pending")
                }
                order("created_at", Order.DESCENDING)
                limit(1)
            }
            .decodeList<Payment>()
            .firstOrNull()

    /**
     * select() makes the insert return the stored row, including columns the database fills in;
     * first() throws if the response holds no rows.
     */
    suspend fun createPayment(
        playerId: String,
        coachId: String,
        credits: Int,
        amount: Double,
        currency: String,
        methodType: String,
    ): Payment =
        client.postgrest.from("payments")
            .insert(
                PaymentInsert(
                    playerId = playerId,
                    coachId = coachId,
                    creditsPurchased = credits,
                    amount = amount,
                    currency = currency,
                    paymentMethodType = methodType,
                )
            ) { select() }
            .decodeList<Payment>()
            .first()

    /** Sets a payment's status and stamps updated_at. */
    suspend fun updatePaymentStatus(paymentId: String, status: PaymentStatus) {
        client.postgrest.from("payments")
            .update(buildJsonObject {
                put("status", status.name.lowercase())
                // Client-side clock, written as an ISO-8601 instant string.
                put("updated_at", Clock.System.now().toString())
            }) {
                // Nothing here checks that a row matched, so an unknown id changes nothing and
                // raises nothing in this method.
                filter { eq("id", paymentId) }
            }
    }

    /** All payments needing coach action (pending or rejected) for a coach, across all players. */
    suspend fun fetchActionablePaymentsForCoach(coachId: String): List<Payment> =
        client.postgrest.from("payments")
            .select {
                filter {
                    eq("coach_id", coachId)
                    isIn("status", listOf("pending", "rejected"))
                }
                // No limit is set, so every matching payment for the coach is returned, newest
                // first.
                order("created_at", Order.DESCENDING)
            }
            .decodeList<Payment>()

    // ── Payment methods ───────────────────────────────────────────────────────

    suspend fun fetchPaymentMethods(coachId: String): List<PaymentMethod> =
        client.postgrest.from("payment_methods")
            .select {
                filter { eq("coach_id", coachId) }
                // Rows with equal sort_order come back in no guaranteed order.
                order("sort_order", Order.ASCENDING)
            }
            .decodeList<PaymentMethod>()

    /**
     * Same insert-then-select pattern as createPayment; first() throws on an empty response.
     */
    suspend fun createPaymentMethod(method: PaymentMethodInsert): PaymentMethod =
        client.postgrest.from("payment_methods")
            .insert(method) { select() }
            .decodeList<PaymentMethod>()
            .first()

    suspend fun updatePaymentMethod(method: PaymentMethod) {
        client.postgrest.from("payment_methods")
            .update(buildJsonObject {
                // Lowercased enum name, the same convention used for payment status.
                put("method_type", method.methodType.name.lowercase())
                put("display_label", method.displayLabel)
                put("account_handle", method.accountHandle)
                // put writes JSON null for a null value, so a missing path clears the column.
                put("qr_code_storage_path", method.qrCodeStoragePath)
                put("sort_order", method.sortOrder)
            }) {
                // Every listed column is overwritten with the passed object's values, so callers
                // must send the full current state.
                filter { eq("id", method.id) }
            }
    }

    suspend fun deletePaymentMethod(id: String) {
        // Deletes by id only; no coach filter is applied here.
        client.postgrest.from("payment_methods")
            .delete { filter { eq("id", id) } }
    }
}
