/*
 * Draws the pending-payment card that CoachConversationScreenContent places above the
 * consultations. It keeps no state: it formats the payment's fields and forwards the two taps to
 * the callbacks it is given, which in that caller carry the payment's id.
 */
package com.landato.coach.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landato.shared.model.Payment

/**
 * A payment waiting for the coach: who paid, the amount with its currency and the credits bought,
 * with Confirm and Reject.
 */
@Composable
internal fun PaymentBanner(payment: Payment, playerName: String, onConfirm: () -> Unit, onReject: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("$playerName sent a payment", style = MaterialTheme.typography.titleSmall)
            // For amount 25.0, currency EUR and 10 credits this reads "25.00 EUR for 10 credits";
            // format uses the default locale, so the decimal separator can be a comma.
            Text(
                "%.2f %s for %d credits".format(payment.amount, payment.currency, payment.creditsPurchased),
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onConfirm) { Text("Confirm") }
                OutlinedButton(onClick = onReject) { Text("Reject") }
            }
        }
    }
}
