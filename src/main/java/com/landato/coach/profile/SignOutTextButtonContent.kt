package com.landato.coach.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Confirm button of the sign-out dialog: closes the dialog, then signs the user out.
@Composable
internal fun SignOutTextButtonContent(

    viewModel: ProfileViewModel,

    showSignOutDialog: MutableState<Boolean>,

    ) {

    // The dialog's visibility lives in the caller's shared state, so clearing it here is what
    // dismisses it.
    TextButton(
        onClick = {
            showSignOutDialog.value = false
            viewModel.signOut()

        }, content = { Text("Sign out") }

    )

}
