package com.bririlia.demo.ui.screens.neuroia

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.bririlia.demo.AppContainer
import com.bririlia.demo.data.local.preferences.AppPreferences
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.feature.camera.CameraMode
import com.bririlia.demo.feature.camera.PresenceResult
import com.bririlia.demo.feature.camera.VisionProvider
import com.bririlia.demo.feature.camera.VisualFailure
import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.feature.speech.SpeechTranscriber
import com.bririlia.demo.feature.speech.SynthesisState
import com.bririlia.demo.feature.speech.TranscriptionState
import com.bririlia.demo.feature.voice.AudioTurnPolicy
import com.bririlia.demo.ui.permissions.PermissionStatus
import com.bririlia.demo.ui.permissions.RuntimePermission
import java.util.concurrent.atomic.AtomicBoolean

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value
internal fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Tracks screen visibility and silences dictation, speech and pending callbacks
 *  when the screen leaves the foreground. */
internal fun createLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    screenVisible: AtomicBoolean,
    model: NeuroIaChatViewModel,
    handler: Handler,
    speechTranscriber: SpeechTranscriber,
    speechSynthesizer: SpeechSynthesizer,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { owner, event ->
        handleLifecycleEvent(screenVisible, model, handler, speechTranscriber, speechSynthesizer, owner, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return scope.onDisposeEffect(screenVisible, lifecycleOwner, observer, handler, speechTranscriber, speechSynthesizer)
}

private fun startDictation(
    screenVisible: AtomicBoolean,
    handler: Handler,
    speechSynthesizer: SpeechSynthesizer,
    speechTranscriber: SpeechTranscriber,
) {
    // Returns early once the screen has stopped, so late permission results and delayed resumes
    // cannot open the microphone in the background.
    if (!screenVisible.get()) return
    // Pending delayed resumes are dropped so a queued postResumeListening cannot start a second
    // dictation. Speech is stopped before listening starts.
    handler.removeCallbacksAndMessages(null)
    speechSynthesizer.stop()
    speechTranscriber.start()
}

private fun readDictationFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeDictationFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readNotice(state: MutableState<String>): String = state.value
private fun readCameraFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeCameraFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlowFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlowFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCameraLabel(state: MutableState<String>): String = state.value

/**
 * The camera mode is held as its enum name and starts as OFF.
 */
internal fun initialCameraModeState(): MutableState<String> = mutableStateOf(CameraMode.OFF.name)

private fun readCameraModeName(state: MutableState<String>): String = state.value
/**
 * The caller passes clinicalContext as the first argument. It gives ACCOUNT when that is false,
 * DISABLED when vision is known to be unavailable, and null when availability is true or still
 * unknown.
 */
private fun presenceOnlyReason(explicit: Boolean, state: State<ChatUiState>): VisualFailure? = when {
    !explicit -> VisualFailure.ACCOUNT
    readChatState(state).visionAvailable == false -> VisualFailure.DISABLED
    else -> null
}

/**
 * Null preferences or an absent presence consent give null. A GRANTED presence consent for
 * ANALYSIS defers to the visual analysis consent, which may itself be null. Any other presence
 * consent, such as DECLINED, decides for both modes.
 */
private fun consentFor(state: State<AppPreferences>, mode: CameraMode): ConsentState? = readPreferences(state)?.presenceConsent?.let {
    if (it == ConsentState.GRANTED && mode == CameraMode.ANALYSIS) readPreferences(state)?.visualAnalysisConsent else it
}

private fun handleCameraFailure(model: NeuroIaChatViewModel, mode: MutableState<String>, notice: MutableState<String>) {
    // The stored mode and the model are both reset, so a later permission result does not restart
    // the failed camera.
    writeCameraMode(mode, CameraMode.OFF.name)
    model.setCamera(CameraMode.OFF)
    writeCameraNotice(notice, "No se pudo usar la cámara. NeuroIA sigue disponible por texto y voz.")
}

private fun startCamera(
    explicit: Boolean,
    model: NeuroIaChatViewModel,
    cameraNotice: MutableState<String>,
    preferences: State<AppPreferences>,
    clinicalContext: Boolean,
    chatState: State<ChatUiState>,
    mode: CameraMode,
) {
    writeCameraNotice(cameraNotice, null)
    // Analysis needs all three conditions at start time. Otherwise the camera runs presence-only
    // with the reason from presenceOnlyReason.
    if (mode == CameraMode.ANALYSIS &&
        explicit &&
        readPreferences(preferences)?.visualAnalysisConsent == ConsentState.GRANTED
    ) {
        model.setCamera(CameraMode.ANALYSIS)
    } else {
        model.setCamera(CameraMode.PRESENCE_ONLY, presenceOnlyReason(clinicalContext, chatState))
    }
}

internal fun handleCameraPermission(
    cameraMode: MutableState<String>,
    explicit: Boolean,
    model: NeuroIaChatViewModel,
    cameraNotice: MutableState<String>,
    preferences: State<AppPreferences>,
    clinicalContext: Boolean,
    chatState: State<ChatUiState>,
    status: PermissionStatus,
) {
    when (status) {
        PermissionStatus.GRANTED ->
            startCamera(explicit, model, cameraNotice, preferences, clinicalContext, chatState, CameraMode.valueOf(readCameraModeName(cameraMode)))
        // A permanent denial keeps the stored mode. Any other denial resets it to OFF.
        PermissionStatus.PERMANENTLY_DENIED -> {
            writeCameraNotice(cameraNotice, "El permiso de cámara está bloqueado para Psico Care. Puedes activarlo en Ajustes; NeuroIA funciona igual sin cámara.")
        }
        else -> {
            writeCameraMode(cameraMode, CameraMode.OFF.name)
            writeCameraNotice(cameraNotice, "Sin cámara, NeuroIA funciona igual por texto y voz.")
        }
    }
}

/** Switches the camera off and records OFF as the selected mode. */
internal fun turnCameraOff(model: NeuroIaChatViewModel, mode: MutableState<String>) {
    writeCameraMode(mode, CameraMode.OFF.name)
    model.setCamera(CameraMode.OFF)
}

internal fun visionProviderFrom(container: AppContainer): VisionProvider = container.visionProvider()

internal fun turnCameraOn(
    model: NeuroIaChatViewModel,
    explicit: Boolean,
    chatState: State<ChatUiState>,
    preferences: State<AppPreferences>,
    hasCamera: Boolean,
    permission: RuntimePermission,
    cameraNotice: MutableState<String>,
    cameraMode: MutableState<String>,
    cameraFlow: MutableState<Boolean>,
    clinicalContext: Boolean,
) {
    // An unknown vision availability only triggers a refresh here and is not awaited, so the mode
    // choice below goes ahead without it.
    if (readChatState(chatState).visionAvailable == null) model.refreshVisionAvailability()
    // ANALYSIS is requested unless visual analysis consent is DECLINED, so an absent or undecided
    // consent still asks for analysis. startCamera falls back to PRESENCE_ONLY when that consent
    // is not GRANTED.
    val mode = if (explicit && readPreferences(preferences)?.visualAnalysisConsent != ConsentState.DECLINED) CameraMode.ANALYSIS else CameraMode.PRESENCE_ONLY
    requestCamera(hasCamera, permission, cameraNotice, cameraMode, preferences, cameraFlow, explicit, model, clinicalContext, chatState, mode)
}

private fun requestCamera(
    hasCamera: Boolean,
    permission: RuntimePermission,
    cameraNotice: MutableState<String>,
    cameraMode: MutableState<String>,
    preferences: State<AppPreferences>,
    cameraFlow: MutableState<Boolean>,
    explicit: Boolean,
    model: NeuroIaChatViewModel,
    clinicalContext: Boolean,
    chatState: State<ChatUiState>,
    mode: CameraMode,
) {
    writeCameraNotice(cameraNotice, null)
    // The requested mode is stored before the access check so that handleCameraPermission can read
    // it back when the permission result arrives later.
    writeCameraMode(cameraMode, mode.name)
    when (PresenceAccess.next(hasCamera, consentFor(preferences, mode), permission.status)) {
        PresenceStep.NO_CAMERA -> {
            writeCameraMode(cameraMode, CameraMode.OFF.name)
            writeCameraNotice(cameraNotice, "Este teléfono no tiene una cámara disponible. NeuroIA funciona igual por texto y voz.")
        }
        PresenceStep.EXPLAIN -> writeFlowFlag(cameraFlow, true)
        PresenceStep.ASK_PERMISSION -> permission.request()
        PresenceStep.OPEN_SETTINGS -> writeCameraNotice(cameraNotice, "El permiso de cámara está bloqueado para Psico Care. Puedes activarlo en Ajustes; NeuroIA funciona igual sin cámara.")
        PresenceStep.START -> startCamera(explicit, model, cameraNotice, preferences, clinicalContext, chatState, mode)
    }
}

internal fun handlePresenceSample(
    model: NeuroIaChatViewModel,
    speechSynthesizer: SpeechSynthesizer,
    speechTranscriber: SpeechTranscriber,
    result: PresenceResult,
) {
    model.onPresenceSample(
        result,
        speechRouteIdle = !micBusy(speechTranscriber) && speechSynthesizer.state.value !is SynthesisState.Speaking,
    )
}

internal fun handleMicButton(
    listening: Boolean,
    speechTranscriber: SpeechTranscriber,
    runtimePermission: RuntimePermission,
    preferences: State<AppPreferences>,
    showConsent: MutableState<Boolean>,
    screenVisible: AtomicBoolean,
    handler: Handler,
    speechSynthesizer: SpeechSynthesizer,
) {
    // A tap while listening only stops dictation and skips the consent and permission checks.
    if (listening) { speechTranscriber.stop(); return }
    when {
        // Dictation first needs the user's microphone consent.
        readPreferences(preferences)?.microphoneConsent != ConsentState.GRANTED -> writeDictationFlag(showConsent, true)
        // After a permanent denial, a request would not show the system dialog, so the app
        // settings are opened instead.
        !runtimePermission.isGranted -> if (runtimePermission.status == PermissionStatus.PERMANENTLY_DENIED)
            runtimePermission.openAppSettings() else runtimePermission.request()
        else -> startDictation(screenVisible, handler, speechSynthesizer, speechTranscriber)
    }
}

internal fun handleDictationPermission(
    screenVisible: AtomicBoolean,
    handler: Handler,
    speechSynthesizer: SpeechSynthesizer,
    speechTranscriber: SpeechTranscriber,
    notice: MutableState<String>,
    status: PermissionStatus,
) {
    when (status) {
        PermissionStatus.GRANTED -> startDictation(screenVisible, handler, speechSynthesizer, speechTranscriber)
        PermissionStatus.PERMANENTLY_DENIED -> writeNotice(notice, "El micrófono está bloqueado para Psico Care. Puedes activarlo en Ajustes o seguir escribiendo.")
        else -> writeNotice(notice, "Sin micrófono también puedes escribirle a NeuroIA.")
    }
}

/**
 * Starting counts as busy so a resume cannot start dictation again while a start is still in
 * progress.
 */
internal fun micBusy(transcriber: SpeechTranscriber): Boolean = when (transcriber.state.value) {
    is TranscriptionState.Listening, is TranscriptionState.Starting, is TranscriptionState.Transcribing -> true
    else -> false
}

// Waits briefly, then resumes listening if the turn policy allows it.
internal fun postResumeListening(
    handler: Handler,
    runtimePermission: RuntimePermission,
    screenVisible: AtomicBoolean,
    model: NeuroIaChatViewModel,
    preferences: State<AppPreferences>,
    speechTranscriber: SpeechTranscriber,
    speechSynthesizer: SpeechSynthesizer,
) {
    // The turn policy is evaluated when the 600 ms delay ends, not when it is posted.
    // startDictation and the stop and dispose paths clear this callback from the handler.
    handler.postDelayed(
        { resumeListeningIfAllowed(runtimePermission, screenVisible, model, preferences, speechTranscriber, handler, speechSynthesizer) },
        600L,
    )
}

internal fun resumeListeningIfAllowed(
    runtimePermission: RuntimePermission,
    screenVisible: AtomicBoolean,
    model: NeuroIaChatViewModel,
    preferences: State<AppPreferences>,
    speechTranscriber: SpeechTranscriber,
    handler: Handler,
    speechSynthesizer: SpeechSynthesizer,
) {
    // Missing preferences count as hands-free off and microphone consent not granted, so listening
    // does not resume.
    val shouldResume = AudioTurnPolicy.shouldResumeListening(
        handsFree = readPreferences(preferences)?.handsFree == true,
        microphoneGranted = readPreferences(preferences)?.microphoneConsent == ConsentState.GRANTED,
        permissionGranted = runtimePermission.isGranted,
        screenVisible = screenVisible.get(),
        sending = model.state.value.sending,
        transcriptionActive = micBusy(speechTranscriber),
    )
    if (shouldResume) {
        startDictation(screenVisible, handler, speechSynthesizer, speechTranscriber)
    }
}

/** Removes the observer and stops pending callbacks, dictation and speech. */
private fun DisposableEffectScope.onDisposeEffect(
    screenVisible: AtomicBoolean,
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver,
    handler: Handler,
    speechTranscriber: SpeechTranscriber,
    speechSynthesizer: SpeechSynthesizer,
): DisposableEffectResult = onDispose {
        // Disposal repeats the ON_STOP shutdown because the effect may leave composition without a
        // stop event.
        screenVisible.set(false)
        lifecycleOwner.lifecycle.removeObserver(observer)
        handler.removeCallbacksAndMessages(null)
        speechTranscriber.cancel()
        speechSynthesizer.stop()
}

private fun handleLifecycleEvent(
    screenVisible: AtomicBoolean,
    model: NeuroIaChatViewModel,
    handler: Handler,
    speechTranscriber: SpeechTranscriber,
    speechSynthesizer: SpeechSynthesizer,
    owner: LifecycleOwner,
    event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_START -> {
            // Visibility is set before the model calls so that any dictation triggered by them
            // passes the guard in startDictation.
            screenVisible.set(true)
            model.revalidate()
            model.onScreenStarted()
        }
        Lifecycle.Event.ON_STOP -> {
            // Visibility is cleared first so that callbacks racing with this stop see the screen
            // as hidden before the handler is cleared. removeCallbacksAndMessages(null) drops
            // every callback and message on this handler, not only dictation resumes.
            screenVisible.set(false)
            handler.removeCallbacksAndMessages(null)
            speechTranscriber.cancel()
            speechSynthesizer.stop()
            model.onScreenStopped()
        }
        else -> Unit
    }
}
