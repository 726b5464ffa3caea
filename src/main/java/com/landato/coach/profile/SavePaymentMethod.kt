/*
 * Saves a coach's payment method from form fields held in MutableState holders. It sets the saving
 * flag, uploads a newly picked QR image, then either updates the loaded method or inserts a new
 * one, and goes back on success. Any exception's message, or a fallback text, is put in
 * errorMessage, and the saving flag is cleared on every exit path.
 */
package com.landato.coach.profile

import androidx.compose.runtime.MutableState
import com.landato.shared.model.PaymentMethod
import com.landato.shared.model.PaymentMethodInsert
import com.landato.shared.model.PaymentMethodType
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import com.landato.shared.supabase.StorageService

private suspend fun savePaymentMethod(
    authService: AuthService,
    storageService: StorageService,
    isEditing: Boolean,
    creditService: CreditService,
    onBack: () -> Unit,
    isSaving: MutableState<Boolean>,
    existingQrPath: MutableState<String?>,
    qrImageData: MutableState<ByteArray?>,
    existingMethod: MutableState<PaymentMethod?>,
    selectedType: MutableState<PaymentMethodType>,
    displayLabel: MutableState<String>,
    accountHandle: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    isSaving.value = true
    try {
        // With no signed-in user this returns without saving or calling onBack, and finally still
        // resets isSaving.
        val coachId = authService.currentUser.value?.id ?: return

        // Upload new QR image if selected
        var qrPath = existingQrPath.value
        // A newly picked image replaces the stored path; with none picked, the existing path is
        // kept.
        qrImageData.value?.let { data ->
            qrPath = storageService.uploadPaymentQR(data, coachId)
        }

        // Editing with no loaded method falls through to an insert. In both branches, usesQRCode
        // decides whether the handle or the QR path is stored, and a blank label or handle becomes
        // null.
        if (isEditing && existingMethod.value != null) {
            // Update existing
            val updated = existingMethod.value!!.copy(
                methodType = selectedType.value,
                displayLabel = displayLabel.value.ifBlank { null },
                accountHandle = if (!selectedType.value.usesQRCode) accountHandle.value.ifBlank { null } else null,
                qrCodeStoragePath = if (selectedType.value.usesQRCode) qrPath else null,
            )
            creditService.updatePaymentMethod(updated)
        } else {
            // Create new
            creditService.createPaymentMethod(
                PaymentMethodInsert(
                    coachId = coachId,
                    methodType = selectedType.value,
                    displayLabel = displayLabel.value.ifBlank { null },
                    accountHandle = if (!selectedType.value.usesQRCode) accountHandle.value.ifBlank { null } else null,
                    qrCodeStoragePath = if (selectedType.value.usesQRCode) qrPath else null,
                )
            )
        }
        // Reached only when the upload and save calls return without throwing.
        onBack()
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "Failed to save"
    } finally {
        isSaving.value = false
    }
}
