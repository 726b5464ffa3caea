/*
 * Hosts the whole coach UI: the activity sets its Compose content to the navigation host inside
 * the app theme and keeps no state of its own.
 */
package com.landato.coach

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.landato.coach.navigation.CoachNavHost
import com.landato.coach.ui.theme.LumaCoachTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            LumaCoachTheme {
                CoachNavHost()
            }
        }
    }
}
