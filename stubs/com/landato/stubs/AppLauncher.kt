/*
 * STAND-IN host, not part of the app: Robolectric plays the device. The start command runs this:
 * it starts the Supabase stand-in on a free port, points the app at it, launches MainActivity with
 * the real CoachApplication and prints the texts of the first screen.
 */
package com.landato.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.landato.coach.MainActivity
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val host = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val hasText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        // The first screen is up once the restored session has replaced the spinner with text.
        host.waitUntil(30_000) { host.onAllNodes(hasText).fetchSemanticsNodes().isNotEmpty() }
        println("First screen of ${host.activity.javaClass.simpleName}:")
        host.onAllNodes(hasText).fetchSemanticsNodes().forEach { node ->
            node.config[SemanticsProperties.Text].forEach { println("  " + it.text) }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SupabaseStandIn().start()
            System.setProperty("supabaseUrl", server.url)
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            server.stop()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
