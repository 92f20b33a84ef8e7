/*
 * Base class for the app-level tests. Each test instance gets its own NeuroIaStubServer. Before
 * each test, the "settings" preferences point server_url at that server and the package manager
 * reports a camera. Subclasses start MainActivity with launch(), then drive it by visible text
 * through waitFor, click, send and exists. answerPermission completes a runtime permission request
 * the activity has made. After each test, the activity (if one was launched) and the server are
 * closed.
 */
package com.bririlia.demo

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bririlia.demo.stubs.NeuroIaStubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Starts the app as a user would: MainActivity against the NeuroIA stand-in server on 127.0.0.1. */
abstract class AppTest {
    /**
     * An empty rule hosts no content of its own; it attaches to whatever activity launch() starts.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val server = NeuroIaStubServer()
    /**
     * Set only by launch(). stopServer checks isInitialized, so a test that never launches still
     * tears down.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun pointAppAtServer() {
        // Runs before any test body, so even a test that launches at once talks to this test's
        // server.
        settings { putString("server_url", server.url) }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    }

    @After
    fun stopServer() {
        if (::scenario.isInitialized) scenario.close()
        server.close()
    }

    /**
     * Opens the "settings" file in private mode and commits synchronously. Edits made before
     * launch() are therefore stored before the app reads them.
     */
    fun settings(edit: SharedPreferences.Editor.() -> Unit) = app.getSharedPreferences("settings", 0).edit().apply(edit).commit()

    fun launch(extras: Intent.() -> Unit = {}) {
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).apply(extras))
    }

    /**
     * Polls for up to 10 seconds for a node whose text contains text, or equals it when substring
     * is false. It returns the first match and throws a timeout error if none appears.
     */
    fun waitFor(text: String, substring: Boolean = true): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text, substring)[0]
    }

    /** Clicks the node whose whole text is [text]. */
    fun click(text: String) {
        waitFor(text, substring = false).performClick()
    }

    /**
     * Replaces the whole content of the single node with a set-text action, then presses "Enviar".
     * onNode fails if more than one such field is on screen.
     */
    fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        click("Enviar")
    }

    /**
     * Checks once, without waiting. Use it for absence checks, or after a waitFor has already
     * synced.
     */
    fun exists(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Answers the last system permission dialog. */
    fun answerPermission(permission: String, grant: Boolean) {
        // Idles first, so the activity's request has been made before the shadow is asked for it.
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // Sets the shadow's grant state before the callback runs. A permission check inside
            // onRequestPermissionsResult then agrees with the result passed in.
            if (grant) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, arrayOf(permission), intArrayOf(result))
        }
        rule.waitForIdle()
    }

    companion object {
        const val MIC = Manifest.permission.RECORD_AUDIO
        const val CAMERA = Manifest.permission.CAMERA
    }
}
