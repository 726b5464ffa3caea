/*
 * Runs the coach app from launch under Robolectric against the StandIn server and checks what a
 * coach meets before and just after signing in. Tests seed profiles and conversations straight
 * into the server, go through the sign-in form with submitCredentials, and then wait for screen
 * texts or read the server's tables to confirm the result.
 */
package com.landato.coach

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndNavigationTest : StandInTest() {

    @get:Rule
    val app = appRule()

    @Test
    fun startShowsSignIn() {
        app.waitForText("Sign In")
        app.onNodeWithText("Luma Coach").assertExists()
        app.onNodeWithText("Sign Up").assertExists()
    }

    @Test
    fun signUpOnboardsNewCoachThenShowsTabs() {
        app.submitCredentials("new.coach@example.com", "secret123", "Sign Up")
        app.waitForText("Welcome")
        // The onboarding name field is matched by its label among the editable nodes.
        app.onNode(hasSetTextAction() and hasText("Display Name")).performTextInput("Ana")
        app.onNodeWithText("Continue").performClick()
        app.waitForText("Pricing")
        // toString of a JSON string primitive keeps its quotes, hence the quoted expected values.
        val profile = StandIn.server.rows("profiles").single { it["display_name"].toString() == "\"Ana\"" }
        // A profile created through onboarding in the coach app must carry the coach role.
        assertEquals("\"coach\"", profile["role"].toString())
        app.onNodeWithText("Save").performScrollTo().performClick()
        app.waitForText("Inbox")
        app.onNodeWithText("Profile").assertExists()
    }

    @Test
    fun existingCoachSignsInAndOpensConversationFromInbox() {
        val coachId = seedCoach("inbox.coach@example.com", "Coach Kim")
        // A player profile plus a conversation with the seeded coach give the inbox one entry,
        // shown under the player's name.
        StandIn.server.insert("profiles", StandIn.row("id" to "player-1", "display_name" to "Player Lee", "role" to "player"))
        StandIn.server.insert("conversations", StandIn.row("id" to "conv-1", "player_id" to "player-1", "coach_id" to coachId))
        app.submitCredentials("inbox.coach@example.com", "secret123", "Sign In")
        app.waitForText("Player Lee")
        app.onNodeWithText("Player Lee").performClick()
        // The conversation screen counts as open once a node described as Back exists.
        app.waitUntil(15_000) { app.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Player Lee").assertExists()
    }

    @Test
    fun wrongPasswordShowsMappedMessage() {
        seedCoach("wrong.pw@example.com", "Coach Wu")
        app.submitCredentials("wrong.pw@example.com", "not-the-password", "Sign In")
        // The screen must show the mapped message, not the service's raw error text.
        app.waitForText("Incorrect email or password.")
    }
}
