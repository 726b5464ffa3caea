/*
 * Shows a coach's reviews as a scrollable list of cards and lets the coach answer any review that
 * has no reply yet. The screen collects the view model's reviews state, asks the model to load
 * reviews when it first enters composition, and keeps in local state the review being answered and
 * the draft text. While that review is non-null a dialog is shown, and its save button passes the
 * review id and text to replyToReview. Each card draws the rating as stars, the relative creation
 * time, the optional comment and reply, and a reply button only when no reply exists.
 */
package com.landato.coach.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.coach.R
import com.landato.shared.model.Review
import com.landato.shared.ui.RelativeTimeText
import org.koin.compose.viewmodel.koinViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoachReviewsScreen(onBack: () -> Unit, model: ProfileViewModel = koinViewModel()) {
    // Recomposes whenever the model's reviews state changes, so a saved reply appears in its card
    // only once the model updates this list.
    val reviews by model.reviews.collectAsState()
    // Null means no dialog is shown. The whole Review is kept so the dialog can read its id when
    // save is clicked.
    var replyingToReview by remember { mutableStateOf<Review?>(null) }
    var replyText by remember { mutableStateOf("") }

    // Keyed on Unit, this runs once each time the screen enters composition, not on recomposition;
    // leaving and coming back loads again.
    LaunchedEffect(Unit) { model.loadReviews() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.tab_reviews)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = null) }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by id ties each item to its review if the list reorders; LazyColumn throws if
            // two reviews share an id.
            items(reviews, key = { it.id }) { review ->
                ReviewCard(
                    review = review,
                    onReply = { replyingToReview = review; replyText = "" },
                )
            }
        }
    }

    // Copied to a local val so the null check smart-casts the delegated var, and the save lambda
    // acts on this review even if the state changes.
    val review = replyingToReview
    if (review != null) {
        AlertDialog(
            onDismissRequest = { replyingToReview = null },
            confirmButton = {
                TextButton(onClick = {
                    if (replyText.isNotBlank()) {
                        // Blank or whitespace-only text does nothing and leaves the dialog open.
                        // Otherwise the dialog closes right after the call, without waiting for
                        // any result.
                        model.replyToReview(review.id, replyText)
                        replyingToReview = null
                    }
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { replyingToReview = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.review_reply_title)) },
            text = {
                OutlinedTextField(
                    value = replyText,
                    onValueChange = { replyText = it },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 5,
                    minLines = 2,
                )
            },
        )
    }
}

@Composable
private fun ReviewCard(review: Review, onReply: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row {
                // Star i is filled when i < rating, so a rating of 3 fills indices 0, 1 and 2. Any
                // rating of 5 or more fills all five, and 0 or less fills none.
                repeat(5) { i ->
                    Icon(
                        Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (i < review.rating) Color(0xFFFFC107) else Color(0xFFE0E0E0),
                    )
                }
            }
            RelativeTimeText(
                isoDate = review.createdAt,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            // A null comment drops both the text and its spacer. An empty string still draws an
            // empty line plus the spacer.
            review.comment?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
            }
            review.coachReply?.let { reply ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.05f), RoundedCornerShape(8.dp))
                        .padding(start = 12.dp),
                ) {
                    Row {
                        // The accent bar has a fixed 48dp height and does not grow with longer
                        // reply text.
                        Box(Modifier.width(3.dp).height(48.dp).background(MaterialTheme.colorScheme.primary))
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.padding(vertical = 8.dp)) {
                            Text(stringResource(R.string.coach_reply_label), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                            Text(reply, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }

            // Only a null reply shows the button. Any non-null reply, even an empty string, counts
            // as answered and hides it.
            if (review.coachReply == null) {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onReply) { Text(stringResource(R.string.review_reply_action)) }
            }
        }
    }
}
