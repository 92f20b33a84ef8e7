/*
 * Drives camera presence and visual analysis end to end through MainActivity, with StubCamera in
 * place of a device camera. Tests cover consent and permission, a blocked permission, a camera
 * that fails to open, analysis for signed-in accounts and its withdrawal, and the fallback when
 * the server has no vision. StubCamera's flags live on the object rather than on the test, so
 * resetCamera restores them and each test changes them before launch. Signing in is simulated by
 * writing account_id to the "profile" preferences. The last test checks PresenceAccess's rules
 * directly, without launching.
 */
package com.bririlia.demo

import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.stubs.StubCamera
import com.bririlia.demo.ui.permissions.PermissionStatus
import com.bririlia.demo.ui.screens.neuroia.PresenceAccess
import com.bririlia.demo.ui.screens.neuroia.PresenceStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.concurrent.atomic.AtomicBoolean

/** Camera presence and visual analysis. */
@RunWith(RobolectricTestRunner::class)
class CameraTest : AppTest() {
    /**
     * The flags outlive a test, so each test starts with an available camera and a person in view.
     */
    @Before
    fun resetCamera() {
        StubCamera.available = true
        StubCamera.personInView = true
    }

    /**
     * Moves the compose clock 600 ms, then waits for idle. The tests call this after changing
     * StubCamera.personInView, so the change reaches the screen.
     */
    private fun nextFrame() {
        rule.mainClock.advanceTimeBy(600)
        rule.waitForIdle()
    }

    /**
     * Commits account_id before launch, so the app starts signed in.
     */
    private fun signIn() = app.getSharedPreferences("profile", 0).edit().putString("account_id", "cuenta").commit()

    @Test
    fun presenceCameraFollowsTheUserAndStopsVoiceWhenNobodyIsThere() {
        launch()
        rule.waitForIdle()
        // The engine reports ready only when onInit is called, so the test calls it with SUCCESS.
        // This gives the isStopped check below a started engine.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        click("Cámara")
        waitFor("No se envían ni se guardan imágenes.")
        click("Activar la cámara")
        answerPermission(CAMERA, grant = true)
        waitFor("Cámara activa · presencia detectada")
        waitFor("Te veo frente a la cámara.")
        // From here on the stub reports nobody in view, and nextFrame lets the app see it.
        StubCamera.personInView = false
        nextFrame()
        waitFor("Cámara activa · te espero")
        waitFor("Ya no te veo frente a la cámara.")
        // Losing the person must stop speech. The check reads the stopped flag of the latest
        // engine.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped)
        rule.onNodeWithContentDescription("Mostrar vista previa de la cámara").performClick()
        rule.onNodeWithContentDescription("Vista previa de la cámara").assertExists()
        rule.onNodeWithContentDescription("Modo acompañamiento por imagen").performClick()
        waitFor("Solo en esta conversación")
        // Matches by substring, because the button's description can carry more text than this.
        rule.onNodeWithContentDescription("Apagar la cámara", substring = true).performClick()
        rule.waitUntil(5_000) { !exists("Cámara activa") }
    }

    @Test
    fun aBlockedCameraPermissionPointsToSettings() {
        launch()
        click("Cámara")
        click("Activar la cámara")
        answerPermission(CAMERA, grant = false)
        // One denial through answerPermission must lead to the blocked notice rather than another
        // request.
        waitFor("El permiso de cámara está bloqueado para Psico Care.")
        click("Abrir ajustes")
        // nextStartedActivity returns the intent the shadow recorded, which must open the
        // app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertFalse(exists("Cámara activa"))
    }

    @Test
    fun aCameraThatCannotOpenTurnsOffWithANotice() {
        // Presence consent and the permission are preset below, so "Activar la cámara" goes
        // straight to opening the camera. The open fails because the stub is unavailable.
        StubCamera.available = false
        settings { putString("presence_consent", "GRANTED") }
        shadowOf(app).grantPermissions(CAMERA)
        launch()
        click("Cámara")
        click("Activar la cámara")
        waitFor("No se pudo abrir la cámara.")
        assertFalse(exists("Cámara activa"))
    }

