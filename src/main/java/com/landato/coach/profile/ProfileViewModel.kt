/*
 * Backs a coach's profile screen: it exposes the signed-in profile, on-demand lists of payment
 * methods and reviews, and saving and error state. Each action reads the user id from
 * authService.currentUser when it is called and does nothing if no one is signed in, then does its
 * work in viewModelScope. Profile, pricing and avatar saves update the caller's row in "profiles",
 * then call restoreSession so currentUser can pick up the new values; their failures set
 * saveError. Loading, deleting, replying and sign-out ignore exceptions and leave the current
 * state as it was. A deleted payment method or a posted reply triggers a reload of the matching
 * list.
 */
package com.landato.coach.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.landato.shared.model.PaymentMethod
import com.landato.shared.model.Profile
import com.landato.shared.model.Review
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ProfileViewModel(
    private val authService: AuthService,
    private val supabase: SupabaseManager,
    private val storageService: StorageService,
    private val creditService: CreditService,
) : ViewModel() {

    /**
     * This is authService's own flow, not a snapshot, so a refresh from restoreSession shows up
     * here without extra work.
     */
    val currentUser: StateFlow<Profile?> = authService.currentUser

    private val _paymentMethods = MutableStateFlow<List<PaymentMethod>>(emptyList())
    val paymentMethods: StateFlow<List<PaymentMethod>> = _paymentMethods.asStateFlow()

    private val _reviews = MutableStateFlow<List<Review>>(emptyList())
    val reviews: StateFlow<List<Review>> = _reviews.asStateFlow()

    /**
     * Set to true after the first fetch attempt ends, whether it succeeded or not, and never set
     * back to false, so the UI can tell an empty list from one not yet loaded.
     */
    private val _paymentMethodsLoaded = MutableStateFlow(false)
    val paymentMethodsLoaded: StateFlow<Boolean> = _paymentMethodsLoaded.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    // Set when a profile, pricing or avatar save fails; cleared when the next one starts.
    private val _saveError = MutableStateFlow<String?>(null)
    val saveError: StateFlow<String?> = _saveError.asStateFlow()

    fun loadPaymentMethods() {
        // With no signed-in user the method returns before launching, so the loaded flag also
        // stays unchanged.
        val userId = authService.currentUser.value?.id ?: return
        viewModelScope.launch {
            try {
                // If the fetch throws, the previous list is kept.
                _paymentMethods.value = creditService.fetchPaymentMethods(userId)
            } catch (_: Exception) {
            }
            _paymentMethodsLoaded.value = true
        }
    }

    fun loadReviews() {
        val userId = authService.currentUser.value?.id ?: return
        viewModelScope.launch {
            try {
                _reviews.value = supabase.client.postgrest
                    .from("reviews")
                    .select {
                        // Only this coach's reviews, ordered newest first by created_at.
                        filter { eq("coach_id", userId) }
                        order("created_at", order = Order.DESCENDING)
                    }
                    .decodeList<Review>()
            } catch (_: Exception) {
            }
        }
    }

    fun updateProfile(displayName: String, bio: String, specialties: List<String>) {
        val userId = authService.currentUser.value?.id ?: return
        viewModelScope.launch {
            // Reset in finally, so the flag returns to false after both success and failure.
            _isSaving.value = true
            _saveError.value = null
            try {
                supabase.client.postgrest
                    .from("profiles")
                    .update(buildJsonObject {
                        put("display_name", displayName)
                        put("bio", bio)
                        // Written as a JSON array of strings; an empty list is stored as an empty
                        // array.
                        putJsonArray("specialties") {
                            specialties.forEach { add(JsonPrimitive(it)) }
                        }
                    }) {
                        filter { eq("id", userId) }
                    }
                // Runs only after the update succeeds; if it throws, the row is already saved but
                // the user still sees "Failed to save".
                authService.restoreSession()
            } catch (_: Exception) {
                _saveError.value = "Failed to save"
            } finally {
                _isSaving.value = false
            }
        }
    }

    fun updatePricing(price: Double, currency: String) {
        val userId = authService.currentUser.value?.id ?: return
        viewModelScope.launch {
            _isSaving.value = true
            _saveError.value = null
            try {
                supabase.client.postgrest
                    .from("profiles")
                    .update(buildJsonObject {
                        // Price and currency are stored as given, with no range or format check
                        // here.
                        put("session_price", price)
                        put("session_currency", currency)
                    }) {
                        filter { eq("id", userId) }
                    }
                authService.restoreSession()
            } catch (_: Exception) {
                _saveError.value = "Failed to save"
            } finally {
                _isSaving.value = false
            }
        }
    }

    fun updateAvatar(imageData: ByteArray) {
        val userId = authService.currentUser.value?.id ?: return
        viewModelScope.launch {
            // The avatar save does not touch isSaving.
            _saveError.value = null
            try {
                // The upload runs first and its URL is written to the profile; if the upload
                // throws, the profile row is left unchanged.
                val url = storageService.uploadAvatar(imageData, userId)
                supabase.client.postgrest
                    .from("profiles")
                    .update(buildJsonObject { put("avatar_url", url) }) {
                        filter { eq("id", userId) }
                    }
                authService.restoreSession()
            } catch (_: Exception) {
                _saveError.value = "Failed to save photo"
            }
        }
    }

    fun deletePaymentMethod(id: String) {
        viewModelScope.launch {
            try {
                creditService.deletePaymentMethod(id)
                // Runs only if the delete succeeded; it starts its own coroutine and needs a
                // signed-in user to do anything.
                loadPaymentMethods()
            } catch (_: Exception) {
            }
        }
    }

    fun replyToReview(reviewId: String, reply: String) {
        viewModelScope.launch {
            try {
                supabase.client.postgrest
                    .from("reviews")
                    .update(buildJsonObject {
                        put("coach_reply", reply)
                        // The reply time comes from the device clock, stored as an ISO-8601
                        // instant string.
                        put("coach_reply_at", Clock.System.now().toString())
                    }) {
                        filter { eq("id", reviewId) }
                    }
                // Reloads the list so the new reply appears; this needs a signed-in user.
                loadReviews()
            } catch (_: Exception) {
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            try {
                authService.signOut()
            } catch (_: Exception) {
            }
        }
    }
}
