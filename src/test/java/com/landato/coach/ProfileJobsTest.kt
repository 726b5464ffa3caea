/*
 * Drives the coach app's Profile tab from sign-in onward under Robolectric, against the StandIn
 * server, and then checks the rows that server holds. Each test first calls openProfileTab, which
 * seeds a coach, signs in, opens the tab and sets coachId, which profile() and the row filters
 * read afterwards. Screen steps go through the compose rule. Photo picks are answered by pickImage
 * through the shadow activity, and waitFor idles the main looper while polling so that the results
 * of those picks get delivered. Stretches inside StandIn.offline check that a failed call shows a
 * message instead of an empty screen.
 */
package com.landato.coach

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Pins the screen width and height in dp so that which rows need scrolling stays the same from run
 * to run.
 */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest : StandInTest() {
    @get:Rule
    val app = appRule()

    /**
     * A getter, so each access reads StandIn.server as it is at that moment rather than a value
     * captured when the test is built.
     */
    private val server get() = StandIn.server
    /**
     * Set by openProfileTab, which every test calls first; reading it before then throws, because
     * it is lateinit.
     */
    private lateinit var coachId: String

    /**
     * The prefix goes into both the seeded email and the name, so each test signs in as its own
     * coach.
     */
    private fun openProfileTab(prefix: String) {
        coachId = seedCoach("$prefix.coach@example.com", "Coach $prefix")
        app.submitCredentials("$prefix.coach@example.com", "secret123", "Sign In")
        app.waitForText("Profile")
        app.onNodeWithText("Profile").performClick()
        // Change Photo shows only once the profile screen is up, so this wait is what makes later
        // clicks safe to run.
        app.waitForText("Change Photo")
    }

    /**
     * Picks this coach's row by id; single throws on zero or several matches, so each call also
     * asserts that the row exists exactly once.
     */
    private fun profile(): JsonObject = server.rows("profiles").single { it["id"] == JsonPrimitive(coachId) }

    /**
     * Scrolls before clicking because a button below the visible area can't be clicked;
     * onNodeWithText fails if the text matches more than one node.
     */
    private fun click(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    /** Waits, running the main looper too: after a picker result the rule alone leaves it paused. */
    private fun waitFor(condition: () -> Boolean) = app.waitUntil(10_000) {
        // Idling first lets queued main-thread work, such as a delivered activity result, run
        // before the condition is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Matches an editable node whose text equals the given string, which picks a text field by its
     * label.
     */
    private fun field(label: String) = app.onNode(hasSetTextAction() and hasText(label))

    /**
     * Waits until the payment method list, which reloads on each return to the profile, has [rows]
     * rows and shows [text] outside a text field: a late row would push the buttons below it down.
     */
    private fun waitForMethodRows(rows: Int, text: String) = waitFor {
        // Rows are counted by their Edit buttons; the second check leaves out text fields, so the
        // form's own field can't satisfy it.
        app.onAllNodesWithText("Edit").fetchSemanticsNodes().size == rows &&
            app.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the system photo picker that the screen just opened with [file], by default an image. */
    private fun pickImage(file: File = File(app.activity.cacheDir, "picked.jpg").also { image ->
        image.outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }) {
        // nextStartedActivityForResult takes the picker request the screen started, and answering
        // with that same intent sends the file's Uri back to the launcher that asked; the default
        // file is a 1600x1200 JPEG at quality 90 written to the cache dir.
        val shadow = shadowOf(app.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun editedProfileAndPricingAreSavedAndShownAgain() {
        openProfileTab("edit")
        // A save that fails is shown on the profile when the coach comes back to it.
        StandIn.offline {
            // With the server unreachable, Save fails, and leaving to the Profile tab and coming
            // back must still show the error; the end of the test checks that the error is gone
            // after a good save.
            click("Save")
            app.onNodeWithText("Profile").performClick()
            app.waitForText("Failed to save")
        }
        field("Display Name").performTextReplacement("Coach Rivera")
        field("Bio").performTextInput("Clay court specialist")
        click("serve")
        // The test expects the price to be stored as 30.5, so the field must accept a comma as the
        // decimal separator.
        field("Price").performScrollTo().performTextReplacement("30,5")
        // The currency picker is found by its current value, CNY, and switched to USD.
        app.onNode(hasText("CNY")).performScrollTo().performClick()
        app.onNodeWithText("USD").performClick()
        click("Save")
        // Polls the server until both the currency and the bio are written, rather than reading
        // right after the click.
        app.waitUntil(10_000) { profile()["session_currency"] == JsonPrimitive("USD") && profile()["bio"] != null }
        val saved = profile()
        assertEquals(JsonPrimitive("Coach Rivera"), saved["display_name"])
        assertEquals(JsonPrimitive("Clay court specialist"), saved["bio"])
        assertEquals(JsonArray(listOf(JsonPrimitive("serve"))), saved["specialties"])
        // Parsed from the primitive's text, so the check holds whether the server stores the price
        // as a number or as a string.
        assertEquals(30.5, (saved["session_price"] as JsonPrimitive).content.toDouble(), 0.0)

        app.onNodeWithText("Profile").performClick()
        app.waitForText("Coach Rivera")
        app.onNode(hasText("USD")).assertExists()
        // The earlier offline failure must no longer show once a save has succeeded.
        app.onNodeWithText("Failed to save").assertDoesNotExist()
    }

    @Test
    fun changedPhotoIsUploadedAndSetAsAvatar() {
        openProfileTab("avatar")
        click("Change Photo")
        // A file that is not an image, which a device's decoder refuses, is passed over.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false)
        pickImage(File(app.activity.cacheDir, "notes.txt").apply { writeText("not an image") })
        // Change Photo is tapped again because each pickImage answers exactly one started request.
        click("Change Photo")
        pickImage()
        // avatar_url counts as set only when the key is present and is not JSON null.
        waitFor { profile()["avatar_url"].let { it != null && it !is JsonNull } }
        val url = (profile()["avatar_url"] as JsonPrimitive).content
        // Expects the public avatars path under the lowercased coach id, with a ?t= query; passing
        // url as the message prints it if the check fails.
        assertTrue(url, url.startsWith("${server.url}/storage/v1/object/public/avatars/${coachId.lowercase()}/avatar.jpg?t="))
        // Fetches the URL over real HTTP to show that the object was stored and is served.
        val response = java.net.http.HttpClient.newHttpClient().send(
            java.net.http.HttpRequest.newBuilder(java.net.URI(url)).build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray())
        assertEquals(200, response.statusCode())
        assertTrue(response.body().isNotEmpty())
        // Finally waits for the image node with that description to show on screen.
        waitFor { app.onAllNodesWithContentDescription("Coach avatar").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun paymentMethodsAreAddedEditedAndDeleted() {
        openProfileTab("methods")
        click("Add Payment Method")
        app.waitForText("Save Payment Method")
        // Saving an empty form is refused for the default type, which needs a QR image.
        app.onNodeWithText("Save Payment Method").performClick()
        app.waitForText("QR code image is required")
        app.onNodeWithText("Choose QR Image").performClick()
        pickImage()
        app.waitForText("New QR image selected")
        app.onNodeWithText("Save Payment Method").performClick()
        app.waitForText("Change Photo")
        // The list reloads on return, so the test waits for the single row before reading the
        // server.
        waitForMethodRows(1, "WeChat Pay")
        val qr = server.rows("payment_methods").single { it["coach_id"] == JsonPrimitive(coachId) }
        assertEquals(JsonPrimitive("wechat"), qr["method_type"])
        // The QR image is stored under a path that starts with the lowercased coach id.
        assertTrue((qr["qr_code_storage_path"] as JsonPrimitive).content.startsWith(coachId.lowercase() + "/"))

        click("Add Payment Method")
        app.waitForText("Save Payment Method")
        // The type picker is found by its current value, WeChat Pay, and switched to Venmo, whose
        // form asks for a handle instead of an image.
        app.onNode(hasText("WeChat Pay")).performClick()
        app.onNodeWithText("Venmo").performClick()
        app.onNodeWithText("Save Payment Method").performClick()
        app.waitForText("Account handle is required")
        field("Account Handle").performTextInput("@coach-methods")
        app.onNodeWithText("Save Payment Method").performClick()
        app.waitForText("Change Photo")
        waitForMethodRows(2, "Venmo")
        // A lambda, so each call reads the table again; singleOrNull gives null instead of
        // throwing when no Venmo row exists.
        val venmo = { server.rows("payment_methods").singleOrNull { it["method_type"] == JsonPrimitive("venmo") && it["coach_id"] == JsonPrimitive(coachId) } }
        assertEquals(JsonPrimitive("@coach-methods"), venmo()!!["account_handle"])

        // A method that cannot be loaded says so instead of showing an empty form.
        StandIn.offline {
            // Index 1 takes the second row's Edit button, which the test treats as the Venmo
            // method added after the WeChat one.
            app.onAllNodesWithText("Edit")[1].performScrollTo().performClick()
            app.waitForText("Failed to load payment method")
        }
        // Back leaves the error screen; the list then reloads, so the rows are waited for again
        // before anything is clicked.
        androidx.test.espresso.Espresso.pressBack()
        app.waitForText("Change Photo")
        waitForMethodRows(2, "Venmo")

        app.onAllNodesWithText("Edit")[1].performScrollTo().performClick()
        // Waits for the saved handle to fill the form, which shows the method loaded before it is
        // changed.
        waitFor { app.onAllNodesWithText("@coach-methods").fetchSemanticsNodes().isNotEmpty() }
        field("Display Label").performTextInput("Main")
        app.onNode(hasText("Venmo")).performClick()
        app.onNodeWithText("Zelle").performClick()
        app.onNodeWithText("Save Payment Method").performClick()
        app.waitForText("Change Photo")
        // Waits for Main to appear in the list, outside the form.
        waitForMethodRows(2, "Main")
        val edited = server.rows("payment_methods").single { it["account_handle"] == JsonPrimitive("@coach-methods") }
        assertEquals(JsonPrimitive("Main"), edited["display_label"])
        assertEquals(JsonPrimitive("zelle"), edited["method_type"])

        // Deletes the second row, the edited Zelle method, which leaves only the WeChat one.
        app.onAllNodesWithText("Delete")[1].performScrollTo().performClick()
        waitFor { server.rows("payment_methods").none { it["coach_id"] == JsonPrimitive(coachId) && it["method_type"] != JsonPrimitive("wechat") } }
        waitFor { app.onAllNodesWithText("Zelle").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun reviewsListNewestFirstAndTakeAReply() {
        openProfileTab("reviews")
        // The reviews are inserted oldest first, so a list that simply kept insertion order would
        // fail the check below.
        server.insert("reviews", StandIn.row("id" to "rev-old", "player_id" to "p1", "coach_id" to coachId, "rating" to 3,
            "comment" to "Good drills", "created_at" to "2026-01-01T00:00:00Z"))
        server.insert("reviews", StandIn.row("id" to "rev-new", "player_id" to "p2", "coach_id" to coachId, "rating" to 5,
            "comment" to "Great serve tips", "created_at" to "2026-02-01T00:00:00Z"))
        click("See All Reviews")
        app.waitForText("Good drills")
        // Compares vertical positions in the root: a smaller top is higher on screen.
        val top = { text: String -> app.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Great serve tips") < top("Good drills"))

        // Under Robolectric the reply dialog stops settling once its text field is edited, so the
        // dialog is opened and closed here and the reply goes through the call its Save makes.
        app.mainClock.autoAdvance = false
        // Twenty steps of 50 ms advance the clock by one second in all, idling the main looper
        // after each step so that posted work runs.
        fun settle() = repeat(20) {
            app.mainClock.advanceTimeBy(50)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // Index 0 is the first Reply button, which sits on the newest review given the order
        // checked above.
        app.onAllNodesWithText("Reply")[0].performClick()
        settle()
        app.onNodeWithText("Reply to review").assertExists()
        app.onNodeWithText("Cancel").performClick()
        settle()
        // Auto-advance is turned back on before the rest of the test relies on the rule's own
        // waiting.
        app.mainClock.autoAdvance = true
        // Takes the ProfileViewModel from Koin and calls replyToReview directly with the review id
        // and the reply text.
        org.koin.java.KoinJavaComponent.get<com.landato.coach.profile.ProfileViewModel>(
            com.landato.coach.profile.ProfileViewModel::class.java).replyToReview("rev-new", "Thanks!")
        waitFor { server.rows("reviews").single { it["id"] == JsonPrimitive("rev-new") }["coach_reply"] != null }
        // Going back and reopening makes the list reload and show the stored reply.
        androidx.test.espresso.Espresso.pressBack()
        click("See All Reviews")
        app.waitForText("Thanks!")
        val review = server.rows("reviews").single { it["id"] == JsonPrimitive("rev-new") }
        assertEquals(JsonPrimitive("Thanks!"), review["coach_reply"])
        assertTrue(review["coach_reply_at"] is JsonPrimitive)
    }

    @Test
    fun signOutReturnsToSignIn() {
        openProfileTab("signout")
        // Sign Out opens a confirmation whose button reads Sign out in lower case; Sign Up
        // appearing then shows that the sign-in screen is back.
        click("Sign Out")
        app.waitForText("Sign out")
        app.onNodeWithText("Sign out").performClick()
        app.waitForText("Sign Up")
    }
}
