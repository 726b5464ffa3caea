/*
 * Shows a small spinner in the save button row while a save is running, and the localized save
 * label otherwise.
 */
package com.landato.coach.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.coach.R

@Composable
private fun RowScope.SaveButtonLabel(isSaving: MutableState<Boolean>) {
    // Reading isSaving.value here makes Compose redraw this label whenever the flag changes.
    if (isSaving.value) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        Text(stringResource(R.string.save_method))
    }
}
