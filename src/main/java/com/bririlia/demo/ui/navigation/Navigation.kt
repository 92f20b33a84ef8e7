package com.bririlia.demo.ui.navigation

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.bririlia.demo.AppContainer
import com.bririlia.demo.core.model.NeuroIaMode

val LocalAppContainer = staticCompositionLocalOf<AppContainer> { error("No AppContainer provided") }

sealed interface Destination

/** El chat de NeuroIA en un modo, con una entrada del diario (>= 0) o una conversación guardada. */
data class Chat(
    val mode: String,
    val journalEntryId: Long = -1,
    val conversationId: String? = null,
    val fresh: Boolean = false,
) : Destination

data object ConversationHistory : Destination

/** El chat en modo HUMAN_CONNECTION. */
data object HumanConnection : Destination

data object AccountAccess : Destination

/** Pila de destinos de la app; [back] en el primero cierra la app. */
class Navigator(start: Destination, private val onExit: () -> Unit) {
    private val stack = mutableStateListOf(start)
    val current: Destination get() = stack.last()

    fun go(destination: Destination) {
        stack.add(destination)
    }

    /** Rutas: "history", "human", "account" o el valor de un modo. */
    fun navigate(route: String) = go(
        when (route) {
            "history" -> ConversationHistory
            NeuroIaMode.HUMAN_CONNECTION.wire -> HumanConnection
            "account" -> AccountAccess
            else -> Chat(route)
        },
    )

    fun back() {
        if (stack.size > 1) stack.removeAt(stack.lastIndex) else onExit()
    }
}
