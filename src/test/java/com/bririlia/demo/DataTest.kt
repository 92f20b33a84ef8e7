/*
 * Tests the data and network layers without any UI. SettingsStore must keep consents and speech
 * preferences across a new instance. NeuroIaClient must turn HTTP and connection failures into
 * ApiError values that say whether to sign in or retry. ConversationRepository must save, update,
 * list and delete conversations in the app database. clientFor stores the server url before
 * building a client, and failure runs a suspending call and returns the ApiError it threw.
 */
package com.bririlia.demo

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.data.local.AppDatabase
import com.bririlia.demo.data.local.ConversationRepository
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.data.local.preferences.Profile
import com.bririlia.demo.data.local.preferences.SettingsStore
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.data.network.NeuroIaClient
import com.bririlia.demo.stubs.NeuroIaStubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data and network rules under the chat, and settings that survive a restart. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun clientFor(url: String): NeuroIaClient {
        // Committed before the client is built, so its SettingsStore finds this url.
        app.getSharedPreferences("settings", 0).edit().putString("server_url", url).commit()
        return NeuroIaClient(SettingsStore(app), Profile(app))
    }

    private fun failure(block: suspend () -> Unit): ApiError =
        runBlocking { runCatching { block() }.exceptionOrNull() as ApiError }

    @Test
    fun consentsAndPreferencesSurviveARestart() = runBlocking {
        // These keys are written straight to the file to show that SettingsStore reads raw
        // preferences as well as its own writes.
        app.getSharedPreferences("settings", 0).edit().putFloat("tts_rate", 1.4f).putBoolean("hands_free", true).commit()
        SettingsStore(app).apply {
            setPresenceConsent(ConsentState.GRANTED)
            setVisualAnalysisConsent(ConsentState.DECLINED)
            setMicrophoneConsent(ConsentState.GRANTED)
        }
        // A second SettingsStore reads only what was stored, which stands for the app after a
        // restart.
        val restored = SettingsStore(app).preferences.first()
        assertEquals(listOf(ConsentState.GRANTED, ConsentState.DECLINED, ConsentState.GRANTED), listOf(restored.presenceConsent, restored.visualAnalysisConsent, restored.microphoneConsent))
        assertEquals(1.4f, restored.ttsRate)
        assertTrue(restored.handsFree)
    }

    @Test
    fun httpFailuresMapToSignInRetryOrPlainErrors() {
        NeuroIaStubServer().use { server ->
            val client = clientFor(server.url)
            // Human-connection mode without sign-in gives an error that asks for sign-in and is
            // not retryable.
            val signIn = failure { client.chat(NeuroIaMode.HUMAN_CONNECTION, emptyList(), "Hola", null) }
            assertTrue(signIn.needsSignIn)
            assertFalse(signIn.retryable)
            // Only the request after this flag is set gets a server error, and that error is
            // retryable.
            server.failNext = true
            val serverError = failure { client.chat(NeuroIaMode.GENERAL_SUPPORT, emptyList(), "Hola", null) }
            assertTrue(serverError.retryable)
            assertFalse(serverError.needsSignIn)
        }
        val offline = failure { clientFor("http://127.0.0.1:1").visionAvailable() }
        assertTrue(offline.retryable)
        assertEquals("No pudimos conectar con NeuroIA. Revisa tu conexión e inténtalo de nuevo.", offline.userMessage)
        val rejected = ApiError.fromStatus(400)
        // A 400 status is a plain error: neither retryable nor a sign-in request.
        assertFalse(rejected.retryable || rejected.needsSignIn)
    }

    @Test
    fun conversationsAreSavedLoadedListedAndDeleted() = runBlocking {
        val repository = ConversationRepository(AppDatabase(app))
        val question = ChatMessage(0, ChatRole.USER, "Hola", createdAt = 1, status = MessageStatus.SENDING)
        // addMessage returns the stored message's id, which setStatus takes below.
        val id = repository.addMessage("a", NeuroIaMode.BREATHING, question)
        repository.addMessage("a", NeuroIaMode.BREATHING, ChatMessage(0, ChatRole.ASSISTANT, "Respira", createdAt = 2, options = listOf("Empecemos")))
        repository.addMessage("b", NeuroIaMode.GENERAL_SUPPORT, ChatMessage(0, ChatRole.USER, "Otra", createdAt = 3))
        repository.setStatus(id, MessageStatus.FAILED)
        val loaded = repository.messages("a")
        assertEquals(listOf("Hola", "Respira"), loaded.map { it.text })
        assertEquals(MessageStatus.FAILED, loaded[0].status)
        assertEquals(listOf("Empecemos"), loaded[1].options)
        assertEquals("a", repository.latest(NeuroIaMode.BREATHING))
        // Conversation "b" was written last and has the later createdAt (3 against 2), and it must
        // list first.
        assertEquals(listOf("b", "a"), repository.list().map { it.id })
        repository.delete("a")
        assertEquals(listOf("b"), repository.list().map { it.id })
        // Deleting a conversation removes its messages, and latest for its mode becomes null.
        assertTrue(repository.messages("a").isEmpty())
        assertNull(repository.latest(NeuroIaMode.BREATHING))
    }
}
