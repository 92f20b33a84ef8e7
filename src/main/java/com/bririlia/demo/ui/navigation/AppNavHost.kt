/*
 * Shows the screen for the navigator's top destination and sends the system back button to
 * Navigator.back, which pops the stack or, at the root, calls its exit callback. The history
 * screen loads saved conversation summaries and pushes a Chat destination for the one tapped.
 */
package com.bririlia.demo.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.data.local.ConversationSummary
import com.bririlia.demo.stubs.AccountAccessScreen
import com.bririlia.demo.ui.components.BririLiaBackground
import com.bririlia.demo.ui.screens.neuroia.NeuroIaChatScreen

@Composable
fun AppNavHost(navigator: Navigator) {
    BackHandler { navigator.back() }
    when (val destination = navigator.current) {
        is Chat -> key(destination) {
            // key(destination) throws away the chat screen's remembered state whenever the Chat
            // value differs in any field, such as another conversationId or the fresh flag.
            NeuroIaChatScreen(destination.mode, destination.journalEntryId, navigator, destination.conversationId, destination.fresh)
        }
        // -1 means no journal entry, matching the Chat default.
        HumanConnection -> NeuroIaChatScreen(NeuroIaMode.HUMAN_CONNECTION.wire, -1, navigator)
        ConversationHistory -> ConversationHistoryScreen(navigator)
        AccountAccess -> AccountAccessScreen(navigator)
    }
}

/** Conversaciones guardadas; tocar una la abre. */
@Composable
private fun ConversationHistoryScreen(navigator: Navigator) {
    val conversations = LocalAppContainer.current.conversations
    // Null means still loading; the list is fetched once when this screen enters composition and
    // does not follow later changes.
    val saved by produceState<List<ConversationSummary>?>(null) { value = conversations.list() }
    BririLiaBackground {
        Column(Modifier.padding(16.dp)) {
            TextButton(onClick = { navigator.back() }) { Text("Volver") }
            Text("Historial")
            // True only once loading has finished with an empty list, so the empty message does
            // not flash while saved is still null.
            if (saved?.isEmpty() == true) Text("Aún no hay conversaciones guardadas.")
            LazyColumn {
                // Tapping pushes a Chat with the conversation's mode and id; journalEntryId stays
                // -1 and fresh stays false.
                items(saved.orEmpty(), key = { it.id }) { conversation ->
                    TextButton(onClick = { navigator.go(Chat(conversation.mode.wire, conversationId = conversation.id)) }) {
                        Text(conversation.title)
                    }
                }
            }
        }
    }
}
