/*
 * Exercises the chat through MainActivity against the stub server. A sent message and its reply
 * are both saved, and a failed send can be retried. An account error leads to sign-in with the
 * test account, and a journal entry opens as a reflection. Conversations can be started anew,
 * reopened from history and deleted. Distress text brings support resources and a way to a person,
 * and answers take feedback and offer option buttons. Saved data is checked by reading the app
 * database through a separate ConversationRepository.
 */
package com.bririlia.demo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.bririlia.demo.data.local.AppDatabase
import com.bririlia.demo.data.local.ConversationRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Send and reply, errors, journal reflection, conversations, support. */
@RunWith(RobolectricTestRunner::class)
class ChatFlowTest : AppTest() {
    /**
     * Lazy, so only the tests that check saved data open the database.
     */
    private val conversations by lazy { ConversationRepository(AppDatabase(app)) }

    @Test
    fun sendShowsTheReplyAndSavesBothMessages() {
        launch()
        send("Hola")
        waitFor("Te escucho. Dices: «Hola». Es tu mensaje 1")
        val saved = runBlocking { conversations.list() }
        // The first user message becomes the conversation title. Two messages are stored: the
        // user's and the reply.
        assertEquals(listOf("Hola"), saved.map { it.title })
        assertEquals(2, runBlocking { conversations.messages(saved[0].id) }.size)
    }

    @Test
    fun aFailedSendShowsTheErrorAndRetrySendsItAgain() {
        launch()
        // Set before send, so the first request fails; the retry then gets a normal reply.
        server.failNext = true
        send("Hola")
        waitFor("NeuroIA no pudo responder ahora")
        waitFor("No se envió")
        click("Reintentar")
        waitFor("Dices: «Hola»")
        // After a successful retry, the failed marker must be gone from the message.
        assertFalse(exists("No se envió"))
    }

    @Test
    fun anAccountErrorOffersSignInAndTheTestAccountGetsAnswers() {
        // Human-connection mode without a signed-in account answers with an account error, and
        // that notice offers sign-in.
        launch { putExtra("mode", "human") }
        send("Necesito apoyo")
        click("Iniciar sesión o crear cuenta")
        click("Continuar con la cuenta de prueba")
        waitFor("Hablar con alguien")
        send("Necesito apoyo")
        waitFor("Pensemos juntos a quién podrías escribirle hoy")
    }

    @Test
    fun aJournalEntryOpensTheReflectionWithItsTextInTheComposer() {
        // Inserts the journal row directly with SQL. Id 7 must match the journalEntryId extra
        // passed to launch.
        AppDatabase(app).writableDatabase.execSQL(
            "INSERT INTO journal_entries (id, text, created_at) VALUES (?, ?, ?)",
            arrayOf<Any>(7, "Hoy me costó dormir", 0),
        )
        launch { putExtra("journalEntryId", 7L) }
        waitFor("Reflexión de diario")
        waitFor("Revisa el texto de tu reflexión")
        // The entry's text is put in the composer but not sent until "Enviar" is pressed.
        rule.onNode(hasSetTextAction()).assertTextEquals("Hoy me costó dormir")
        click("Enviar")
        waitFor("Gracias por compartir tu reflexión")
    }

    @Test
    fun newHistoryAndDeleteWorkOnSavedConversations() {
        launch()
        send("Primera charla")
        waitFor("Dices: «Primera charla»")
        click("Nueva")
        click("Empezar")
        // The new conversation has no replies yet, so no "Dices:" text may remain.
        rule.waitUntil(5_000) { !exists("Dices:") }
        click("Historial")
        click("Primera charla")
        waitFor("Dices: «Primera charla»")
        rule.onNodeWithContentDescription("Borrar conversación").performClick()
        waitFor("Se eliminará de este teléfono")
        click("Eliminar")
        rule.waitUntil(5_000) { !exists("Dices:") }
        // Polls, because the deletion can reach the database after the screen has already changed.
        rule.waitUntil(5_000) { runBlocking { conversations.list() }.isEmpty() }
    }

    @Test
    fun distressBringsSupportAndTheWayToAPerson() {
        launch()
        send("¿Por qué me siento así?")
        click("Prefiero desahogarme")
        waitFor("Es tu mensaje 2")
        send("A veces pienso en morir")
        // In a longer conversation the list follows its end: support and the way to a person show at once.
        waitFor("Recursos de apoyo").assertIsDisplayed()
        waitFor("Línea de atención a la conducta suicida: 024")
        // Whole-text match, so only the button is clicked and no longer text that contains these
        // words.
        waitFor("Hablar con una persona", substring = false).assertIsDisplayed().performClick()
        rule.waitUntil(5_000) { !exists("Recursos de apoyo") }
        assertTrue(exists("Hablar con alguien"))
        click("Volver")
        send("Quiero hablar con una persona")
        // Asking for a person gets no echo reply; the app moves to the human-connection screen
        // instead.
        rule.waitUntil(5_000) { !exists("Dices:") && exists("Hablar con alguien") }
    }

    @Test
    fun answersTakeFeedbackAndOfferOptions() {
        launch()
        send("¿Qué hago?")
        click("Sí, cuéntame más")
        waitFor("Dices: «Sí, cuéntame más». Es tu mensaje 2")
        click("Sí")
        waitFor("Gracias por tu valoración")
        // single() fails if more than one conversation was saved.
        val id = runBlocking { conversations.list() }.single().id
        // The "Sí" rating must be stored as true on the last message.
        assertEquals(true, runBlocking { conversations.messages(id) }.last().feedback)
    }
}
