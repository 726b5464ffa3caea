/*
 * Renders a scrolling form where a coach edits their photo, name, bio, specialties, price and
 * currency, manages payment methods, sees their rating and can start signing out. The caller owns
 * every piece of state and passes it in; the form reads those holders and writes user edits back
 * into the mutable ones, and nothing reaches the view model until Save, a payment-method Delete or
 * the photo picker result. Save sends the profile first, then the pricing, then calls onBack in
 * the same click.
 */
package com.landato.coach.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.landato.coach.R
import com.landato.shared.model.PaymentMethod
import com.landato.shared.model.Profile
import com.landato.shared.ui.AvatarView

/**
 * Holds no state of its own: each MutableState is written by the form, and each plain State (user,
 * payment methods, saving flag, save error) is only read. Values survive recomposition only as
 * long as the caller keeps these holders.
 */
internal class CoachProfileEditScreenContent(
    val displayName: MutableState<String>,
    val bio: MutableState<String>,
    val price: MutableState<String>,
    val onNavigateToPaymentMethodAdd: () -> Unit,
    val onNavigateToReviews: () -> Unit,
    val viewModel: ProfileViewModel,
    val selectedSpecialties: MutableState<Set<String>>,
    val selectedCurrencyIndex: MutableState<Int>,
    val onBack: () -> Unit,
    val photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    val user: State<Profile?>,
    val currencyExpanded: MutableState<Boolean>,
    val paymentMethods: State<List<PaymentMethod>>,
    val onNavigateToPaymentMethodEdit: (String) -> Unit,
    val isSaving: State<Boolean>,
    val showSignOutDialog: MutableState<Boolean>,
    val saveError: State<String?>,
) {
    @OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Both paddings are applied before verticalScroll, so the content scrolls inside the
        // padded area instead of the padding scrolling away.
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp).verticalScroll(rememberScrollState())) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // When user is still null, both avatar arguments are null.
                AvatarView(user.value?.avatarUrl, user.value?.displayName, size = 80.dp)
                // The chosen Uri goes to the launcher's own result callback, not to this class.
                // ImageOnly keeps videos out of the picker.
                TextButton(onClick = {
                    photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) {
                    Text("Change Photo")
                }
                // A failed profile, pricing or photo save is shown until the next save starts.
                saveError.value?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(16.dp))
            // Each keystroke only updates displayName, and nothing is sent until Save.
            OutlinedTextField(
                value = displayName.value,
                onValueChange = { displayName.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Display Name") },
            )
            Spacer(Modifier.height(16.dp))
            // minLines and maxLines control only the visible height, between 3 and 6 lines. They
            // do not limit how much text can be entered.
            OutlinedTextField(
                value = bio.value,
                onValueChange = { bio.value = it },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 6,
                minLines = 3,
                label = { Text("Bio") },
            )
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.specialties_label), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Chips follow the order of SPECIALTY_OPTIONS. A selected entry that is not in
                // that list gets no chip, but it stays in the set and is saved.
                SPECIALTY_OPTIONS.forEach { specialty ->
                    FilterChip(
                        selected = selectedSpecialties.value.contains(specialty),
                        onClick = {
                            selectedSpecialties.value = if (selectedSpecialties.value.contains(specialty)) {
                                // A new Set is assigned instead of mutating the old one, so the
                                // MutableState sees a change and the chips recompose. Because it
                                // is a Set, adding a specialty twice keeps one copy.
                                selectedSpecialties.value - specialty
                            } else selectedSpecialties.value + specialty
                        },
                        label = { Text(text = specialty, style = MaterialTheme.typography.bodySmall) },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.pricing_section_title), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // The Decimal keyboard is only a hint. Any text can still land in price, which is why
            // Save parses it defensively.
            OutlinedTextField(
                value = price.value,
                onValueChange = { price.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Price") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            Spacer(Modifier.height(8.dp))
            // The callback's requested value is ignored and the flag is flipped instead. Taps on
            // the anchor therefore open and close the menu alternately.
            ExposedDropdownMenuBox(
                expanded = currencyExpanded.value,
                onExpandedChange = { currencyExpanded.value = !currencyExpanded.value },
            ) {
                // selectedCurrencyIndex must be a valid index into CURRENCY_CODES, or this lookup
                // throws while composing. The field is read-only with a no-op change handler, so
                // only a menu item can change the currency.
                OutlinedTextField(
                    value = CURRENCY_CODES[selectedCurrencyIndex.value],
                    onValueChange = { },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    readOnly = true,
                    label = { Text("Currency") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = currencyExpanded.value) },
                    singleLine = true,
                )
                ExposedDropdownMenu(
                    expanded = currencyExpanded.value,
                    onDismissRequest = { currencyExpanded.value = false },
                ) {
                    // Each item stores its position rather than the code, so the index is what
                    // Save later maps back to a currency code.
                    CURRENCY_CODES.forEachIndexed { index, code ->
                        DropdownMenuItem(
                            text = { Text(text = code) },
                            onClick = {
                                selectedCurrencyIndex.value = index
                                currencyExpanded.value = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.edit_payment_methods), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Rows are rebuilt from paymentMethods whenever that state changes. An empty list
            // shows only the Add button below.
            paymentMethods.value.forEach { method ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = method.methodType.displayName, style = MaterialTheme.typography.bodyMedium)
                        // The secondary line is drawn only when displayLabel is non-null.
                        method.displayLabel?.let { label ->
                            Text(
                                label,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Row {
                        TextButton(onClick = { onNavigateToPaymentMethodEdit(method.id) }) {
                            Text("Edit")
                        }
                        // Delete calls the view model immediately, with no confirmation step in
                        // this screen. The row disappears only once paymentMethods changes.
                        TextButton(onClick = { viewModel.deletePaymentMethod(method.id) }) {
                            Text("Delete")
                        }
                    }
                }
                HorizontalDivider()
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onNavigateToPaymentMethodAdd, modifier = Modifier.fillMaxWidth()) {
                Text("Add Payment Method")
            }
            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(16.dp))
            // toInt truncates, so a rating of 3.8 fills 3 stars. A rating of 5 or more fills all
            // five, and a null user or null rating fills none.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Stars up to the rating (rounded down) are filled
                (0 until 5).forEach { idx ->
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color(if (idx < (user.value?.rating?.toInt() ?: 0)) 0xFFFFC107 else 0xFFE0E0E0),
                    )
                }
                Spacer(Modifier.width(8.dp))
                // A missing user or review count shows "0 reviews".
                Text(
                    "${user.value?.reviewCount ?: 0} reviews",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            TextButton(onClick = onNavigateToReviews) {
                Text("See All Reviews")
            }
            Spacer(Modifier.height(24.dp))
            // The two updates are issued in order, profile then pricing. onBack runs right after
            // both calls return in the same click, without reading isSaving or saveError.
            Button(
                onClick = {
                    viewModel.updateProfile(displayName.value, bio.value, selectedSpecialties.value.toList())
                    // A comma decimal such as "30,5" reads as 30.5. An empty field saves 0, and
                    // text that gives no number keeps the stored price instead of zeroing it.
                    val text = price.value.trim().replace(',', '.')
                    val p = if (text.isEmpty()) 0.0 else text.toDoubleOrNull() ?: user.value?.sessionPrice ?: 0.0
                    viewModel.updatePricing(p, CURRENCY_CODES[selectedCurrencyIndex.value])
                    onBack()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving.value,
            ) {
                Text(if (isSaving.value) "Saving..." else "Save")
            }
            Spacer(Modifier.height(16.dp))
            OutlinedButton(
                onClick = { showSignOutDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Sign Out")
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}
