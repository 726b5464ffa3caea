/*
 * Shows how long ago an ISO-8601 date-time was, as a localized string: one resource for under a
 * minute, or a count of minutes, hours or days. A coroutine bumps a counter each minute. Reading
 * that counter makes the text recompose, so formatRelativeTime runs again against the current
 * clock.
 */
package com.landato.shared.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import com.landato.shared.R
import java.time.DateTimeException
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

@Composable
fun RelativeTimeText(
    isoDate: String?,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodySmall,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant
) {
    // Recompute every 60 seconds
    var tick by remember { mutableLongStateOf(0L) }
    // Keyed on Unit, the loop starts once and is cancelled when the text leaves the composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            tick++
        }
    }
    // Force recomposition on tick change
    tick
    val text = formatRelativeTime(isoDate)
    Text(text = text, modifier = modifier, style = style, color = color)
}

@Composable
private fun formatRelativeTime(isoDate: String?): String {
    if (isoDate.isNullOrBlank()) return stringResource(R.string.just_now)

    val instant = try {
        Instant.from(DateTimeFormatter.ISO_DATE_TIME.parse(isoDate))
    } catch (_: DateTimeException) {
        // Covers a failed parse and a date-time with no zone, which gives no instant.
        return stringResource(R.string.just_now)
    }

    val now = Instant.now()
    // This is a whole-second difference; a future date gives a negative value and so falls under
    // the first case.
    val seconds = now.epochSecond - instant.epochSecond

    return when {
        seconds < 60 -> stringResource(R.string.just_now)
        seconds < 3600 -> {
            // Integer division truncates: 150 seconds gives 2 minutes, and 3599 gives 59.
            val minutes = (seconds / 60).toInt()
            stringResource(R.string.minutes_ago, minutes)
        }
        seconds < 86400 -> {
            val hours = (seconds / 3600).toInt()
            stringResource(R.string.hours_ago, hours)
        }
        else -> {
            // Days keep counting with no switch to larger units; 200000 seconds gives 2.
            val days = (seconds / 86400).toInt()
            stringResource(R.string.days_ago, days)
        }
    }
}