    @Test
    fun accountsGetVisualAnalysisUntilConsentIsWithdrawn() {
        signIn()
        launch()
        click("Cámara")
        // This explanation appears only for a signed-in account, which is offered visual analysis.
        waitFor("Cada pocos segundos se envía una imagen")
        // The consent writes run off the main thread; answer the dialog only after they land, as a person would.
        val saved = AtomicBoolean(false)
        // The listener runs on the main thread, and the AtomicBoolean lets the polling lambda read
        // the flag it sets.
        val listener = OnSharedPreferenceChangeListener { _, key -> if (key == "visual_analysis_consent") saved.set(true) }
        val prefs = app.getSharedPreferences("settings", 0).apply { registerOnSharedPreferenceChangeListener(listener) }
        click("Activar con análisis visual")
        // Calling waitForIdle inside the condition keeps Compose and the main looper running while
        // polling.
        rule.waitUntil(10_000) { rule.waitForIdle(); saved.get() }
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        answerPermission(CAMERA, grant = true)
        waitFor("una escena luminosa de tonos fríos, con una persona de frente.")
        settings { putString("visual_analysis_consent", "DECLINED") }
        waitFor("El análisis visual se desactivó")
        waitFor("Solo presencia: no se envían imágenes.")
    }

    @Test
    fun analysisConfirmedWithThePermissionAlreadyGrantedStaysOn() {
        signIn()
        shadowOf(app).grantPermissions(CAMERA)
        launch()
        click("Cámara")
        val confirm = waitFor("Activar con análisis visual")
        // Frame by frame, so that a frame can fall between the two consent writes.
        rule.mainClock.autoAdvance = false
        confirm.performClick()
        repeat(200) { rule.mainClock.advanceTimeByFrame() }
        // Restores auto-advance so the waits below can progress.
        rule.mainClock.autoAdvance = true
        waitFor("una escena luminosa de tonos fríos, con una persona de frente.")
        // A frame that falls between the consent writes must not be taken as a withdrawal.
        assertFalse(exists("El análisis visual se desactivó"))
    }

    @Test
    fun analysisFallsBackToPresenceWhenVisionIsUnavailable() {
        signIn()
        // The server reports no vision, so even with both consents granted the camera must run as
        // presence only.
        server.visionAvailable = false
        settings { putString("presence_consent", "GRANTED").putString("visual_analysis_consent", "GRANTED") }
        shadowOf(app).grantPermissions(CAMERA)
        launch()
        click("Cámara")
        click("Activar la cámara")
        waitFor("Cámara activa")
        waitFor("Solo presencia: no se envían imágenes.")
    }

    @Test
    fun presenceAccessExplainsAsksOrStartsInOrder() {
        val granted = ConsentState.GRANTED
        // Order of checks: no camera wins first; missing or declined consent explains before any
        // permission; a denied permission asks; a permanently denied one opens settings; and only
        // all granted starts.
        assertEquals(PresenceStep.NO_CAMERA, PresenceAccess.next(false, granted, PermissionStatus.GRANTED))
        assertEquals(PresenceStep.EXPLAIN, PresenceAccess.next(true, null, PermissionStatus.GRANTED))
        assertEquals(PresenceStep.EXPLAIN, PresenceAccess.next(true, ConsentState.DECLINED, PermissionStatus.GRANTED))
        assertEquals(PresenceStep.ASK_PERMISSION, PresenceAccess.next(true, granted, PermissionStatus.DENIED))
        assertEquals(PresenceStep.OPEN_SETTINGS, PresenceAccess.next(true, granted, PermissionStatus.PERMANENTLY_DENIED))
        assertEquals(PresenceStep.START, PresenceAccess.next(true, granted, PermissionStatus.GRANTED))
        // startAfterReturning depends on its first flag: false blocks the start even when
        // everything else allows it.
        assertFalse(PresenceAccess.startAfterReturning(false, true, granted, PermissionStatus.GRANTED))
        assertTrue(PresenceAccess.startAfterReturning(true, true, granted, PermissionStatus.GRANTED))
        // A denied permission keeps the camera from running, even with consent granted.
        assertFalse(PresenceAccess.cameraMayRun(true, true, granted, PermissionStatus.DENIED))
    }
}
