/*
 * Draws a circular avatar of the given size. When the URL is non-blank, Coil's AsyncImage loads
 * it, cropped to a circle over a light-gray backdrop. Otherwise a tinted circle shows the display
 * name's first character in upper case.
 */
package com.landato.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

@Composable
fun AvatarView(
    avatarUrl: String?,
    displayName: String?,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp
) {
    // A blank or whitespace-only URL takes the initials branch, just as null does.
    if (!avatarUrl.isNullOrBlank()) {
        AsyncImage(
            model = avatarUrl,
            contentDescription = displayName,
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .background(Color.LightGray, CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        // A null or empty name shows "?"; a name starting "x-ray" shows "X".
        val initial = displayName?.firstOrNull()?.toString()?.uppercase() ?: "?"
        Box(
            modifier = modifier
                .size(size)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Font size scales with the avatar, so the default 48 dp gives 21.6 sp.
            Text(
                text = initial,
                color = MaterialTheme.colorScheme.primary,
                fontSize = (size.value * 0.45f).sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
