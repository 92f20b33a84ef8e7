package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.unit.dp
import com.bririlia.demo.R
import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.ui.components.HistoryButton
import com.bririlia.demo.ui.components.RoundAssetButton
import com.bririlia.demo.ui.components.SpeakerToggle
import com.bririlia.demo.ui.navigation.ConversationHistory
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.permissions.RuntimePermission

/** Título del panel para accesibilidad. */
private fun SemanticsPropertyReceiver.neuroIaPaneTitle() {
    paneTitle = "NeuroIA"
}

@Composable
private fun RowScope.NeuroIaTopBarActions(
    state: State<ChatUiState>,
    model: NeuroIaChatViewModel,
    navigator: Navigator,
    synthesizer: SpeechSynthesizer,
    clearConfirmVisible: MutableState<Boolean>,
) {
    // Toggle de voz de NeuroIA: al apagarlo también corta el TTS.
    SpeakerToggle(
        on = screenState(state).spokenResponses,
        onToggle = {
            if (screenState(state).spokenResponses) {
                // Speech is stopped only when turning voice off, checked against the value before
                // the flip.
                synthesizer.stop()
            }
            model.setSpoken(!screenState(state).spokenResponses)
        },
    )
    Spacer(Modifier.width(8.dp))
    HistoryButton(onClick = { navigator.go(ConversationHistory) })
    Spacer(Modifier.width(8.dp))
    // Borrar la conversación: primero pide confirmación.
    RoundAssetButton(
        iconRes = R.drawable.ui_btn_trash,
        contentDescription = "Borrar conversación",
        onClick = { clearConfirmVisible.value = true },
        size = 38.dp,
    )
}

/** Texto de la línea visual, leído del modelo cada vez. */
private fun cameraCaption(model: NeuroIaChatViewModel): () -> String = { model.visualLine() }

/** Abre/cierra el visor de cámara. */
private fun NeuroIaChatViewModel.togglePreview(state: State<ChatUiState>) = screenState(state).let { s ->
    setPreviewVisible(!s.previewVisible)
}

/** Prende/apaga la foto automática al enviar. */
private fun NeuroIaChatViewModel.toggleCameraCompanion(state: State<ChatUiState>) = screenState(state).let { s ->
    setCameraCompanion(!s.cameraCompanion)
}

/**
 * Contenido de la lista del chat: encabezado, estado vacío, notas de presencia,
 * mensajes y avisos.
 */
private fun LazyListScope.NeuroIaChatLazyContent(
    state: State<ChatUiState>,
    model: NeuroIaChatViewModel,
    micEnabled: Boolean,
    micState: State<Boolean>,
    micPending: MutableState<Boolean>,
    permission: RuntimePermission,
    cameraOn: Boolean,
    previewOn: Boolean,
    previewState: MutableState<Boolean>,
    cameraState: MutableState<Boolean>,
    navigator: Navigator,
    noticeState: MutableState<String?>,
    noticePermission: RuntimePermission,
) {
    item {
        HeaderItem(
            state, model, micEnabled, micState, micPending, permission,
            cameraOn, previewOn, previewState, cameraState,
        )
    }

    // Estado vacío: sólo cuando ya cargó y no hay mensajes.
    if (screenState(state).let { it.loaded && it.messages.isEmpty() }) {
        item {
            EmptyStateItem(model, state)
        }
    }

    // Las notas de presencia anteriores al primer mensaje van arriba; el resto,
    // debajo de los mensajes.
    val ownBottomId = screenState(state).messages.lastOrNull()?.messageId
    // With no messages the cutoff is Long.MAX_VALUE, so every presence note counts as early and is
    // drawn above the (empty) message list. None go below.
    val ownTopMadeAt = screenState(state).messages.firstOrNull()?.createdAt ?: Long.MAX_VALUE
    // The comparison is strict: a note created at exactly the first message's createdAt falls in
    // lateNotes and is shown after all messages.
    val (earlyNotes, lateNotes) = screenState(state).presenceNotes.partition { it.createdAt < ownTopMadeAt }

    // Early and late notes use separate key functions. Keys must stay unique across every item in
    // the list, messages included.
    items(earlyNotes, key = ::earlierNoteKey) { note ->
        ChatBubble(note)
    }

    items(screenState(state).messages, key = ::messageKey) { message ->
        ChatBubble(
            message = message,
            // Sólo el último mensaje lleva la valoración.
            feedback = if (message.messageId == ownBottomId) MessageFeedback(rateHuman(message, state, model)) else null,
            onChoice = { option ->
                if (!screenState(state).sending) {
                    model.sendMessage(text = option)
                }
            },
        )
    }

    items(lateNotes, key = ::lateNoteKey) { note ->
        ChatBubble(note)
    }

    // Indicador mientras se espera la respuesta.
    if (screenState(state).sending) {
        item {
            PendingAiBubble()
        }
    }

    // Recursos de apoyo, si la respuesta trae alguno.
    if (screenState(state).supportResources.isNotEmpty()) {
        item {
            SupportResourcesItem(navigator, state)
        }
    }

    // Sugerencia de hablar con un profesional.
    if (screenState(state).suggestHuman) {
        item {
            SuggestHumanItem(navigator)
        }
    }

    screenState(state).error?.let { error ->
        item {
            ErrorBannerItem(error, navigator, model)
        }
    }

    // The permission hint appears only while a notice is set. Clearing it to null removes the
    // item.
    noticeState.value?.let { line ->
        item {
            PermissionHintItem(line, noticePermission)
        }
    }

    item {
        AvisoItem()
    }
}
