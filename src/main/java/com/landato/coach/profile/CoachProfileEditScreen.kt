/*
 * Renders the coach profile editor. It collects the view model's user, payment methods, saving
 * flag and save error as Compose state, and seeds editable field state from the current profile.
 * All of that state goes to CoachProfileEditScreenContent, whose result is invoked with the
 * Scaffold's inner padding. A media picker turns the chosen photo into JPEG bytes for
 * updateAvatar. Payment methods are requested once on first composition, and a sign-out
 * confirmation dialog overlays the screen while its flag is true.
 */
package com.landato.coach.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.landato.coach.R
import java.io.ByteArrayOutputStream
import org.koin.compose.viewmodel.koinViewModel

internal val SPECIALTY_OPTIONS = listOf(
    "forehand", "backhand", "serve", "volley", "footwork", "strategy"
)

private val CURRENCIES = listOf("CNY (¥)", "USD ($)", "EUR (€)", "JPY (¥)")
/**
 * The currency dropdown's state stores an index into this list, and the code at that index is the
 * currency used for the profile.
 */
internal val CURRENCY_CODES = listOf("CNY", "USD", "EUR", "JPY")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoachProfileEditScreen(
    onBack: () -> Unit,
    onNavigateToPaymentMethodAdd: () -> Unit,
    onNavigateToPaymentMethodEdit: (String) -> Unit,
    onNavigateToReviews: () -> Unit,
    viewModel: ProfileViewModel = koinViewModel()
) {
    val user = viewModel.currentUser.collectAsState()
    val paymentMethods = viewModel.paymentMethods.collectAsState()
    val isSaving = viewModel.isSaving.collectAsState()
    val saveError = viewModel.saveError.collectAsState()
    val profile = user.value

    // Each field state is keyed on profile, so a new profile value from the view model rebuilds it
    // and discards unsaved edits. A null profile yields empty fields.
    val displayName = remember(profile) { mutableStateOf(profile?.displayName ?: "") }
    val bio = remember(profile) { mutableStateOf(profile?.bio ?: "") }
    val selectedSpecialties = remember(profile) {
        mutableStateOf(profile?.specialties?.toSet() ?: emptySet())
    }
    // The price is held as text so the field can show partial input. A null price starts as an
    // empty string.
    val sessionPrice = remember(profile) {
        mutableStateOf(profile?.sessionPrice?.toString() ?: "")
    }
    // indexOf returns -1 for a code not in CURRENCY_CODES, which falls back to index 0. For
    // example, "GBP" becomes 0 (CNY), and a null currency is treated as "CNY", which is also 0.
    val currencyIndex = remember(profile) {
        mutableStateOf(
            CURRENCY_CODES.indexOf(profile?.sessionCurrency ?: "CNY")
                .takeIf { it >= 0 } ?: 0
        )
    }
    // These flags are not keyed on profile, so an open dialog or dropdown stays open when the
    // profile refreshes.
    val showSignOutDialog = remember { mutableStateOf(false) }
    val currencyExpanded = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Downscale the picked image so its longer side is at most 400 px, then upload it as JPEG.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // A provider that yields no stream ends the pick silently.
        val stream = context.contentResolver.openInputStream(uri) ?: return@rememberLauncherForActivityResult
        val originalBitmap = BitmapFactory.decodeStream(stream)
        stream.close()
        // A file that cannot be decoded as an image is ignored, like a pick with no stream.
        if (originalBitmap == null) return@rememberLauncherForActivityResult
        val maxDimension = 400
        // The scale comes from the longer side. A 1600x1200 photo gives 400/1600 = 0.25 and
        // becomes 400x300. A 300x200 photo gives a ratio above 1 and is kept at full size, so
        // images are never enlarged.
        val ratio = maxDimension.toFloat() / maxOf(originalBitmap.width, originalBitmap.height)
        val bitmap = if (ratio < 1f) {
            Bitmap.createScaledBitmap(
                originalBitmap,
                (originalBitmap.width * ratio).toInt(),
                (originalBitmap.height * ratio).toInt(),
                true
            )
        } else {
            originalBitmap
        }
        val out = ByteArrayOutputStream()
        // The image is encoded at JPEG quality 80 into memory, and the whole byte array is passed
        // to the view model.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        val bytes = out.toByteArray()
        viewModel.updateAvatar(bytes)
    }

    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadPaymentMethods()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { innerPadding ->
        CoachProfileEditScreenContent(
            displayName, bio, sessionPrice, onNavigateToPaymentMethodAdd, onNavigateToReviews, viewModel,
            selectedSpecialties, currencyIndex, onBack, launcher, user, currencyExpanded, paymentMethods,
            onNavigateToPaymentMethodEdit, isSaving, showSignOutDialog, saveError,
        )(innerPadding)
    }
    // Dismissing the dialog and pressing Cancel both clear the flag. The confirm button receives
    // the flag so it can close the dialog itself.
    if (showSignOutDialog.value) {
        AlertDialog(
            onDismissRequest = { showSignOutDialog.value = false },
            dismissButton = {
                TextButton(onClick = { showSignOutDialog.value = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            confirmButton = {
                SignOutTextButtonContent(viewModel, showSignOutDialog)
            },
            title = { Text("Sign Out") },
            text = {}
        )
    }

}
