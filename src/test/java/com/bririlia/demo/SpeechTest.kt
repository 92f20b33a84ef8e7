/*
 * Tests dictation and reading answers aloud through MainActivity, using Robolectric's
 * speech-recognizer and text-to-speech shadows. The first dictation asks for consent and
 * permission, then sends the transcript when auto_send_dictation is on. Without auto-send, the
 * transcript waits in the composer. Spoken answers use the stored voice, and hands-free listening
 * starts again after speech. AudioTurnPolicy and SpeechTranscriber are checked directly for their
 * resume conditions and their error mapping.
 */
package com.bririlia.demo

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.data.local.preferences.SettingsStore
import com.bririlia.demo.feature.speech.SpeechTranscriber
import com.bririlia.demo.feature.speech.RecognitionMode
import com.bririlia.demo.feature.speech.TranscriptionState
import com.bririlia.demo.feature.voice.AudioTurnPolicy
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Dictation and reading answers aloud, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
class SpeechTest : AppTest() {
    private fun recognize(text: String) {
        // Idles first, so the recognizer the app creates exists before its shadow is fetched.
        rule.waitForIdle()
        // A single candidate stored under RESULTS_RECOGNITION, the platform's key for recognition
        // results.
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    private fun ttsReady() {
        rule.waitForIdle()
        // The engine reports ready only when onInit is called, so the test calls it with SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @Test
    fun dictationAsksConsentAndPermissionThenSendsTheTranscript() {
        settings { putBoolean("auto_send_dictation", true) }
        launch()
        click("Dictar")
        waitFor("El micrófono solo se usa mientras dictas")
        click("Usar el micrófono")
        answerPermission(MIC, grant = true)
        waitFor("Detener")
        recognize("Me siento mejor")
        waitFor("Dices: «Me siento mejor»")
        // The consent given in the dialog must be stored as GRANTED.
        assertEquals(ConsentState.GRANTED, runBlocking { SettingsStore(app).preferences.first().microphoneConsent })
    }

    @Test
    fun withoutAutoSendTheTranscriptWaitsInTheComposer() {
        // Consent and permission are preset, so "Dictar" starts listening without any dialog.
        settings { putString("microphone_consent", "GRANTED") }
        shadowOf(app).grantPermissions(MIC)
        launch()
        send("Hola")
        waitFor("Dices: «Hola»")
        click("Dictar")
        recognize("quiero contarte algo")
        rule.waitUntil(5_000) { exists("quiero contarte algo") }
        rule.onNode(hasSetTextAction()).assertTextEquals("quiero contarte algo")
        // No reply echoes the transcript, which proves it was not sent.
        assertFalse(exists("Dices: «quiero"))
    }

    @Test
    fun spokenAnswersAreReadAloudAndHandsFreeListensAgain() {
        // Registers a voice with the shadow, so the name stored in tts_voice has a match when the
        // engine starts.
        ShadowTextToSpeech.addVoice(Voice("es-voz-calma", Locale("es", "ES"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        settings { putString("microphone_consent", "GRANTED").putBoolean("hands_free", true).putString("tts_voice", "es-voz-calma") }
        shadowOf(app).grantPermissions(MIC)
        launch()
        ttsReady()
        // The stored voice must be applied to the engine once it is ready.
        assertEquals("es-voz-calma", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentVoice?.name)
        // Turns spoken answers on; the button's label then changes to "Voz sí".
        click("Voz no")
        waitFor("Voz sí")
        send("Hola")
        waitFor("Dices: «Hola»")
        rule.waitUntil(5_000) { ShadowTextToSpeech.getLastTextToSpeechInstance().let { shadowOf(it).lastSpokenText?.contains("Dices: «Hola»") == true } }
        // Listening must not run while the answer is being spoken.
        assertFalse(exists("Detener"))
        // Advances the main looper 700 ms. Listening appears only after this wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        waitFor("Detener")
    }

    @Test
    fun turnPolicyResumesOnlyWhenEverythingAllowsIt() {
        // Only the all-allowing case resumes. Turning off the first or fourth flag, or turning on
        // the fifth or sixth, blocks resuming. The second and third flags stay true in every case.
        assertTrue(AudioTurnPolicy.shouldResumeListening(true, true, true, true, false, false))
        assertFalse(AudioTurnPolicy.shouldResumeListening(false, true, true, true, false, false))
        assertFalse(AudioTurnPolicy.shouldResumeListening(true, true, true, false, false, false))
        assertFalse(AudioTurnPolicy.shouldResumeListening(true, true, true, true, true, false))
        assertFalse(AudioTurnPolicy.shouldResumeListening(true, true, true, true, false, true))
    }

    @Test
    fun transcriberReportsErrorsAndEmptyResultsInSpanish() {
        val transcriber = SpeechTranscriber(app)
        transcriber.listen(RecognitionMode.ON_DEVICE)
        // listen moves to Starting at once, before the recognizer reports anything.
        assertEquals(TranscriptionState.Starting, transcriber.state.value)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // A network error becomes an Error state with a Spanish message suggesting typing instead.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals("El dictado necesita conexión en este momento. Puedes escribir tu mensaje.", (transcriber.state.value as TranscriptionState.Error).error.message)
        transcriber.consume()
        // The second listen must reuse the same recognizer, because results go to the shadow
        // captured after the first listen.
        transcriber.listen(RecognitionMode.ON_DEVICE)
        recognizer.triggerOnResults(Bundle())
        // An empty result bundle is reported as ERROR_NO_MATCH rather than an empty transcript.
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, (transcriber.state.value as TranscriptionState.Error).error.code)
        transcriber.cancel()
        // cancel returns the transcriber to Idle from an error.
        assertEquals(TranscriptionState.Idle, transcriber.state.value)
    }
}
