/*
 * Builds NeuroIaChatViewModel by hand from an AppContainer whose settings point at the stub
 * server. It hosts NeuroIaChatScreen with that view model and camera callbacks that count their
 * calls. The single test types and sends a message, opens and closes the sounds list, taps a quick
 * action, and turns the camera on and off. It waits for each visible result in turn and ends by
 * checking that each camera callback ran exactly once.
 */
package com.bririlia.demo

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.stubs.NeuroIaStubServer
import com.bririlia.demo.ui.screens.neuroia.NeuroIaChatScreen
import com.bririlia.demo.ui.screens.neuroia.NeuroIaChatViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The caller-driven NeuroIaChatScreen(viewModel, ...) overload. */
@RunWith(RobolectricTestRunner::class)
class CallerScreenTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Each test instance starts its own server, and stop() closes it after the test.
     */
    private val server = NeuroIaStubServer()

    @After
    fun stop() = server.close()

    /**
     * Returns nothing, unlike AppTest.waitFor. Callers look the node up again with onNodeWithText.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aCallerDrivesDraftSendPlayerQuickActionsAndCamera() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Committed before AppContainer and the view model exist, so the stub url is already
        // stored when they are created.
        app.getSharedPreferences("settings", 0).edit().putString("server_url", server.url).commit()
        val container = AppContainer(app)
        // Takes the same argument list as ChatViewModelTest, which names the last argument vision.
        val viewModel = NeuroIaChatViewModel(
            NeuroIaMode.GENERAL_SUPPORT, -1, container.neuroIa, container.conversations, container.journal,
            container.settings, null, true, null,
        )
        // Counted by the onStartCamera and onStopCamera lambdas below and checked at the end.
        var started = 0
        var stopped = 0
        rule.setContent {
            NeuroIaChatScreen(
                viewModel = viewModel,
                onBack = {},
                onOpenVoiceConversation = {},
                cameraAvailable = true,
                onStartCamera = { started++ },
                onStopCamera = { stopped++ },
                cameraPermissionGranted = { true },
            )
        }
        rule.onNode(hasSetTextAction()).performTextReplacement("Hola")
        rule.onNodeWithText("Enviar").performClick()
        waitFor("Dices: «Hola»")
        rule.onNodeWithText("Sonidos").performClick()
        waitFor("▶ Lluvia suave")
        rule.onNodeWithText("Cerrar sonidos").performClick()
        // Waits for the track to disappear, because the close click's effect can land after the
        // next frame.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Lluvia suave", substring = true).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Necesito calmarme").performClick()
        // The reply numbers the user's messages. Number 2 shows the quick action was sent as a
        // second message in the same conversation.
        waitFor("Dices: «Necesito calmarme». Es tu mensaje 2")
        rule.onNodeWithText("Cámara").performClick()
        waitFor("Cámara activa")
        rule.onNodeWithText("Apagar cámara").performClick()
        // The camera status line must go away before the stop count is checked.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Cámara activa", substring = true).fetchSemanticsNodes().isEmpty() }
        // Comparing a pair reports both counts in a single failure message.
        assertEquals(1 to 1, started to stopped)
    }
}
