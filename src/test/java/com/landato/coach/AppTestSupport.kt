package com.landato.coach

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.landato.stubs.SupabaseStandIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One Supabase stand-in for the test JVM; the app reads its address from supabaseUrl. */
object StandIn {
    val server: SupabaseStandIn by lazy {
        // A fixed port, so that offline can bring the server back where the app looks for it.
        SupabaseStandIn(java.net.ServerSocket(0).use { it.localPort }).start().also { System.setProperty("supabaseUrl", it.url) }
    }

    /** Runs [block] while the server is down, as when the network is gone; its data stays. */
    fun offline(block: () -> Unit) {
        server.stop()
        try {
            block()
        } finally {
            server.start()
        }
    }

    fun row(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) {
            null -> kotlinx.serialization.json.JsonNull
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    })
}

/** Base of the app's tests: the stand-in runs, and the app points at it, before the app starts. */
abstract class StandInTest {
    companion object {
        @org.junit.BeforeClass
        @JvmStatic
        fun startStandIn() {
            StandIn.server
        }
    }
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * MainActivity under a compose rule. The rule resumes coroutines on whichever thread finished the
 * network call, where a device resumes them on the main thread, so lifecycle's main-thread check
 * is told that every thread is the main one.
 */
fun appRule(): AppRule {
    val platform = androidx.arch.core.executor.DefaultTaskExecutor()
    androidx.arch.core.executor.ArchTaskExecutor.getInstance().setDelegate(object : androidx.arch.core.executor.TaskExecutor() {
        override fun executeOnDiskIO(runnable: Runnable) = platform.executeOnDiskIO(runnable)
        override fun postToMainThread(runnable: Runnable) = platform.postToMainThread(runnable)
        override fun isMainThread() = true
    })
    return createAndroidComposeRule<MainActivity>()
}

fun AndroidComposeTestRule<*, out ComponentActivity>.waitForText(text: String, timeoutMs: Long = 15_000) {
    try {
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("SCREEN waiting for '$text':\n" + onRoot().printToString())
        throw e
    }
}

/** Fills the sign-in form and presses [button] ("Sign In" or "Sign Up"). */
fun AppRule.submitCredentials(email: String, password: String, button: String) {
    waitForText(button)
    onNode(hasSetTextAction() and hasText("Email")).performTextInput(email)
    onNode(hasSetTextAction() and hasText("Password")).performTextInput(password)
    onNodeWithText(button).performClick()
}

/** Creates a coach account with a profile on the stand-in, as an earlier sign-up would have. */
fun seedCoach(email: String, name: String): String {
    val url = StandIn.server.url
    val client = java.net.http.HttpClient.newHttpClient()
    val response = client.send(
        java.net.http.HttpRequest.newBuilder(java.net.URI("$url/auth/v1/signup"))
            .POST(java.net.http.HttpRequest.BodyPublishers.ofString("""{"email":"$email","password":"secret123"}"""))
            .header("Content-Type", "application/json").build(),
        java.net.http.HttpResponse.BodyHandlers.ofString(),
    ).body()
    val id = Regex("\"user\":\\{\"id\":\"([^\"]+)\"").find(response)!!.groupValues[1]
    StandIn.server.insert("profiles", StandIn.row("id" to id, "display_name" to name, "role" to "coach"))
    return id
}
