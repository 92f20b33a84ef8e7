package com.bririlia.demo.ui.screens.neuroia

import android.os.Handler
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririlia.demo.AppContainer
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.data.local.preferences.AppPreferences
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.feature.camera.CameraMode
import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.feature.speech.SpeechTranscriber
import com.bririlia.demo.ui.components.ChatScrollFollow
import com.bririlia.demo.ui.components.ErrorNotice
import com.bririlia.demo.ui.components.SuggestionChip
import com.bririlia.demo.ui.components.SupportResourcesCard
import com.bririlia.demo.ui.navigation.AccountAccess
import com.bririlia.demo.ui.navigation.HumanConnection
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.permissions.PermissionStatus
import com.bririlia.demo.ui.permissions.RuntimePermission
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Chat list item builders, error and permission notices, and the camera and dictation
// actions of the NeuroIA chat screen.
fun LazyListScope.supportResourcesItem(
    navigator: Navigator,
    state: State<ChatUiState>,
) {
    item {
        SupportResourcesCard(
            resources = state.value.supportResources,
            onConnectHuman = { navigator.go(HumanConnection) },
        )
    }
}

fun LazyListScope.humanConnectionChip(navigator: Navigator) {
    item {
        SuggestionChip("Hablar con una persona", { navigator.go(HumanConnection) })
    }
}

fun LazyListScope.errorItem(
    error: ApiError,
    navigator: Navigator,
    viewModel: NeuroIaChatViewModel,
) {
    item {
        if (error.needsSignIn) {
            ErrorNotice(
                message = error.userMessage,
                actionLabel = "Iniciar sesión o crear cuenta",
                onAction = { navigator.go(AccountAccess) },
            )
        } else {
            ErrorNotice(
                message = error.userMessage,
                onAction = if (error.retryable) viewModel::retry else null,
            )
        }
    }
}

fun LazyListScope.permissionErrorItem(
    message: String,
    permission: RuntimePermission,
) {
    item {
        ErrorNotice(
            message = message,
            actionLabel = "Abrir ajustes",
            onAction = permission::openSettings.takeIf {
                permission.status == PermissionStatus.PERMANENTLY_DENIED
            },
        )
    }
}

fun sendChatMessage(viewModel: NeuroIaChatViewModel, text: String) = viewModel.send(text)

// Stable key for chat list items.
fun chatMessageKey(message: ChatMessage): Any = message.messageId

fun scrollToLatest(
    scope: CoroutineScope,
    scrollFollow: ChatScrollFollow,
    listState: LazyListState,
) {
    scope.launch {
        scrollFollow.onContentChanged(listState)
    }
}

fun scrollToLatestFailure(
    scope: CoroutineScope,
    state: State<ChatUiState>,
    scrollFollow: ChatScrollFollow,
    listState: LazyListState,
) {
    // The first user message marked FAILED, or -1 when there is none.
    val failedMessageIndex = state.value.messages.indexOfFirst { message ->
        message.role == ChatRole.USER && message.status == MessageStatus.FAILED
    }
    // With no messages this is Long.MAX_VALUE, so every presence note counts as coming before the
    // messages.
    val firstMessageCreatedAt = state.value.messages.firstOrNull()?.createdAt ?: Long.MAX_VALUE
    // Counts the presence notes created before the first message. Notes at 5 and 20 with the first
    // message at 10 give 1.
    val presenceItemCount = state.value.presenceNotes.count { note ->
        note.createdAt < firstMessageCreatedAt
    }
    // The index and count are read from the current state before launching, so the scroll uses the
    // values from the time of the call.
    scope.launch {
        scrollFollow.onFailedUserMessageSent(
            listState = listState,
            visibleFailedMessageIndex = failedMessageIndex,
            firstPresenceItemIndex = presenceItemCount,
        )
    }
}

fun stopSpeech(handler: Handler, synthesizer: SpeechSynthesizer) {
    // A null token removes every pending callback and message on this handler, not only those
    // posted for speech.
    handler.removeCallbacksAndMessages(null)
    synthesizer.stop()
}

fun cancelDictation(handler: Handler, transcriber: SpeechTranscriber) {
    // A null token clears every pending callback and message on this handler.
    handler.removeCallbacksAndMessages(null)
    transcriber.cancel()
}

fun sendFromPanel(viewModel: NeuroIaChatViewModel, draftText: MutableState<String?>) {
    // The draft is cleared before sending.
    draftText.value = null
    viewModel.send()
}

