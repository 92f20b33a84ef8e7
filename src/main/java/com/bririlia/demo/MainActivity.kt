/*
 * Opens the app on a chat screen chosen from the launching intent and draws it under a dark
 * Material theme built from the app palette. It makes one AppContainer available to the whole
 * composable tree through a composition local, so screens reach the repositories and clients
 * without having them passed down.
 */
package com.bririlia.demo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.ui.navigation.AppNavHost
import com.bririlia.demo.ui.navigation.Chat
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator

/**
 * Abre el chat de NeuroIA. Extras opcionales: "mode" (valor de un modo), "journalEntryId" (reflexión
 * sobre una entrada del diario) y "conversationId".
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new container is built on every onCreate, including when the activity is recreated, so
        // its objects live as long as this activity instance.
        val container = AppContainer(this)
        // A missing "mode" extra falls back to the general support wire value, a missing
        // "journalEntryId" becomes -1, and the conversation id stays null when it is not given.
        val start = Chat(
            mode = intent.getStringExtra("mode") ?: NeuroIaMode.GENERAL_SUPPORT.wire,
            journalEntryId = intent.getLongExtra("journalEntryId", -1),
            conversationId = intent.getStringExtra("conversationId"),
        )
        setContent {
            // remember keeps one Navigator across recompositions, and it is handed the activity's
            // finish function.
            val navigator = remember { Navigator(start, ::finish) }
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = BririLiaColors.lavender,
                    surface = BririLiaColors.cardSolid,
                    onSurface = BririLiaColors.pale,
                    surfaceContainerLow = BririLiaColors.cardSolid,
                ),
            ) {
                CompositionLocalProvider(LocalAppContainer provides container) { AppNavHost(navigator) }
            }
        }
    }
}
