/*
 * Tests NeuroIaChatViewModel directly, with no screen, built from a real AppContainer and no
 * vision service. After construction the main looper is idled, so work started at creation
 * finishes before each test calls in. The tests cover dictation added to typed text, analysis
 * falling back to presence only for an account reason, and presence samples that turn into notes
 * and a spoken greeting when the user comes back.
 */
package com.bririlia.demo

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.feature.camera.CameraMode
import com.bririlia.demo.feature.camera.PresenceResult
import com.bririlia.demo.feature.camera.VisualFailure
import com.bririlia.demo.ui.screens.neuroia.ChatEvent
import com.bririlia.demo.ui.screens.neuroia.NeuroIaChatViewModel
import com.bririlia.demo.ui.screens.neuroia.PresenceIndicator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's rules for the composer, the camera and presence. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val container = AppContainer(ApplicationProvider.getApplicationContext<Application>())
    /**
     * vision = null is what makes the ANALYSIS request in the second test fall back.
     */
    private val viewModel = NeuroIaChatViewModel(
        NeuroIaMode.GENERAL_SUPPORT, -1, container.neuroIa, container.conversations, container.journal,
        container.settings, null, true, vision = null,
    ).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun dictationAddsToWhatIsAlreadyTyped() {
        viewModel.prepareRequest("Hola")
        // The transcript is trimmed and joined with a single space. "Hola" plus " me siento mejor
        // " gives "Hola me siento mejor".
        viewModel.onTranscript(" me siento mejor ")
        assertEquals("Hola me siento mejor", viewModel.state.value.input)
    }

    @Test
    fun withoutVisionAnalysisBecomesPresenceOnlyForAccountReasons() {
        viewModel.setCamera(CameraMode.ANALYSIS)
        // Without vision, ANALYSIS is lowered to PRESENCE_ONLY, and the failure is recorded as
        // ACCOUNT.
        assertEquals(CameraMode.PRESENCE_ONLY, viewModel.state.value.camera)
        assertEquals(VisualFailure.ACCOUNT, viewModel.state.value.visual.failure)
        assertEquals("Solo presencia: el análisis visual necesita una cuenta.", viewModel.visualLine())
        viewModel.setCamera(CameraMode.OFF)
        // With the camera off, the visual line is empty.
        assertEquals("", viewModel.visualLine())
    }

    @Test
    fun presenceChangesLeaveNotesAndTheCompanionGreetsOnReturn() {
        // A sample taken before the camera is on leaves no note.
        viewModel.onPresenceSample(PresenceResult(true), speechRouteIdle = true)
        assertEquals(0, viewModel.state.value.presenceNotes.size)
        viewModel.setCamera(CameraMode.PRESENCE_ONLY)
        viewModel.setSpoken(true)
        viewModel.setCameraCompanion(true)
        viewModel.onPresenceSample(PresenceResult(true), speechRouteIdle = true)
        viewModel.onPresenceSample(PresenceResult(true), speechRouteIdle = true)
        viewModel.onPresenceSample(PresenceResult(false), speechRouteIdle = true)
        viewModel.onPresenceSample(PresenceResult(true), speechRouteIdle = true)
        assertEquals(PresenceIndicator.PRESENT, viewModel.state.value.presence)
        // Four samples give three notes. The second present sample repeats the first, so it is
        // expected to add none.
        assertEquals(3, viewModel.state.value.presenceNotes.size)
        // The one-second timeout makes a missing greeting fail instead of hang. The cast throws if
        // the first event is not a Speak.
        val greeting = runBlocking { withTimeout(1_000) { viewModel.events.first() } } as ChatEvent.Speak
        assertEquals("Qué bueno verte de nuevo. Sigo aquí, sin prisa.", greeting.text)
        assertEquals(true, greeting.cameraNote)
    }
}