fun onPresenceCameraResult(
    scope: CoroutineScope,
    permission: RuntimePermission,
    viewModel: NeuroIaChatViewModel,
    showCameraPanel: MutableState<Boolean>,
    pendingCameraMode: MutableState<String?>,
    appContainer: AppContainer,
    cameraPermissionNotice: MutableState<String?>,
) {
    showCameraPanel.value = false
    // The pending mode is recorded before the permission branch, so it is set even when a
    // permission request is made.
    pendingCameraMode.value = CameraMode.PRESENCE_ONLY.name
    // Setup is launched whatever the permission outcome.
    scope.launch {
        runPresenceSetup(
            appContainer = appContainer,
        )
    }
    // The camera is switched on only when permission is already granted. Otherwise the user gets a
    // settings notice or a permission request.
    if (permission.isGranted) {
        viewModel.setCamera(CameraMode.PRESENCE_ONLY, null)
    } else if (permission.status == PermissionStatus.PERMANENTLY_DENIED) {
        cameraPermissionNotice.value =
            "El permiso de cámara está bloqueado para Psico Care. Puedes activarlo en Ajustes; NeuroIA funciona igual sin cámara."
    } else {
        permission.request()
    }
}

fun onCameraModeSelected(
    scope: CoroutineScope,
    processOnDevice: Boolean,
    permission: RuntimePermission,
    viewModel: NeuroIaChatViewModel,
    showCameraPanel: MutableState<Boolean>,
    appContainer: AppContainer,
    pendingCameraMode: MutableState<String?>,
    presenceActive: Boolean,
    state: State<ChatUiState>,
    cameraPermissionNotice: MutableState<String?>,
) {
    showCameraPanel.value = false
    scope.launch {
        runModeSetup(
            appContainer = appContainer,
            processOnDevice = processOnDevice,
        )
    }
    // processOnDevice picks between ANALYSIS and PRESENCE_ONLY.
    pendingCameraMode.value =
        if (processOnDevice) CameraMode.ANALYSIS.name else CameraMode.PRESENCE_ONLY.name
    if (permission.isGranted) {
        if (processOnDevice) {
            viewModel.setCamera(CameraMode.ANALYSIS)
        } else {
            viewModel.setCamera(CameraMode.PRESENCE_ONLY, presenceOnlyReason(presenceActive, state))
        }
    } else if (permission.status == PermissionStatus.PERMANENTLY_DENIED) {
        cameraPermissionNotice.value =
            "El permiso de cámara está bloqueado para Psico Care. Puedes activarlo en Ajustes; NeuroIA funciona igual sin cámara."
    } else {
        permission.request()
    }
}

fun onPresenceOff(
    scope: CoroutineScope,
    showCameraPanel: MutableState<Boolean>,
    pendingCameraMode: MutableState<String?>,
    appPreferences: State<AppPreferences?>,
    appContainer: AppContainer,
) {
    showCameraPanel.value = false
    // "OFF" is stored as a plain string, not as a CameraMode name.
    pendingCameraMode.value = "OFF"
    // The consent flow runs when consent is anything other than GRANTED, including when
    // preferences are still null.
    if (appPreferences.value?.presenceConsent != ConsentState.GRANTED) {
        scope.launch {
            runPresenceConsent(appContainer = appContainer)
        }
    }
}

fun onDictationPermission(
    scope: CoroutineScope,
    permission: RuntimePermission,
    showDictationConsent: MutableState<Boolean>,
    appContainer: AppContainer,
    isListening: AtomicBoolean,
    mainHandler: Handler,
    speechSynthesizer: SpeechSynthesizer,
    speechTranscriber: SpeechTranscriber,
) {
    showDictationConsent.value = false
    // Dictation setup is launched before and regardless of the permission check.
    scope.launch {
        runDictationSetup(appContainer)
    }
    if (permission.isGranted) {
        startDictation(isListening, mainHandler, speechSynthesizer, speechTranscriber)
    } else {
        permission.request()
    }
}

fun onDictationDisabled(
    scope: CoroutineScope,
    showDictationConsent: MutableState<Boolean>,
    appContainer: AppContainer,
) {
    showDictationConsent.value = false
    scope.launch {
        runDictationStop(appContainer)
    }
}

fun dismissCameraPanel(showCameraPanel: MutableState<Boolean>) {
    showCameraPanel.value = false
}
