/*
 * Builds a Compose screen that creates a coach's payment method, or edits one when given an id. In
 * edit mode it loads the coach's methods once, copies the matching one into remembered state, and
 * fetches a signed URL to preview any stored QR image. The user picks a type and a label, then
 * either a QR image, which is re-encoded to JPEG bytes in memory, or an account handle. Save
 * checks the form, uploads a newly picked image, then updates or inserts through the credit
 * service and calls onBack only on success.
 */
package com.landato.coach.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.landato.coach.R
import com.landato.shared.model.PaymentMethod
import com.landato.shared.model.PaymentMethodInsert
import com.landato.shared.model.PaymentMethodType
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import com.landato.shared.supabase.StorageService
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * A null methodId means add mode. The three services default to instances resolved with
 * koinInject, so callers usually pass only methodId and onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentMethodEditScreen(
    methodId: String?,
    onBack: () -> Unit,
    authService: AuthService = koinInject(),
    creditService: CreditService = koinInject(),
    storageService: StorageService = koinInject(),
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val isEditing = methodId != null

    // Holds the loaded record. The edit path copies it, so fields the form does not show keep
    // their stored values.
    var existingMethod by remember { mutableStateOf<PaymentMethod?>(null) }
    // New methods start as WECHAT. In edit mode the loaded type replaces this.
    var selectedType by remember { mutableStateOf(PaymentMethodType.WECHAT) }
    var displayLabel by remember { mutableStateOf("") }
    var accountHandle by remember { mutableStateOf("") }
    // JPEG bytes of a newly picked image. Non-null means save uploads them and uses the returned
    // path.
    var qrImageData by remember { mutableStateOf<ByteArray?>(null) }
    // Storage path of the already saved image. Save uses it when no new image was picked, and it
    // alone satisfies the QR check in validate.
    var existingQrPath by remember { mutableStateOf<String?>(null) }
    // Signed preview URL. It is cleared when a new image is picked, so the preview gives way to
    // the "New QR image selected" notice.
    var existingQrUrl by remember { mutableStateOf<String?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var typeExpanded by remember { mutableStateOf(false) }

    // Keyed on methodId, so it runs again only if the id changes. If there is no signed-in user or
    // the id is not in the list, it returns silently. The fields then stay at their defaults,
    // existingMethod stays null, and save fails later with an error.
    LaunchedEffect(methodId) {
        if (methodId != null) {
            try {
                val coachId = authService.currentUser.value?.id ?: return@LaunchedEffect
                val methods = creditService.fetchPaymentMethods(coachId)
                val existing = methods.firstOrNull { it.id == methodId } ?: return@LaunchedEffect

                existingMethod = existing
                selectedType = existing.methodType
                displayLabel = existing.displayLabel ?: ""
                accountHandle = existing.accountHandle ?: ""
                existingQrPath = existing.qrCodeStoragePath

                // This runs after the fields are filled. If getting the URL throws, the catch
                // still shows the load error while the form already holds the loaded values.
                existing.qrCodeStoragePath?.let { path ->
                    existingQrUrl = storageService.getSignedUrl("payment_qr", path)
                }
            } catch (e: Exception) {
                errorMessage = "Failed to load payment method"
            }
        }
    }

    // The callback gets a null uri when the user closes the picker, and then nothing changes.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // If the stream cannot be opened, the previous selection is kept.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@rememberLauncherForActivityResult
            val bitmap = android.graphics.BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            // Skip files that cannot be decoded as an image
            if (bitmap == null) return@rememberLauncherForActivityResult
            val outputStream = java.io.ByteArrayOutputStream()
            // Every picked image is re-encoded as JPEG at quality 80, whatever its source format,
            // so only these bytes are uploaded.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, outputStream)
            qrImageData = outputStream.toByteArray()
            existingQrUrl = null
        }
    }

    // The rules depend on the type, and the label is never required. For example, a QR type with
    // no new image but a stored path passes. A handle type with a handle of only spaces fails
    // because isBlank is true.
    fun validate(): Boolean {
        if (selectedType.usesQRCode && qrImageData == null && existingQrPath == null) {
            errorMessage = "QR code image is required"
            return false
        }
        if (!selectedType.usesQRCode && accountHandle.isBlank()) {
            errorMessage = "Account handle is required"
            return false
        }
        // Clears any earlier message once the form is valid.
        errorMessage = null
        return true
    }

    // validate runs synchronously before the coroutine starts, so an invalid form never disables
    // the button.
    fun save() {
        if (!validate()) return
        coroutineScope.launch {
            // While this is true the button is disabled and shows "Saving...", which blocks a
            // second submit.
            isSaving = true
            try {
                // With no signed-in user it returns without saving and without a message. The
                // finally block still resets isSaving.
                val coach = authService.currentUser.value ?: return@launch
                val coachId = coach.id

                // A newly picked image wins over the stored path. If neither exists the path is
                // null, which validate allows only for types that don't use a QR code.
                val qrCodePath = if (qrImageData != null) {
                    storageService.uploadPaymentQR(qrImageData!!, coachId)
                } else {
                    existingQrPath
                }

                if (isEditing) {
                    // If the method never loaded, editing stops here with an error and without
                    // calling onBack. The finally block still re-enables the button.
                    val method = existingMethod ?: error("Failed to load payment method")
                    // Empty labels are stored as null, and QR types drop the handle. The QR path
                    // is not cleared for handle types: switching a QR method to a handle type with
                    // no new image keeps existingQrPath.
                    val update = method.copy(
                        methodType = selectedType,
                        displayLabel = displayLabel.ifEmpty { null },
                        accountHandle = if (selectedType.usesQRCode) null else accountHandle.ifEmpty { null },
                        qrCodeStoragePath = qrCodePath,
                    )
                    creditService.updatePaymentMethod(update)
                } else {
                    // Built with the same label, handle and path rules as the update branch.
                    val request = PaymentMethodInsert(
                        coachId = coachId,
                        methodType = selectedType,
                        displayLabel = displayLabel.ifEmpty { null },
                        accountHandle = if (selectedType.usesQRCode) null else accountHandle.ifEmpty { null },
                        qrCodeStoragePath = qrCodePath,
                    )
                    creditService.createPaymentMethod(request)
                }

                // Reached only when the create or update call returned without throwing.
                onBack()
            } catch (e: Exception) {
                // Shows the exception's own message when it has one, such as the one from error()
                // in the edit branch.
                errorMessage = e.message ?: "Failed to save"
            } finally {
                // Runs on success, on failure and on the early return, so the button is always
                // enabled again.
                isSaving = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isEditing) "Edit Payment Method" else "Add Payment Method") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Payment type dropdown
            ExposedDropdownMenuBox(
                expanded = typeExpanded,
                onExpandedChange = { typeExpanded = !typeExpanded },
            ) {
                // The read-only field shows the selected type's displayName. Tapping it through
                // menuAnchor toggles the menu.
                OutlinedTextField(
                    value = selectedType.displayName,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text(stringResource(R.string.payment)) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = typeExpanded) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
                )
                ExposedDropdownMenu(
                    expanded = typeExpanded,
                    onDismissRequest = { typeExpanded = false },
                ) {
                    // Changing the type leaves the label, handle and picked image as they are.
                    // Only the fields for the chosen type are shown and saved.
                    PaymentMethodType.allPlatforms.forEach { type ->
                        DropdownMenuItem(
                            text = { Text(type.displayName) },
                            onClick = {
                                selectedType = type
                                typeExpanded = false
                            },
                        )
                    }
                }
            }

            // Display label
            OutlinedTextField(
                value = displayLabel,
                onValueChange = { displayLabel = it },
                label = { Text("Display Label") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            // QR code or account handle
            if (selectedType.usesQRCode) {
                Text(stringResource(R.string.qr_code), style = MaterialTheme.typography.titleSmall)
                // The signed URL preview comes first. Without it, bytes of a new pick show only a
                // text notice. With neither, nothing is shown above the button.
                if (existingQrUrl != null) {
                    AsyncImage(
                        model = existingQrUrl,
                        contentDescription = "QR Code",
                        modifier = Modifier
                            .size(200.dp)
                            .clip(RoundedCornerShape(8.dp)),
                    )
                } else if (qrImageData != null) {
                    Text("New QR image selected", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                // Limits the system picker to images through the ImageOnly filter.
                OutlinedButton(onClick = {
                    pickMedia.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }) {
                    Text("Choose QR Image")
                }
            } else {
                // The handle field is shown only for types that don't use a QR code, matching the
                // handle rule in validate.
                OutlinedTextField(
                    value = accountHandle,
                    onValueChange = { accountHandle = it },
                    label = { Text("Account Handle") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            }

            // Shows the latest load, validation or save message until validate clears it.
            errorMessage?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Clicks go through save, which validates first and then launches the coroutine.
            Button(
                onClick = { save() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
            ) {
                Text(if (isSaving) "Saving..." else "Save Payment Method")
            }
        }
    }
}
