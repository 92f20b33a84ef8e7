package com.bririlia.demo.ui.screens.neuroia

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bririlia.demo.AppContainer
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.data.local.preferences.AppPreferences
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.feature.camera.CameraMode
import com.bririlia.demo.feature.camera.PresenceResult
import com.bririlia.demo.feature.camera.VisionProvider
import com.bririlia.demo.feature.camera.VisualFailure
import com.bririlia.demo.feature.speech.RecognitionMode
import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.feature.speech.SpeechTranscriber
import com.bririlia.demo.feature.speech.SynthesisState
import com.bririlia.demo.feature.speech.TranscriptionState
import com.bririlia.demo.feature.voice.AudioTurnPolicy
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.BririLiaBackground
import com.bririlia.demo.ui.components.ChatScrollFollow
import com.bririlia.demo.ui.components.ConsentSheet
import com.bririlia.demo.ui.components.DemoModeBanner
import com.bririlia.demo.ui.components.ErrorNotice
import com.bririlia.demo.ui.components.HistoryButton
import com.bririlia.demo.ui.components.RoundAssetButton
import com.bririlia.demo.ui.components.SpeakerToggle
import com.bririlia.demo.ui.components.StatusPill
import com.bririlia.demo.ui.components.SuggestionChip
import com.bririlia.demo.ui.components.SupportResourcesCard
import com.bririlia.demo.ui.components.rememberChatScrollFollow
import com.bririlia.demo.ui.navigation.AccountAccess
import com.bririlia.demo.ui.navigation.ConversationHistory
import com.bririlia.demo.ui.navigation.HumanConnection
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.permissions.PermissionStatus
import com.bririlia.demo.ui.permissions.RuntimePermission
import com.bririlia.demo.ui.permissions.rememberRuntimePermission
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Texto usado cuando el permiso de cámara está denegado de forma permanente. */
private const val CAMERA_BLOCKED =
    "El permiso de cámara está bloqueado para Psico Care. Puedes activarlo en Ajustes; " +
        "NeuroIA funciona igual sin cámara."

/** Título visible de cada modo de NeuroIA. */
private fun modeTitle(mode: NeuroIaMode): String = when (mode) {
    // Modes that have no branch here, GENERAL_SUPPORT among them, reach the else branch and show
    // the plain "NeuroIA" title.
    NeuroIaMode.GROUNDING -> "Pausa consciente"
    NeuroIaMode.BREATHING -> "Respira con NeuroIA"
    NeuroIaMode.JOURNAL_REFLECTION -> "Reflexión de diario"
    NeuroIaMode.EXPOSURE_SUPPORT -> "Apoyo para tu reto"
    NeuroIaMode.HUMAN_CONNECTION -> "Hablar con alguien"
    else -> "NeuroIA"
}

/**
 * Pantalla del chat de NeuroIA. Expone presencia, cámara, análisis visual y voz como
 * capacidades explícitas del mismo espacio conversacional, cada una con su consentimiento.
 * Sin consentimiento (o sin permiso/cámara) todo sigue funcionando por texto.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun NeuroIaChatScreen(
    mode: String,
    journalEntryId: Long,
    navigator: Navigator,
    conversationId: String? = null,
    fresh: Boolean = false,
) {
    // A wire string that matches no NeuroIaMode does not fail. It falls back to GENERAL_SUPPORT,
    // so an unknown value such as "xyz" opens the general chat.
    val resolved = NeuroIaMode.entries.find { it.wire == mode } ?: NeuroIaMode.GENERAL_SUPPORT
    // A journalEntryId of zero or more always wins over the mode argument and forces
    // JOURNAL_REFLECTION. A negative id therefore means no journal entry. For example, mode
    // "breathing" with entry 7 still opens a journal reflection.
    val effectiveMode = if (journalEntryId >= 0) NeuroIaMode.JOURNAL_REFLECTION else resolved

    val container = LocalAppContainer.current
    // The key combines the effective mode, the entry id, the conversation id (empty when null) and
    // the fresh flag. Each distinct combination gets its own view model in the store. Reopening
    // with fresh = true or with another conversation therefore never reuses earlier chat state.
    // Entry 5 with no conversation and fresh false gives a key ending in "-5--false".
    val viewModel: NeuroIaChatViewModel = viewModel(
        key = "chat-${effectiveMode.wire}-$journalEntryId-${conversationId.orEmpty()}-$fresh",
        factory = viewModelFactory {
            // The initializer runs only when no view model exists yet for the key. At that moment
            // it reads the container's repositories and the anonymous check, so a later profile
            // change does not rebuild an existing view model.
            initializer {
                NeuroIaChatViewModel(
                    mode = effectiveMode,
                    journalEntryId = journalEntryId,
                    neuroIa = container.neuroIa,
                    conversations = container.conversations,
                    journal = container.journal,
                    settings = container.settings,
                    conversationId = conversationId,
                    newConversation = fresh,
                    // Los perfiles anónimos no reciben análisis visual.
                    vision = if (container.profile.isAnonymous()) null else container.vision,
                )
            }
        },
    )
    // The State holder is kept apart from the delegated value. Helpers and callbacks such as
    // togglePreview and NeuroIaChatLazyContent receive the holder and read its latest value when
    // they run, not the snapshot from this composition.
    val chatState = viewModel.state.collectAsStateWithLifecycle()
    val state by chatState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial value is null, so preferences stays null until the first emission. Every check
    // below uses safe calls: a consent compared with GRANTED reads as not granted, and
    // autoSendDictation reads as off until preferences load.
    val preferencesState = container.settings.preferences.collectAsStateWithLifecycle(initialValue = null)
    val preferences by preferencesState

    // Dictado y lectura en voz alta bajo demanda. Se crean una vez por pantalla.
    val speechTranscriber = remember { SpeechTranscriber(context) }
    // Both speech objects are remembered once per screen instance. The dispose handler installed
    // below stops them, but this function never recreates them while the screen stays in
    // composition.
    val speechSynthesizer = remember { SpeechSynthesizer(context) }
    // Indica que la voz está leyendo una nota de la cámara, para cortarla si la cámara se apaga.
    var readingCameraNote by remember { mutableStateOf(false) }
    // The transcription state drives three things: the recording flag, the mic button label and
    // the autosend effect. Each Result or Error is handled once and then consumed.
    val transcription by speechTranscriber.state.collectAsStateWithLifecycle()
    val ttsState by speechSynthesizer.state.collectAsStateWithLifecycle()

    // Aplica la voz y la velocidad que el usuario eligió a la síntesis: al abrir el chat y al cambiarlas
    // en Preferencias.
    LaunchedEffect(preferences?.ttsVoice, preferences?.ttsRate) {
        // Nothing is applied while preferences are null. Keying on voice and rate re-runs this
        // only when one of those two values changes, not on every preference emission.
        preferences?.let { speechSynthesizer.setPreferences(it.ttsVoice, it.ttsRate) }
    }

    // Pausa el micrófono y la lectura en voz alta cuando la app pasa a segundo plano.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Visibilidad leída desde callbacks que corren fuera de la composición.
    val visible = remember {
        // This is an AtomicBoolean because Handler runnables and lifecycle callbacks read it
        // outside composition. It is seeded from the current lifecycle state so that code running
        // before the first ON_START or ON_STOP event sees the right visibility.
        AtomicBoolean(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    // A single main-looper Handler carries every posted dictation start and the delayed resume.
    // Because they all share it, removeCallbacksAndMessages(null) on stop or dispose cancels all
    // pending work at once.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Keyed on the lifecycle owner: if the owner changes, the old observer is removed through the
    // dispose handler and a new one is registered.
    DisposableEffect(lifecycleOwner) {
        createLifecycleEffect(lifecycleOwner, visible, viewModel, handler, speechTranscriber, speechSynthesizer, this)
    }

    var showMicConsent by remember { mutableStateOf(false) }
    // The notice is kept as a MutableState, not only as a delegate, so the same holder can be
    // handed to the list content, which renders it as a permission error item.
    val micNoticeState = remember { mutableStateOf<String?>(null) }
    var micNotice by micNoticeState
    var showNewChatDialog by remember { mutableStateOf(false) }

    // Permiso de micrófono (solo al pulsar el micrófono).
    val micPermission = rememberRuntimePermission(Manifest.permission.RECORD_AUDIO) { status ->
        when (status) {
            // On grant, the microphone is not opened directly. The start is posted to the shared
            // handler and checks visibility again when it runs. A grant that lands after the
            // screen stopped therefore does nothing, and an ON_STOP in between clears the post.
            PermissionStatus.GRANTED -> {
                micNotice = null
                handler.post {
                    if (visible.get()) {
                        speechSynthesizer.stop()
                        speechTranscriber.listen(RecognitionMode.ON_DEVICE)
                    }
                }
            }
            // A permanent denial gets its own text. permissionErrorItem adds an "Abrir ajustes"
            // action only when the permission status is PERMANENTLY_DENIED, so only this case
            // offers a way out to Settings.
            PermissionStatus.PERMANENTLY_DENIED -> micNotice =
                "El permiso de micrófono está bloqueado. Puedes activarlo en Ajustes; " +
                    "NeuroIA funciona igual por texto."
            else -> micNotice = "Sin permiso de micrófono puedes seguir escribiendo."
        }
    }
    // This clears any mic notice as soon as the permission reads as granted, for example after the
    // user returns from system Settings, even when the request callback never fired.
    LaunchedEffect(micPermission.status) {
        if (micPermission.isGranted) micNotice = null
    }

    // Vuelve a escuchar tras una respuesta cuando el dictado se envía solo.
    val scheduleResume: () -> Unit = {
        handler.post {
            // Every condition is read when the runnable runs, not when it was posted. That covers
            // visibility, permission, the autosend preference, the view model's current sending
            // flag and the synthesizer's live state, so a resume queued during a reply is skipped
            // if a new send or speech started meanwhile.
            if (visible.get() && micPermission.isGranted && preferences?.autoSendDictation == true &&
                !viewModel.state.value.sending && !speechSynthesizer.state.value.isActive
            ) {
                // Resuming uses the same on-device recognition mode as a manual tap on the mic.
                speechTranscriber.listen(RecognitionMode.ON_DEVICE)
            }
        }
    }

    // The camera hardware check runs once per screen and is remembered. When false, the top bar
    // hides the camera button and the chip is disabled through cameraAllowed.
    val hasCamera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    // This flag shows the camera consent sheet. It is also passed to the list content as
    // cameraResultState, which lets the "Cámara (opcional)" chip open the same sheet.
    val cameraConsentState = remember { mutableStateOf(false) }
    var showCameraConsent by cameraConsentState
    val presenceNoticeState = remember { mutableStateOf<String?>(null) }
    var presenceNotice by presenceNoticeState
    // El modo de cámara pedido persiste a través de la rotación.
    val cameraWantedState = rememberSaveable { initialCameraModeState() }
    var cameraWantedName by cameraWantedState
    // valueOf throws on an unknown name. Every write in this screen stores a CameraMode .name, so
    // the round trip holds.
    val cameraWanted = CameraMode.valueOf(cameraWantedName)
    val isAnonymous = container.profile.isAnonymous()
    val accountProfile = !isAnonymous
    // visionAvailable is a nullable Boolean. Here null (not yet known) counts as unavailable, the
    // same as false, and anonymous profiles never count as available.
    val visionAvailableForUi = !isAnonymous && (state.visionAvailable == true)

    // Consentimiento que pide cada modo de cámara.
    fun consentFor(wanted: CameraMode): ConsentState? =
        if (wanted == CameraMode.ANALYSIS) preferences?.visualAnalysisConsent else preferences?.presenceConsent

    // Enciende la cámara; el análisis solo si se ofrece y está consentido.
    fun startCamera(wanted: CameraMode) {
        // Analysis needs three things together: the request was for ANALYSIS, vision is offered to
        // this profile, and the stored visual consent is GRANTED. Anything less starts the camera
        // for presence only.
        val analysis = wanted == CameraMode.ANALYSIS && visionAvailableForUi &&
            preferences?.visualAnalysisConsent == ConsentState.GRANTED
        // The downgrade notice appears only for account profiles whose vision is known to be off
        // (false). With visionAvailable still null, or with consent missing, the camera falls back
        // to PRESENCE_ONLY silently. For example, ANALYSIS wanted with visionAvailable false shows
        // the notice and starts PRESENCE_ONLY.
        if (wanted == CameraMode.ANALYSIS && !analysis && accountProfile && state.visionAvailable == false) {
            presenceNotice = "El análisis visual no está disponible ahora; la cámara queda solo para presencia."
        }
        // Only this call and the sync effect below move the view model into a running camera mode
        // from this screen.
        viewModel.setCamera(if (analysis) CameraMode.ANALYSIS else CameraMode.PRESENCE_ONLY)
    }

    // Permiso de cámara (solo al encender la cámara).
    val cameraPermission = rememberRuntimePermission(Manifest.permission.CAMERA) { status ->
        when (status) {
            PermissionStatus.GRANTED -> {
                // The wanted mode is read at callback time, so a permission request started from
                // the consent sheet or the chip resumes with whatever mode was asked for. If the
                // user switched the camera off in the meantime (OFF), nothing starts.
                val wanted = CameraMode.valueOf(cameraWantedName)
                if (wanted != CameraMode.OFF) {
                    presenceNotice = null
                    startCamera(wanted)
                }
            }
            // A permanent denial resets the wanted mode to OFF. The sync effect's restart check
            // then stops trying, and the blocked notice offers Settings through the status item.
            PermissionStatus.PERMANENTLY_DENIED -> {
                cameraWantedName = CameraMode.OFF.name
                presenceNotice = CAMERA_BLOCKED
            }
            else -> cameraWantedName = CameraMode.OFF.name
        }
    }

    // Mantiene la cámara en línea con el permiso y los consentimientos, también al volver de Ajustes o Privacidad.
    LaunchedEffect(
        cameraPermission.status,
        preferences?.presenceConsent,
        preferences?.visualAnalysisConsent,
        state.visionAvailable,
    ) {
        // The effect does nothing until preferences have loaded, so a null preference object never
        // turns the camera off or on.
        val presenceConsent = preferences?.presenceConsent ?: return@LaunchedEffect
        // The branches are checked in this order: lost permission, then presence consent
        // withdrawn, then analysis consent withdrawn, then restart on return. Only one of them
        // acts in each pass.
        if (state.presenceOn && !cameraPermission.isGranted) {
            viewModel.setCamera(CameraMode.OFF)
            // Unlike the consent branch below, this branch leaves the wanted mode as it is. The
            // wanted mode stays available to the restart check in the last branch once the
            // permission is granted again.
            presenceNotice =
                "La cámara se apagó porque el permiso ya no está concedido. NeuroIA sigue disponible por texto y voz."
        } else if (state.presenceOn && presenceConsent == ConsentState.DECLINED) {
            // Withdrawing presence consent clears the wanted mode too, so coming back to the
            // screen does not restart the camera without a new consent.
            cameraWantedName = CameraMode.OFF.name
            viewModel.setCamera(CameraMode.OFF)
            presenceNotice = "La cámara se apagó porque retiraste el permiso de cámara en Privacidad."
        } else {
            // The camera runs in ANALYSIS but the stored visual consent is no longer GRANTED
            // (declined, or never set). The camera is lowered to presence only instead of being
            // switched off.
            if (state.camera == CameraMode.ANALYSIS &&
                preferences?.visualAnalysisConsent != ConsentState.GRANTED
            ) {
                // The wanted mode is lowered too, so a later restart does not ask for analysis again.
                cameraWantedName = CameraMode.PRESENCE_ONLY.name
                viewModel.setCamera(CameraMode.PRESENCE_ONLY, null)
                presenceNotice =
                    "El análisis visual se desactivó: ya no se envían imágenes. La cámara sigue solo para presencia."
                // Returning here skips the restart check in the same pass. The next pass then sees
                // PRESENCE_ONLY already running.
                return@LaunchedEffect
            }
            // The camera restarts only when it is off now and PresenceAccess.startAfterReturning
            // agrees, given four things: a mode is wanted, the hardware exists, the consent for
            // that mode, and the permission status. This is how the camera comes back after
            // Settings or Privacy.
            if (!state.presenceOn &&
                PresenceAccess.startAfterReturning(
                    cameraWanted != CameraMode.OFF,
                    hasCamera,
                    consentFor(cameraWanted),
                    cameraPermission.status,
                )
            ) {
                presenceNotice = null
                startCamera(cameraWanted)
            }
        }
    }

    // This gate decides whether the camera composable exists at all. When it turns false,
    // rememberChatCamera leaves composition and the preview host becomes null.
    val cameraMayRun = PresenceAccess.cameraMayRun(
        state.presenceOn,
        hasCamera,
        preferences?.presenceConsent,
        cameraPermission.status,
    )
    // Analysis counts as active only when the view model's mode is ANALYSIS and the stored visual
    // consent is GRANTED. Otherwise the sampler argument is null.
    val analysisActive = state.camera == CameraMode.ANALYSIS &&
        preferences?.visualAnalysisConsent == ConsentState.GRANTED
    // The lambdas map camera callbacks onto the view model. A camera error also resets the wanted
    // mode to OFF, so the sync effect does not keep reopening a failing camera.
    val previewHost = if (cameraMayRun) {
        rememberChatCamera(
            visionProvider = { container.vision },
            sampler = if (analysisActive) viewModel.frameSampler else null,
            onPresence = { result ->
                handlePresenceSample(viewModel, speechSynthesizer, speechTranscriber, result)
                if (!result.present) {
                    // When a sample reports nobody present, speech and any dictation in progress
                    // are cut. This happens after the sample has been forwarded with the
                    // speech-route flag from before the cut.
                    speechSynthesizer.stop()
                    speechTranscriber.cancel()
                }
            },
            onFrame = viewModel::onCameraFrame,
            onSilence = viewModel::onSceneUnchanged,
            onError = {
                cameraWantedName = CameraMode.OFF.name
                viewModel.setCamera(CameraMode.OFF)
                presenceNotice = "No se pudo abrir la cámara. NeuroIA sigue disponible por texto y voz."
            },
        )
    } else {
        // With no camera allowed, null flows to CameraIndicator, which then never shows a preview.
        null
    }

    // Autoenvío: si al recibir una transcripción el compositor estaba vacío y `autoSendDictation` está
    // activo, se envía sola; si no, queda en el compositor para revisarla.
    LaunchedEffect(transcription) {
        // Each new transcription state triggers one pass. Results and errors are consumed after
        // they are handled, and other states such as Listening are ignored here.
        when (val result = transcription) {
            is TranscriptionState.Result -> {
                // Emptiness is read before onTranscript changes the input. With an empty composer
                // and autosend on, dictating "hola" sends at once. If "ya escribí" was already
                // typed, the dictation is added for review and not sent.
                val wasEmpty = viewModel.state.value.input.isBlank()
                viewModel.onTranscript(result.text)
                speechTranscriber.consume()
                // Autosend is also skipped while a reply is still pending, so one dictation never
                // produces two overlapping sends.
                if (preferences?.autoSendDictation == true && wasEmpty && !viewModel.state.value.sending) {
                    micNotice = null
                    viewModel.send()
                }
            }
            is TranscriptionState.Error -> {
                // An error shows the error's message as the mic notice. consume() follows so the
                // same error is not handled again.
                micNotice = result.error.message
                speechTranscriber.consume()
            }
            else -> Unit
        }
    }

    // Eventos puntuales del view model (lectura en voz alta y navegación).
    LaunchedEffect(Unit) {
        // Events are collected once for the screen's lifetime through the Unit key. Callbacks
        // inside read the current state through delegates and holders.
        viewModel.events.collect { event ->
            when (event) {
                is ChatEvent.Speak -> {
                    // Speech plays only while the screen is visible. scheduleResume runs either
                    // way, and its posted check again requires visibility and an idle synthesizer.
                    if (visible.get()) {
                        speechTranscriber.cancel()
                        // The flag is set only for notes the view model marks as camera notes
                        // while companion mode is on. The effect below uses it to cut speech when
                        // the companion stops.
                        readingCameraNote = event.cameraNote && state.cameraCompanion
                        speechSynthesizer.speak(event.text, event.messageId)
                    }
                    // Resuming here works alongside the Finished-state effect: each path checks
                    // its own conditions when it runs.
                    scheduleResume()
                }
                is ChatEvent.Navigate -> navigator.navigate(event.route)
                else -> Unit
            }
        }
    }

    // Corta la lectura de una nota de la cámara cuando la cámara deja de acompañar.
    LaunchedEffect(state.cameraCompanion, state.presenceOn) {
        // Either companion mode off or the camera off is enough to stop a camera note being read.
        // Ordinary replies are not affected because readingCameraNote stays false for them.
        if ((!state.cameraCompanion || !state.presenceOn) && readingCameraNote) {
            speechSynthesizer.stop()
            readingCameraNote = false
        }
    }

    // Starting, Listening and Transcribing all count as recording. This is the same set micBusy
    // uses, so the mic button shows "Detener" from the moment a start is requested.
    val recording = transcription is TranscriptionState.Listening ||
        transcription is TranscriptionState.Starting ||
        transcription is TranscriptionState.Transcribing
    // The order matters. A tap while recording always stops. Otherwise consent comes first, then
    // the permission, and listening starts only when both are in place, posted through the handler
    // and checked for visibility.
    val onMicClick: () -> Unit = {
        if (recording) {
            speechTranscriber.stop()
        } else if (preferences?.microphoneConsent != ConsentState.GRANTED) {
            showMicConsent = true
        } else if (micPermission.isGranted) {
            handler.post {
                if (visible.get()) {
                    speechSynthesizer.stop()
                    speechTranscriber.listen(RecognitionMode.ON_DEVICE)
                }
            }
        } else {
            micPermission.request()
        }
    }
    // El chip "Cámara (opcional)" pide el mismo modo que el botón de la barra superior.
    val cameraChipPending = remember { mutableStateOf(false) }
    // The chip only raises this flag. The effect lowers it again and picks the wanted mode with
    // the same rule as the top-bar button: ANALYSIS when vision is offered to this profile,
    // PRESENCE_ONLY otherwise.
    LaunchedEffect(cameraChipPending.value) {
        if (cameraChipPending.value) {
            cameraChipPending.value = false
            cameraWantedName = if (visionAvailableForUi) CameraMode.ANALYSIS.name else CameraMode.PRESENCE_ONLY.name
        }
    }
    // The delete confirmation flag is shared by the trash button in NeuroIaTopBarActions and the
    // dialog at the end of this function.
    val deleteDialogState = remember { mutableStateOf(false) }
    // Manos libres: al terminar de leer una respuesta, vuelve a escuchar si la política de turnos lo permite.
    val loadedPreferences = remember { derivedStateOf { preferencesState.value ?: AppPreferences() } }
    // When speech reaches Finished, a resume is scheduled after a short delay. loadedPreferences
    // replaces not-yet-loaded preferences with AppPreferences() defaults, so the turn policy
    // always gets a value.
    LaunchedEffect(ttsState) {
        if (ttsState is SynthesisState.Finished) {
            postResumeListening(handler, micPermission, visible, viewModel, loadedPreferences, speechTranscriber, speechSynthesizer)
        }
    }
    // The list state is remembered (not saved) and is shared by the LazyColumn and the
    // scroll-follow helper.
    val listState = rememberLazyListState()
    // Elementos de la lista: cabecera y pie fijos más los opcionales, para seguir el final del chat.
    val itemCount = state.messages.size + 2 +
        state.presenceNotes.size +
        (if (state.loaded && state.messages.isEmpty()) 1 else 0) +
        (if (state.sending) 1 else 0) +
        (if (state.supportResources.isNotEmpty()) 1 else 0) +
        (if (state.suggestHuman) 1 else 0) +
        (if (state.error != null) 1 else 0) +
        (if (micNotice != null) 1 else 0)
    val messages = state.messages
    // Null when the chat has no user message yet. Scroll following uses it to notice a new user
    // turn.
    val lastUserMessageId = messages.lastOrNull { it.role == ChatRole.USER }?.messageId
    // itemCount mirrors what NeuroIaChatLazyContent emits: 2 fixed items (status header and
    // closing notice) plus messages, presence notes and each optional row. Three messages and one
    // presence note with nothing else give 3 + 2 + 1 = 6. Adding a row to the list without
    // counting it here would make following miss that change.
    rememberChatScrollFollow(
        listState = listState,
        messageCount = itemCount,
        lastUserMessageId = lastUserMessageId,
        lastMessageIsUser = messages.lastOrNull()?.role == ChatRole.USER,
        sending = state.sending,
    )
    // testTagsAsResourceId exposes the Compose test tag "screen:NeuroIA" as a resource id, so
    // view-based UI tools can find this screen.
    BririLiaBackground(
        modifier = Modifier
            .semantics { testTagsAsResourceId = true }
            .testTag("screen:NeuroIA"),
    ) {
        // The column stacks four parts from top to bottom: the title row, the actions row, the
        // optional camera strip, and a weighted list, followed by the composer at the bottom.
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = { navigator.back() }) { Text("Volver") }
                // The title comes from the view model's mode, not from the navigation argument, so
                // a journal entry shows the journal title even when another mode was asked for.
                Text(text = modeTitle(state.mode), modifier = Modifier.weight(1f))
                // Devices without a camera get no camera button. The chip in the list is also
                // disabled through cameraAllowed.
                if (hasCamera) {
                    TextButton(
                        onClick = {
                            if (state.presenceOn) {
                                // Turning off also sets the wanted mode to OFF, which keeps the
                                // sync effect's restart check from switching the camera straight
                                // back on.
                                cameraWantedName = CameraMode.OFF.name
                                viewModel.setCamera(CameraMode.OFF)
                            } else {
                                // Turning on never calls setCamera here. It records the wanted
                                // mode and opens the consent sheet, and the sheet then asks for
                                // the permission if needed.
                                cameraWantedName = if (visionAvailableForUi) {
                                    CameraMode.ANALYSIS.name
                                } else {
                                    CameraMode.PRESENCE_ONLY.name
                                }
                                showCameraConsent = true
                            }
                        },
                    ) { Text(if (state.presenceOn) "Apagar cámara" else "Cámara") }
                }
                TextButton(onClick = { showNewChatDialog = true }) { Text("Nueva") }
            }
            // Voz, historial y borrar, bajo la fila del título para que quepa en pantallas estrechas.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row receives the state holder, not a snapshot, so the speaker toggle reads
                // the current spokenResponses value when tapped.
                NeuroIaTopBarActions(chatState, viewModel, navigator, speechSynthesizer, deleteDialogState)
            }
            // The strip exists only while the camera is on. Its off button also resets the wanted
            // mode through turnCameraOff.
            if (state.presenceOn) {
                // The visual line is passed as a lambda, so CameraIndicator re-reads the view
                // model's text on its own one-second tick.
                CameraIndicator(
                    state = state,
                    visualLine = cameraCaption(viewModel),
                    onTogglePreview = { viewModel.togglePreview(chatState) },
                    onTurnOff = { turnCameraOff(viewModel, cameraWantedState) },
                    onToggleCompanion = { viewModel.toggleCameraCompanion(chatState) },
                    previewHost = previewHost,
                )
            }
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The same consent-sheet flag goes in as both cameraState and cameraResultState.
                // The chip action writes through the second to open the sheet.
                NeuroIaChatLazyContent(
                    state = chatState,
                    model = viewModel,
                    cameraAllowed = hasCamera,
                    cameraState = cameraConsentState,
                    pendingCamera = cameraChipPending,
                    cameraPermission = cameraPermission,
                    attachmentsEnabled = true,
                    cameraRequested = cameraWanted != CameraMode.OFF,
                    permissionMessageState = presenceNoticeState,
                    cameraResultState = cameraConsentState,
                    navigator = navigator,
                    micNoticeState = micNoticeState,
                    micPermission = micPermission,
                )
            }
            // The stop button appears only while the synthesizer reports an active state.
            if (ttsState.isActive) {
                TextButton(onClick = speechSynthesizer::stop) { Text("Dejar de leer") }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Typing is blocked while the microphone is recording, so a transcript does not
                // race with keyboard edits.
                OutlinedTextField(
                    value = state.input,
                    onValueChange = viewModel::onInputChange,
                    modifier = Modifier.weight(1f),
                    enabled = !recording,
                )
                // The label follows the same recording flag that onMicClick uses to decide between
                // stopping and starting.
                TextButton(onClick = onMicClick) { Text(if (recording) "Detener" else "Dictar") }
                // Sending is disabled while a reply is pending or when the input is blank or
                // whitespace only.
                TextButton(
                    onClick = { viewModel.send() },
                    enabled = !state.sending && state.input.isNotBlank(),
                ) { Text("Enviar") }
            }
        }
    }

    // Consentimiento de cámara: presencia sola o con análisis visual.
    if (showCameraConsent) {
        // The flow is analysis only when the wanted mode is ANALYSIS and vision is offered to this
        // profile. Otherwise the sheet explains presence only.
        val analysisFlow = cameraWanted == CameraMode.ANALYSIS && visionAvailableForUi
        // The sheet has three exits: confirm for the main flow, a secondary presence-only option
        // that appears only in the analysis flow, and dismiss, which clears the request.
        ConsentSheet(
            title = if (analysisFlow) "Cámara y análisis visual" else "Presencia con cámara",
            bullets = if (analysisFlow) {
                // The analysis flow uses the fixed analysis bullet list.
                CameraCopy.ANALYSIS_POINTS
            } else {
                // In the presence flow, the bullets change when the profile is anonymous or vision
                // is known to be off. The flag is false while visionAvailable is still null.
                CameraCopy.presencePoints(isAnonymous || state.visionAvailable == false)
            },
            confirmLabel = if (analysisFlow) "Activar con análisis visual" else "Activar la cámara",
            onConfirm = {
                showCameraConsent = false
                val saving = scope.launch {
                    // The consent writes are asynchronous and setCamera waits for both, so the
                    // sync effect never sees ANALYSIS while only the presence consent is read back.
                    container.settings.setPresenceConsent(ConsentState.GRANTED)
                    // The visual consent is written only in the analysis flow. The presence
                    // consent is written first in both flows.
                    if (analysisFlow) container.settings.setVisualAnalysisConsent(ConsentState.GRANTED)
                }
                if (cameraPermission.isGranted) {
                    // With the permission already granted, the notice is cleared and the camera
                    // starts only after the consent writes finish.
                    presenceNotice = null
                    scope.launch {
                        // Waiting on the saving job keeps setCamera(ANALYSIS) from running before
                        // both consents are stored.
                        saving.join()
                        // The mode follows the flow computed when the sheet was shown.
                        viewModel.setCamera(if (analysisFlow) CameraMode.ANALYSIS else CameraMode.PRESENCE_ONLY)
                    }
                } else if (cameraPermission.status == PermissionStatus.PERMANENTLY_DENIED) {
                    // With a permanent denial, the stored consent is still saved but the camera
                    // cannot start, so only the blocked notice is shown.
                    presenceNotice = CAMERA_BLOCKED
                } else {
                    // Otherwise the system prompt is shown. The permission callback then starts
                    // the camera from the wanted mode recorded before the sheet opened.
                    cameraPermission.request()
                }
            },
            onDismiss = {
                showCameraConsent = false
                cameraWantedName = CameraMode.OFF.name
                if (preferences?.presenceConsent == null) {
                    // DECLINED is stored only when no presence answer exists. That is also the
                    // case when preferences have not loaded yet. An earlier GRANTED is never
                    // overwritten by a dismiss.
                    scope.launch { container.settings.setPresenceConsent(ConsentState.DECLINED) }
                }
            },
            secondaryTitle = if (analysisFlow) "Solo presencia (sin enviar imágenes)" else null,
            onSecondary = {
                showCameraConsent = false
                cameraWantedName = CameraMode.PRESENCE_ONLY.name
                scope.launch { container.settings.setPresenceConsent(ConsentState.GRANTED) }
                if (cameraPermission.isGranted) {
                    // The secondary path starts presence at once and does not wait for the consent
                    // write. No analysis consent is involved, so the sync effect has nothing to
                    // lower.
                    presenceNotice = null
                    // The secondary path also set the wanted mode to PRESENCE_ONLY above, so later
                    // restarts ask for presence only.
                    viewModel.setCamera(CameraMode.PRESENCE_ONLY)
                } else if (cameraPermission.status == PermissionStatus.PERMANENTLY_DENIED) {
                    presenceNotice = CAMERA_BLOCKED
                } else {
                    // If the permission is missing, the callback later reads PRESENCE_ONLY from
                    // the wanted mode and starts that mode.
                    cameraPermission.request()
                }
            },
        )
    }

    // Consentimiento de micrófono y voz.
    if (showMicConsent) {
        // The bullets are worded from the transcriber's planned mode: on-device recognition or the
        // phone's speech service.
        val onDevice = speechTranscriber.plannedMode() == RecognitionMode.ON_DEVICE
        // The autosend bullet reads the current preference, so the sheet describes what will
        // actually happen with the next dictation.
        val autoSend = preferences?.autoSendDictation == true
        ConsentSheet(
            title = "Hablarle a NeuroIA",
            bullets = listOf(
                "El micrófono solo se usa mientras dictas un mensaje; Psico Care no graba ni guarda audio.",
                if (onDevice) {
                    "El reconocimiento de voz se hace en tu teléfono."
                } else {
                    "El reconocimiento lo hace el servicio de voz de tu teléfono, que puede usar internet."
                },
                if (autoSend) {
                    "Lo que dictes se enviará al terminar de hablar (puedes cambiarlo en Preferencias)."
                } else {
                    "Verás el texto antes de enviarlo y podrás corregirlo."
                },
                "Si prefieres no usar el micrófono, puedes seguir escribiendo.",
            ),
            confirmLabel = "Usar el micrófono",
            onConfirm = {
                showMicConsent = false
                scope.launch { container.settings.setMicrophoneConsent(ConsentState.GRANTED) }
                if (micPermission.isGranted) {
                    // As in the other mic paths, the start is posted and checks visibility again
                    // before stopping speech and listening.
                    handler.post {
                        if (visible.get()) {
                            speechSynthesizer.stop()
                            speechTranscriber.listen(RecognitionMode.ON_DEVICE)
                        }
                    }
                } else {
                    // Without the permission, the system prompt is shown. The grant callback then
                    // starts listening.
                    micPermission.request()
                }
            },
            onDismiss = {
                showMicConsent = false
                scope.launch { container.settings.setMicrophoneConsent(ConsentState.DECLINED) }
            },
        )
    }

    // Starting a new conversation asks first. The text warns when a reply in progress will be
    // thrown away.
    if (showNewChatDialog) {
        // Confirm closes the dialog before calling startNewConversation, so the dialog never shows
        // over the reset state.
        AlertDialog(
            onDismissRequest = { showNewChatDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showNewChatDialog = false
                        viewModel.startNewConversation()
                    },
                ) { Text("Empezar") }
            },
            dismissButton = {
                TextButton(onClick = { showNewChatDialog = false }) { Text("Cancelar") }
            },
            title = { Text("¿Empezar una conversación nueva?") },
            text = {
                Text(
                    if (state.sending) {
                        "NeuroIA está respondiendo; esa respuesta se descartará."
                    } else {
                        "La conversación actual queda guardada en tu historial."
                    },
                )
            },
            containerColor = BririLiaColors.cardSolid,
        )
    }

    // The delete dialog reads the shared flag holder. Its buttons close it through
    // setShowDeleteDialog.
    if (deleteDialogState.value) {
        // The body text depends on keptInAccount, so the warning names the account or only this
        // phone.
        AlertDialog(
            onDismissRequest = { deleteDialogState.value = false },
            confirmButton = { DeleteConversationButton(viewModel, deleteDialogState) },
            dismissButton = { CancelDeleteButton(deleteDialogState) },
            title = { Text("¿Borrar esta conversación?") },
            text = { DeleteDialogText(chatState) },
            containerColor = BririLiaColors.cardSolid,
        )
    }
}

/**
 * Reads a Boolean flag holder without subscribing through a delegate.
 */
private fun readToggle(state: MutableState<Boolean>): Boolean = state.value
/**
 * Writes a Boolean flag holder.
 */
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
    // The observer only forwards events. Visibility, cancellation and view model notifications all
    // live in handleLifecycleEvent.
    val observer = LifecycleEventObserver { owner, event ->
        handleLifecycleEvent(screenVisible, model, handler, speechTranscriber, speechSynthesizer, owner, event)
    }
    // Adding the observer brings it up to the owner's current state, so a screen that is already
    // started also receives ON_START.
    lifecycleOwner.lifecycle.addObserver(observer)
    // The dispose result undoes the registration and silences the screen's audio. It is returned
    // to DisposableEffect, which calls it when the key changes or the screen leaves.
    return scope.onDisposeEffect(screenVisible, lifecycleOwner, observer, handler, speechTranscriber, speechSynthesizer)
}

/**
 * Starts listening at once, unlike the posted starts in the screen. It is a no-op when the screen
 * is not visible.
 */
private fun startDictation(
    screenVisible: AtomicBoolean,
    handler: Handler,
    speechSynthesizer: SpeechSynthesizer,
    speechTranscriber: SpeechTranscriber,
) {
    if (!screenVisible.get()) return
    // Clearing the handler first drops any queued start or delayed resume, so no second listen()
    // fires after this one.
    handler.removeCallbacksAndMessages(null)
    // Speech is stopped before listening, so the microphone does not pick up the app's own voice.
    speechSynthesizer.stop()
    speechTranscriber.listen(RecognitionMode.ON_DEVICE)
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
 * Seeds the saveable wanted-mode holder with OFF.
 */
internal fun initialCameraModeState(): MutableState<String> = mutableStateOf(CameraMode.OFF.name)

private fun readCameraModeName(state: MutableState<String>): String = state.value
/**
 * Returns the reason passed to setCamera for presence-only mode. A false first argument gives
 * ACCOUNT. Otherwise, vision known to be off gives DISABLED. Vision that is available or still
 * unknown (null) gives no reason.
 */
private fun presenceOnlyReason(explicit: Boolean, state: State<ChatUiState>): VisualFailure? = when {
    !explicit -> VisualFailure.ACCOUNT
    screenState(state).visionAvailable == false -> VisualFailure.DISABLED
    else -> null
}

/**
 * Returns the presence consent for any mode, except that a GRANTED presence consent with ANALYSIS
 * asked for returns the visual-analysis consent instead. For example, presence GRANTED and
 * analysis null gives null, and presence DECLINED gives DECLINED for both modes.
 */
private fun consentFor(state: State<AppPreferences>, mode: CameraMode): ConsentState? = readPreferences(state)?.presenceConsent?.let {
    if (it == ConsentState.GRANTED && mode == CameraMode.ANALYSIS) readPreferences(state)?.visualAnalysisConsent else it
}

/**
 * On a failure, the wanted mode goes to OFF before the view model is switched off, so no restart
 * asks for the failed mode again.
 */
private fun handleCameraFailure(model: NeuroIaChatViewModel, mode: MutableState<String>, notice: MutableState<String>) {
    writeCameraMode(mode, CameraMode.OFF.name)
    model.setCamera(CameraMode.OFF)
    writeCameraNotice(notice, "No se pudo usar la cámara. NeuroIA sigue disponible por texto y voz.")
}

/**
 * Starts the camera after every gate has passed. The notice is cleared first. ANALYSIS is used
 * only when it was asked for, the first flag is true and the visual consent is GRANTED. Otherwise
 * presence only with the reason from presenceOnlyReason.
 */
private fun startCamera(
    explicit: Boolean,
    model: NeuroIaChatViewModel,
    cameraNotice: MutableState<String>,
    preferences: State<AppPreferences>,
    clinicalContext: Boolean,
    chatState: State<ChatUiState>,
    mode: CameraMode,
) {
    // writeCameraNotice turns null into an empty string, so this clears the notice.
    writeCameraNotice(cameraNotice, null)
    // All three conditions must hold. Asking for ANALYSIS without a stored GRANTED consent starts
    // presence only.
    if (mode == CameraMode.ANALYSIS &&
        explicit &&
        readPreferences(preferences)?.visualAnalysisConsent == ConsentState.GRANTED
    ) {
        model.setCamera(CameraMode.ANALYSIS)
    } else {
        model.setCamera(CameraMode.PRESENCE_ONLY, presenceOnlyReason(clinicalContext, chatState))
    }
}

/**
 * Handles the result of a camera permission request for the helper flow. Only a grant starts the
 * camera, using the mode stored in the name holder.
 */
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
        // The stored name is parsed back into the enum here, so the holder must contain a
        // CameraMode name.
        PermissionStatus.GRANTED ->
            startCamera(explicit, model, cameraNotice, preferences, clinicalContext, chatState, CameraMode.valueOf(readCameraModeName(cameraMode)))
        PermissionStatus.PERMANENTLY_DENIED -> {
            // A permanent denial keeps the wanted mode and only shows the blocked text.
            writeCameraNotice(cameraNotice, "El permiso de cámara está bloqueado para Psico Care. Puedes activarlo en Ajustes; NeuroIA funciona igual sin cámara.")
        }
        else -> {
            // A plain denial resets the wanted mode to OFF and shows the text-and-voice fallback
            // notice.
            writeCameraMode(cameraMode, CameraMode.OFF.name)
            writeCameraNotice(cameraNotice, "Sin cámara, NeuroIA funciona igual por texto y voz.")
        }
    }
}

/** Switches the camera off and records OFF as the selected mode. */
internal fun turnCameraOff(model: NeuroIaChatViewModel, mode: MutableState<String>) {
    // The wanted mode is written before the view model changes, matching the top-bar off path.
    writeCameraMode(mode, CameraMode.OFF.name)
    model.setCamera(CameraMode.OFF)
}

/**
 * Returns the container's vision provider.
 */
internal fun visionProviderFrom(container: AppContainer): VisionProvider = container.vision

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
    // When vision availability is still unknown (null), a refresh is asked for before the mode is
    // picked. The pick below still uses the state read at this moment.
    if (screenState(chatState).visionAvailable == null) model.refreshVisionAvailability()
    // ANALYSIS is picked unless the visual consent is DECLINED. A consent that was never answered
    // (null) still leads to ANALYSIS, and the consent step decides later.
    val mode = if (explicit && readPreferences(preferences)?.visualAnalysisConsent != ConsentState.DECLINED) CameraMode.ANALYSIS else CameraMode.PRESENCE_ONLY
    requestCamera(hasCamera, permission, cameraNotice, cameraMode, preferences, cameraFlow, explicit, model, clinicalContext, chatState, mode)
}

/**
 * Runs one step of camera access. The wanted mode and a cleared notice are written first.
 * PresenceAccess.next then picks the step from hardware, the consent for that mode and the
 * permission status.
 */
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
    // Any earlier notice is cleared before the next step is decided.
    writeCameraNotice(cameraNotice, null)
    writeCameraMode(cameraMode, mode.name)
    // consentFor gives the presence consent, or the visual consent when presence is granted and
    // ANALYSIS is wanted, so an unanswered analysis consent can lead to EXPLAIN.
    when (PresenceAccess.next(hasCamera, consentFor(preferences, mode), permission.status)) {
        // Without hardware, the wanted mode goes back to OFF and a no-camera notice is shown.
        PresenceStep.NO_CAMERA -> {
            writeCameraMode(cameraMode, CameraMode.OFF.name)
            writeCameraNotice(cameraNotice, "Este teléfono no tiene una cámara disponible. NeuroIA funciona igual por texto y voz.")
        }
        // EXPLAIN raises the flow flag. Whoever holds that flag shows the explanation sheet.
        PresenceStep.EXPLAIN -> writeFlowFlag(cameraFlow, true)
        PresenceStep.ASK_PERMISSION -> permission.request()
        // OPEN_SETTINGS only shows the blocked notice; it does not open Settings itself.
        PresenceStep.OPEN_SETTINGS -> writeCameraNotice(cameraNotice, "El permiso de cámara está bloqueado para Psico Care. Puedes activarlo en Ajustes; NeuroIA funciona igual sin cámara.")
        // START uses the same gated start as a permission grant.
        PresenceStep.START -> startCamera(explicit, model, cameraNotice, preferences, clinicalContext, chatState, mode)
    }
}

/**
 * Forwards a presence sample to the view model. speechRouteIdle is true only when the microphone
 * is not busy and the synthesizer is not in its Speaking state.
 */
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

/**
 * Mic button logic for the helper flow. A tap while listening always stops. Otherwise consent
 * comes first, and then the permission: a permanent denial opens Settings, other denials show the
 * prompt, and a grant starts dictation at once.
 */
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
    // Stopping returns early, so no consent or permission check runs while recording.
    if (listening) { speechTranscriber.stop(); return }
    when {
        // Dictation first needs the user's microphone consent.
        readPreferences(preferences)?.microphoneConsent != ConsentState.GRANTED -> writeDictationFlag(showConsent, true)
        // Unlike the screen's own mic button, a permanently denied permission goes straight to the
        // system Settings page.
        !runtimePermission.isGranted -> if (runtimePermission.status == PermissionStatus.PERMANENTLY_DENIED)
            runtimePermission.openSettings() else runtimePermission.request()
        else -> startDictation(screenVisible, handler, speechSynthesizer, speechTranscriber)
    }
}

/**
 * Handles the microphone permission result for the helper flow. A grant starts dictation; a
 * permanent or plain denial each gets its own notice text.
 */
internal fun handleDictationPermission(
    screenVisible: AtomicBoolean,
    handler: Handler,
    speechSynthesizer: SpeechSynthesizer,
    speechTranscriber: SpeechTranscriber,
    notice: MutableState<String>,
    status: PermissionStatus,
) {
    // No posting is needed on grant: startDictation itself checks visibility and clears queued
    // work.
    when (status) {
        PermissionStatus.GRANTED -> startDictation(screenVisible, handler, speechSynthesizer, speechTranscriber)
        PermissionStatus.PERMANENTLY_DENIED -> writeNotice(notice, "El micrófono está bloqueado para Psico Care. Puedes activarlo en Ajustes o seguir escribiendo.")
        else -> writeNotice(notice, "Sin micrófono también puedes escribirle a NeuroIA.")
    }
}

/**
 * Reads the transcriber's live state. Starting, Listening and Transcribing count as busy.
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
    // The resume waits 600 ms after speech ends. Because it is posted on the shared handler,
    // ON_STOP or disposal cancels it, and startDictation clears it too.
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
    // AudioTurnPolicy gets six live inputs: hands-free, mic consent, runtime permission,
    // visibility, pending send and active transcription. All of them are read when the delayed
    // runnable fires.
    val shouldResume = AudioTurnPolicy.shouldResumeListening(
        handsFree = readPreferences(preferences)?.handsFree == true,
        microphoneGranted = readPreferences(preferences)?.microphoneConsent == ConsentState.GRANTED,
        permissionGranted = runtimePermission.isGranted,
        screenVisible = screenVisible.get(),
        sending = model.state.value.sending,
        transcriptionActive = micBusy(speechTranscriber),
    )
    // Listening starts only when the policy agrees. startDictation still checks visibility itself.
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
        // Visibility drops first, so any runnable that slips through before the clear below sees
        // the screen as hidden.
        screenVisible.set(false)
        // Removing the observer keeps a disposed screen from getting later ON_START or ON_STOP
        // calls.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Clearing the handler cancels queued dictation starts and the delayed resume.
        handler.removeCallbacksAndMessages(null)
        speechTranscriber.cancel()
        // Dictation is cancelled and speech stopped last, so nothing keeps using the microphone or
        // speaker after the screen leaves.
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
        // ON_START marks the screen visible, then asks the view model to revalidate and to resume
        // its screen work.
        Lifecycle.Event.ON_START -> {
            screenVisible.set(true)
            // revalidate runs before onScreenStarted.
            model.revalidate()
            model.onScreenStarted()
        }
        // ON_STOP mirrors disposal: hidden, queue cleared, dictation cancelled, speech stopped.
        // Only after that is the view model told the screen stopped.
        Lifecycle.Event.ON_STOP -> {
            screenVisible.set(false)
            handler.removeCallbacksAndMessages(null)
            speechTranscriber.cancel()
            speechSynthesizer.stop()
            model.onScreenStopped()
        }
        else -> Unit
    }
}

/** Título del panel para accesibilidad. */
private fun SemanticsPropertyReceiver.neuroIaPaneTitle() {
    // Gives the pane its accessibility title.
    paneTitle = "NeuroIA"
}

/**
 * Top-bar actions: speaker toggle, history and delete. They read chat state through the holder, so
 * every tap sees current values.
 */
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
                // Turning spoken replies off also cuts any speech in progress. Turning them on
                // does not start speaking.
                synthesizer.stop()
            }
            model.setSpoken(!screenState(state).spokenResponses)
        },
    )
    // Fixed spacing between the three controls.
    Spacer(Modifier.width(8.dp))
    // History opens through navigator.go with the ConversationHistory destination.
    HistoryButton(onClick = { navigator.go(ConversationHistory) })
    // Second spacer, before the trash button.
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
    cameraAllowed: Boolean,
    cameraState: State<Boolean>,
    pendingCamera: MutableState<Boolean>,
    cameraPermission: RuntimePermission,
    attachmentsEnabled: Boolean,
    cameraRequested: Boolean,
    permissionMessageState: MutableState<String?>,
    cameraResultState: MutableState<Boolean>,
    navigator: Navigator,
    micNoticeState: MutableState<String?>,
    micPermission: RuntimePermission,
) {
    // The first item is always the status header. Together with the closing notice it makes up the
    // 2 fixed items counted on the screen.
    item {
        NeuroIaChatStatusItem(
            state, model, cameraAllowed, cameraState, pendingCamera, cameraPermission,
            attachmentsEnabled, cameraRequested, permissionMessageState, cameraResultState,
        )
    }

    // Estado vacío: sólo cuando ya cargó y no hay mensajes.
    if (screenState(state).let { it.loaded && it.messages.isEmpty() }) {
        // The intro shows only once loading has finished with no messages, so it never flashes
        // while history is still loading.
        item {
            NeuroIaChatIntroItem(model, state)
        }
    }

    // Las notas de presencia anteriores al primer mensaje van arriba; el resto,
    // debajo de los mensajes.
    val lastMessageId = screenState(state).messages.lastOrNull()?.messageId
    // With no messages, the cut-off is Long.MAX_VALUE, so every note counts as early. With a first
    // message at 1000, notes at 900 and 1100 split into early [900] and late [1100].
    val firstMessageCreatedAt = screenState(state).messages.firstOrNull()?.createdAt ?: Long.MAX_VALUE
    // Each note falls in exactly one list, so it is drawn once, either above or below the
    // messages.
    val (earlyNotes, lateNotes) = screenState(state).presenceNotes.partition { it.createdAt < firstMessageCreatedAt }

    // Early and late notes use different string key prefixes, and messages use their raw id. The
    // three kinds therefore never share a key.
    items(earlyNotes, key = ::earlierNoteKey) { note ->
        ChatBubble(note)
    }

    // Only the last message gets a rating callback. ChatBubble also requires an assistant role
    // before it shows the rating row.
    items(screenState(state).messages, key = ::chatMessageKey) { message ->
        ChatBubble(
            message = message,
            // Sólo el último mensaje lleva la valoración.
            feedback = if (message.messageId == lastMessageId) MessageFeedback(rateAnswer(message, state, model)) else null,
            onChoice = { option ->
                if (!screenState(state).sending) {
                    // Option chips send their text only when no reply is pending. A tap during
                    // sending is ignored.
                    sendChatMessage(model, text = option)
                }
            },
        )
    }

    // Late notes come after the messages and before the pending indicator.
    items(lateNotes, key = ::lateNoteKey) { note ->
        ChatBubble(note)
    }

    // Indicador mientras se espera la respuesta.
    if (screenState(state).sending) {
        // The typing indicator is its own item, counted on the screen as one extra row while
        // sending.
        item {
            PendingAiBubble()
        }
    }

    // Recursos de apoyo, si la respuesta trae alguno.
    if (screenState(state).supportResources.isNotEmpty()) {
        // The support card lists the current state's resources and links to human connection.
        supportResourcesItem(navigator, state)
    }

    // Sugerencia de hablar con un profesional.
    if (screenState(state).suggestHuman) {
        // The chip leads to the human connection screen whenever the view model suggests it.
        humanConnectionChip(navigator)
    }

    screenState(state).error?.let { error ->
        errorItem(error, navigator, model)
    }

    micNoticeState.value?.let { line ->
        permissionErrorItem(line, micPermission)
    }

    // The closing notice is always the last item, the second fixed item in the count.
    item {
        AvisoItem()
    }
}

// Lazy list items of the NeuroIA chat screen: the status item (status pill, notice, demo banner,
// starter buttons and camera actions) and the intro item.

// Action of the optional camera chip.
internal fun cameraSuggestionAction(
    model: NeuroIaChatViewModel,
    cameraAllowed: Boolean,
    state: State<ChatUiState>,
    cameraState: State<Boolean>,
    cameraRequested: Boolean,
    permission: RuntimePermission,
    permissionMessage: MutableState<String?>,
    pendingCamera: MutableState<Boolean>,
    cameraOpen: MutableState<Boolean>,
    attachmentsEnabled: Boolean
): () -> Unit = {
    permissionMessage.value = null
    if (cameraAllowed && attachmentsEnabled) {
        // Raising the pending flag makes the screen pick the wanted mode (ANALYSIS or
        // PRESENCE_ONLY) through its effect.
        pendingCamera.value = true
        // Writing the consent-sheet flag opens the same sheet as the top-bar camera button.
        cameraOpen.value = true
    }
}

@Composable
internal fun LazyItemScope.NeuroIaChatStatusItem(
    uiState: State<ChatUiState>,
    model: NeuroIaChatViewModel,
    cameraAllowed: Boolean,
    cameraState: State<Boolean>,
    pendingCamera: MutableState<Boolean>,
    cameraPermission: RuntimePermission,
    attachmentsEnabled: Boolean,
    cameraRequested: Boolean,
    permissionMessageState: MutableState<String?>,
    cameraResultState: MutableState<Boolean>,
) {
    // The header stacks, in order: the save-location pill, an optional notice, the demo banner,
    // starter requests for the general mode, the camera chip and a permission warning.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The pill text has three cases. Private mode wins and uses the warning color. Otherwise
        // keptInAccount chooses between "saved in your account" and "saved only on this phone",
        // both in plum.
        StatusPill(if (screenState(uiState).privateMode) "Sesi\u00f3n privada \u00b7 no se guarda" else if (screenState(uiState).keptInAccount) "NeuroIA \u00b7 se guarda en tu cuenta" else "NeuroIA \u00b7 se guarda solo en este tel\u00e9fono", if (screenState(uiState).privateMode) BririLiaColors.warning else BririLiaColors.plum)
        screenState(uiState).notice?.let { notice ->
            Text(notice, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale)
        }
        // The demo banner depends only on the view model's demoMode flag.
        if (screenState(uiState).demoMode) DemoModeBanner()
        // Starter requests appear only after loading and only in GENERAL_SUPPORT mode.
        if (screenState(uiState).loaded && screenState(uiState).mode == NeuroIaMode.GENERAL_SUPPORT) {
            Text("Puedes preparar una petici\u00f3n y revisarla antes de enviarla.", style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // These buttons only prepare a draft through prepareRequest; nothing is sent until
                // the user taps send.
                TextButton(onClick = { model.prepareRequest("Solo quiero que me escuches, sin consejos ni preguntas por ahora.") }, modifier = Modifier.weight(1f)) { Text("Escuchar solamente") }
                TextButton(onClick = { model.prepareRequest("Quiero pensar opciones sobre lo que te cont\u00e9, sin decidir por m\u00ed.") }, modifier = Modifier.weight(1f)) { Text("Pensar opciones") }
                TextButton(onClick = { model.prepareRequest("Ay\u00fadame a ensayar una conversaci\u00f3n, sin inventar datos sobre mi situaci\u00f3n.") }, modifier = Modifier.weight(1f)) { Text("Ensayar") }
            }
        }
        // The camera chip is hidden in journal context and while the camera is already on.
        if (!screenState(uiState).journalContext && !screenState(uiState).presenceOn) {
            // The action lambda is remembered, so recompositions with the same keys reuse one
            // instance.
            val cameraAction = remember(uiState, model, cameraAllowed, cameraState, pendingCamera, cameraPermission, attachmentsEnabled) {
                cameraSuggestionAction(model, cameraAllowed, uiState, cameraState, cameraRequested, cameraPermission, permissionMessageState, pendingCamera, cameraResultState, attachmentsEnabled)
            }
            SuggestionChip("C\u00e1mara (opcional)", onClick = cameraAction)
        }
        permissionMessage(permissionMessageState)?.let { warning ->
            // Solo el permiso bloqueado ofrece una salida a Ajustes.
            val openCameraSettings = if (warning == CAMERA_PERMISSION_BLOCKED_MESSAGE) {
                // The Settings action is offered only when the notice text equals the
                // blocked-permission message. CAMERA_BLOCKED spells the same text with literal
                // accents, so notices set from it match this comparison.
                remember(cameraPermission) { cameraPermission::openSettings }
            } else {
                null
            }
            // Other warnings show with no action; onAction stays null.
            ErrorNotice(warning, onAction = openCameraSettings, actionLabel = "Abrir ajustes")
        }
    }
}

@Composable
internal fun LazyItemScope.NeuroIaChatIntroItem(
    model: NeuroIaChatViewModel,
    state: State<ChatUiState>,
) {
    // Intro suggestions are sent as they are through sendChatMessage. The journal flag switches
    // both the text and whether suggestions appear.
    ChatIntro({ chatIntroSelected(model, it) }, screenState(state).journalContext)
}

/**
 * Exact text compared against the permission notice to decide whether to offer "Abrir ajustes".
 */
private const val CAMERA_PERMISSION_BLOCKED_MESSAGE = "El permiso de c\u00e1mara est\u00e1 bloqueado para Psico Care. Puedes activarlo en Ajustes; NeuroIA funciona igual sin c\u00e1mara."

// Chat list item builders, error and permission notices, and the camera and dictation
// actions of the NeuroIA chat screen.
fun LazyListScope.supportResourcesItem(
    navigator: Navigator,
    state: State<ChatUiState>,
) {
    // The resources are read from the holder when the item composes, not when the builder was
    // called.
    item {
        SupportResourcesCard(
            resources = state.value.supportResources,
            onConnectHuman = { navigator.go(HumanConnection) },
        )
    }
}

fun LazyListScope.humanConnectionChip(navigator: Navigator) {
    // Fixed chip; only navigates, and does not touch the view model.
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
        // needsSignIn wins over retry: such errors only offer sign-in or account creation, even if
        // they are also retryable.
        if (error.needsSignIn) {
            ErrorNotice(
                message = error.userMessage,
                actionLabel = "Iniciar sesión o crear cuenta",
                onAction = { navigator.go(AccountAccess) },
            )
        } else {
            // Retry is offered only for retryable errors; otherwise the notice has no action.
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
                // takeIf gives null unless the permission is permanently denied, so ordinary
                // denials show the text without a button.
                permission.status == PermissionStatus.PERMANENTLY_DENIED
            },
        )
    }
}

/**
 * Sends the given text through the view model's send(text) overload, bypassing the composer.
 */
fun sendChatMessage(viewModel: NeuroIaChatViewModel, text: String) = viewModel.send(text)

// Stable key for chat list items.
fun chatMessageKey(message: ChatMessage): Any = message.messageId

fun scrollToLatest(
    scope: CoroutineScope,
    scrollFollow: ChatScrollFollow,
    listState: LazyListState,
) {
    // The scroll-follow update runs as a coroutine in the caller's scope.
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
    // The first failed user message, or -1 when none failed.
    val failedMessageIndex = state.value.messages.indexOfFirst { message ->
        message.role == ChatRole.USER && message.status == MessageStatus.FAILED
    }
    // Same cut-off as the list content: Long.MAX_VALUE when there are no messages, so all notes
    // count as early.
    val firstMessageCreatedAt = state.value.messages.firstOrNull()?.createdAt ?: Long.MAX_VALUE
    // The number of presence notes placed above the messages. It is passed as
    // firstPresenceItemIndex.
    val presenceItemCount = state.value.presenceNotes.count { note ->
        note.createdAt < firstMessageCreatedAt
    }
    scope.launch {
        // The failed index is the position among messages only. Header and presence rows are left
        // to onFailedUserMessageSent to add.
        scrollFollow.onFailedUserMessageSent(
            listState = listState,
            visibleFailedMessageIndex = failedMessageIndex,
            firstPresenceItemIndex = presenceItemCount,
        )
    }
}

fun stopSpeech(handler: Handler, synthesizer: SpeechSynthesizer) {
    // This clears every pending callback on the handler, queued dictation starts included, not
    // only speech.
    handler.removeCallbacksAndMessages(null)
    synthesizer.stop()
}

fun cancelDictation(handler: Handler, transcriber: SpeechTranscriber) {
    // As with stopSpeech, the whole handler queue is cleared before dictation is cancelled.
    handler.removeCallbacksAndMessages(null)
    transcriber.cancel()
}

fun sendFromPanel(viewModel: NeuroIaChatViewModel, draftText: MutableState<String?>) {
    // The panel draft is cleared before sending. send() without arguments sends the view model's
    // own input.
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
    // The panel closes and PRESENCE_ONLY is recorded as the pending mode before any consent or
    // permission step.
    showCameraPanel.value = false
    pendingCameraMode.value = CameraMode.PRESENCE_ONLY.name
    // The consent write runs in the background. The camera start below does not wait for it.
    scope.launch {
        runPresenceSetup(
            appContainer = appContainer,
        )
    }
    if (permission.isGranted) {
        // With the permission granted, presence starts at once with no reason.
        viewModel.setCamera(CameraMode.PRESENCE_ONLY, null)
    } else if (permission.status == PermissionStatus.PERMANENTLY_DENIED) {
        cameraPermissionNotice.value =
            "El permiso de cámara está bloqueado para Psico Care. Puedes activarlo en Ajustes; NeuroIA funciona igual sin cámara."
    } else {
        // If the prompt is granted later, whoever handles that result starts the camera from the
        // pending mode.
        permission.request()
    }
}

fun onCameraModeSelected(
    scope: CoroutineScope,
    withAnalysis: Boolean,
    permission: RuntimePermission,
    viewModel: NeuroIaChatViewModel,
    showCameraPanel: MutableState<Boolean>,
    appContainer: AppContainer,
    pendingCameraMode: MutableState<String?>,
    clinicalContext: Boolean,
    state: State<ChatUiState>,
    cameraPermissionNotice: MutableState<String?>,
) {
    // The panel closes first. The consent writes then run in the background while the mode is
    // recorded.
    showCameraPanel.value = false
    scope.launch {
        // runModeSetup grants presence and, with analysis, also the visual consent.
        runModeSetup(
            appContainer = appContainer,
            withAnalysis = withAnalysis,
        )
    }
    // withAnalysis picks between ANALYSIS and PRESENCE_ONLY.
    pendingCameraMode.value =
        if (withAnalysis) CameraMode.ANALYSIS.name else CameraMode.PRESENCE_ONLY.name
    // When the permission is granted, the camera starts at once without waiting for the consent
    // writes.
    if (permission.isGranted) {
        if (withAnalysis) {
            viewModel.setCamera(CameraMode.ANALYSIS)
        } else {
            // Presence only gets a reason from presenceOnlyReason, based on the clinicalContext
            // flag and vision availability.
            viewModel.setCamera(CameraMode.PRESENCE_ONLY, presenceOnlyReason(clinicalContext, state))
        }
    } else if (permission.status == PermissionStatus.PERMANENTLY_DENIED) {
        cameraPermissionNotice.value =
            "El permiso de cámara está bloqueado para Psico Care. Puedes activarlo en Ajustes; NeuroIA funciona igual sin cámara."
    } else {
        // Without the permission, the system prompt is shown and the pending mode waits for its
        // result.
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
    // The panel closes and the pending mode becomes OFF.
    showCameraPanel.value = false
    pendingCameraMode.value = CameraMode.OFF.name
    // DECLINED is stored whenever presence is not GRANTED, including when no answer exists or
    // preferences have not loaded. A stored GRANTED is left alone.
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
    screenVisible: AtomicBoolean,
    mainHandler: Handler,
    speechSynthesizer: SpeechSynthesizer,
    speechTranscriber: SpeechTranscriber,
) {
    // The consent sheet closes, and the microphone consent is written in the background.
    showDictationConsent.value = false
    scope.launch {
        runDictationSetup(appContainer)
    }
    if (permission.isGranted) {
        // Dictation starts at once when permitted. startDictation checks visibility and clears
        // queued work first.
        startDictation(screenVisible, mainHandler, speechSynthesizer, speechTranscriber)
    } else {
        // Without the permission, the system prompt is shown.
        permission.request()
    }
}

fun onDictationDisabled(
    scope: CoroutineScope,
    showDictationConsent: MutableState<Boolean>,
    appContainer: AppContainer,
) {
    // The dictation consent sheet closes and DECLINED is written in the background.
    showDictationConsent.value = false
    scope.launch {
        runDictationStop(appContainer)
    }
}

fun dismissCameraPanel(showCameraPanel: MutableState<Boolean>) {
    // Only hides the panel; the camera mode and consents are left unchanged.
    showCameraPanel.value = false
}

@Composable
fun NeuroIaChatScreen(
    viewModel: NeuroIaChatViewModel,
    onBack: () -> Unit,
    onOpenVoiceConversation: () -> Unit,
    modifier: Modifier = Modifier,
    cameraAvailable: Boolean = false,
    onStartCamera: () -> Unit = {},
    onStopCamera: () -> Unit = {},
    previewHost: CameraPreviewHost? = null,
    cameraPermissionGranted: () -> Boolean = { false },
    onRequestCameraPermission: (() -> Unit)? = null,
) {
    // The state holder is kept so the preview and companion toggles read the current value when
    // tapped.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state by stateHolder

    // The effect runs again when cameraAvailable changes or a different cameraPermissionGranted
    // lambda instance is passed. Only cameraAvailable reaches the view model.
    LaunchedEffect(cameraAvailable, cameraPermissionGranted) {
        viewModel.onCameraAvailabilityChanged(cameraAvailable)
    }

    // Maps the view model onto NeuroIaChatContent. Camera start and stop wrap the caller's
    // callbacks in onCameraOn and onCameraOff.
    NeuroIaChatContent(
        state = state,
        onDraftChange = viewModel::onInputChange,
        onSend = viewModel::send,
        onAttachPhoto = viewModel::onAttachPhoto,
        onRemoveAttachment = viewModel::onRemoveAttachment,
        onOpenPlayer = viewModel::onOpenPlayer,
        onClosePlayer = viewModel::onClosePlayer,
        onBack = onBack,
        onOpenVoiceConversation = onOpenVoiceConversation,
        onMessageShown = viewModel::onMessageShown,
        modifier = modifier,
        onDismissBanner = viewModel::onDismissBanner,
        cameraVisualLine = viewModel::visualLine,
        onStartCamera = { viewModel.onCameraOn(onStartCamera) },
        onStopCamera = { viewModel.onCameraOff(onStopCamera) },
        onTogglePreview = { viewModel.togglePreview(stateHolder) },
        previewHost = previewHost,
        cameraPermissionGranted = cameraPermissionGranted,
        onRequestCameraPermission = onRequestCameraPermission
            ?: viewModel::onRequestCameraPermissionDenied,
        onToggleCompanion = { viewModel.toggleCameraCompanion(stateHolder) },
        onTranscriptPointerDown = viewModel::onTranscriptPointerDown,
    )
}

// --- Camera presence ----------------------------------------------------------

@Composable
private fun CameraIndicator(
    state: ChatUiState,
    visualLine: () -> String,
    onTogglePreview: () -> Unit,
    onTurnOff: () -> Unit,
    onToggleCompanion: () -> Unit,
    previewHost: CameraPreviewHost?,
) {
    // Presence drives the dot color and label. Any value other than PRESENT or AWAY shows the
    // searching state.
    val presence = state.presence
    val (dotColor, presenceLabel) = when (presence) {
        PresenceIndicator.PRESENT -> BririLiaColors.success to "presencia detectada"
        PresenceIndicator.AWAY -> BririLiaColors.warning to "te espero"
        else -> BririLiaColors.lavender to "buscando…"
    }

    // Ticks every second so the visual line is re-read while shown.
    val tick by produceState(initialValue = 0) {
        // The loop runs while the indicator is composed. produceState cancels it when the strip
        // leaves.
        while (true) {
            delay(1_000)
            // Each tick changes the produced value, and that change makes the remember below run
            // again.
            value = value + 1
        }
    }
    // The visual line is re-read at most once per tick or when state.visual changes. A line the
    // model updates between ticks shows up within about one second.
    val visualText = remember(tick, state.visual) { visualLine() }

    // The card clips, fills and draws its border with the same card shape, so the border follows
    // the rounded outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp)
            .clip(BririLiaShapes.card)
            .background(BririLiaColors.cardFill)
            .border(
                1.dp,
                BririLiaColors.violet.copy(alpha = 0.4f),
                BririLiaShapes.card,
            )
            .padding(start = 14.dp, top = 2.dp, end = 4.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(10.dp)
                    .clip(BririLiaShapes.circle)
                    .background(dotColor),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                // Capped to one line so the strip keeps its height.
                text = "Cámara activa · $presenceLabel",
                color = BririLiaColors.pale,
                style = BririLiaTextStyles.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Icon-only buttons carry a contentDescription for accessibility.
            TextButton(
                onClick = onTogglePreview,
                modifier = Modifier.heightIn(min = 48.dp).semantics {
                    // The description follows the preview state, so screen readers announce what
                    // the next tap will do.
                    contentDescription = if (state.previewVisible) {
                        "Ocultar vista previa de la cámara"
                    } else {
                        "Mostrar vista previa de la cámara"
                    }
                },
            ) {
                // Icon-only labels rely on the contentDescription above for accessibility.
                Text(if (state.previewVisible) "👁" else "📷")
            }
            // Explicit off control.
            TextButton(
                onClick = onTurnOff,
                modifier = Modifier.heightIn(min = 48.dp).semantics {
                    // The off button's description names everything it stops: the camera, the
                    // preview and the companion.
                    contentDescription = "Apagar la cámara, ocultar la vista previa y pausar el acompañamiento por imagen"
                },
            ) { Text("⏻") }
        }

        // Blank visual text hides the line completely instead of leaving an empty row.
        if (visualText.isNotBlank()) {
            // Any recorded visual failure switches the line to the warning color.
            Text(
                visualText,
                color = if (state.visual.failure != null) BririLiaColors.warning else BririLiaColors.lavender,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = BririLiaTextStyles.label,
                modifier = Modifier.padding(start = 20.dp, end = 10.dp),
            )
        }

        // Companion mode: opt-in for this conversation only.
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Companion switch label; the row gives the switch its weight-based layout.
            Text(
                "Hablar cuando me veas",
                color = BririLiaColors.pale,
                style = BririLiaTextStyles.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // The switch ignores the boolean it receives and asks the view model to flip the
            // current value.
            Switch(
                checked = state.cameraCompanion,
                onCheckedChange = { onToggleCompanion() },
                modifier = Modifier.semantics {
                    // Describes the companion switch for screen readers.
                    contentDescription = "Modo acompañamiento por imagen"
                },
            )
        }
        // The explanation appears only while companion mode is on.
        if (state.cameraCompanion) {
            Text(
                "Solo en esta conversación, sin interrumpirte. Para oírlo, activa la voz. Cómo te sentís lo contás vos.",
                color = BririLiaColors.lavender,
                style = BririLiaTextStyles.label,
                modifier = Modifier.padding(start = 20.dp, end = 10.dp, bottom = 4.dp),
            )
        }

        // The preview appears only when it is toggled on and a host exists, meaning the camera
        // gate allowed it.
        if (state.previewVisible && previewHost != null) {
            // Spacing above the preview thumbnail.
            Spacer(Modifier.height(6.dp))
            // Thumbnail preview of 120 by 90 dp, clipped to the tile shape.
            CameraPreview(
                host = previewHost,
                modifier = Modifier
                    .padding(start = 20.dp)
                    .size(width = 120.dp, height = 90.dp)
                    .clip(BririLiaShapes.tile),
            )
        }
    }
}

// --- Previews -----------------------------------------------------------------

@PreviewCanvas
private val previewQuickActions = listOf(
    QuickAction("advice", "¿Me das un consejo?"),
    QuickAction("calm", "Necesito calmarme"),
    QuickAction("question", "Me gustaría pensar algo"),
)

/**
 * Sample conversation for the previews: assistant, user, assistant.
 */
@PreviewCanvas
private val previewMessages = listOf(
    ChatMessage(0, "Hola, estoy aquí para escucharte y acompañarte.", ChatAuthor.NeuroIa),
    ChatMessage(1, "Hola, me siento un poco sobrepasado hoy.", ChatAuthor.User),
    ChatMessage(2, "Entiendo. Respirar es un buen comienzo.", ChatAuthor.NeuroIa),
)

/**
 * The parameter provider renders this preview once per Boolean value.
 */
@PreviewCanvas
@Composable
private fun NeuroIaChatScreenPreview(@PreviewParameter(PreviewToneProvider::class) preview: Boolean) {
    // Both branches render the same state. Only the true branch wraps it in
    // BririLiaPreviewSurface.
    if (preview) {
        // The true branch wraps the content in MaterialTheme and the background.
        BririLiaPreviewSurface {
            // Preview state with the sound player open on the first track and the banner already
            // dismissed.
            NeuroIaChatContent(
                state = ChatUiState(
                    messages = previewMessages,
                    quickActions = previewQuickActions,
                    playerOpen = true,
                    playerTrackIndex = 0,
                    availableTracks = defaultPlaylist(),
                    dismissedBanner = true,
                ),
                onDraftChange = {},
                onSend = {},
                onAttachPhoto = {},
                onRemoveAttachment = {},
                onOpenPlayer = {},
                onClosePlayer = {},
                onBack = {},
                onOpenVoiceConversation = {},
                onMessageShown = {},
                modifier = Modifier.padding(16.dp),
                onDismissBanner = {},
            )
        }
    } else {
        // Same state as the true branch, without the preview surface.
        NeuroIaChatContent(
            state = ChatUiState(
                messages = previewMessages,
                quickActions = previewQuickActions,
                playerOpen = true,
                playerTrackIndex = 0,
                availableTracks = defaultPlaylist(),
                dismissedBanner = true,
            ),
            onDraftChange = {},
            onSend = {},
            onAttachPhoto = {},
            onRemoveAttachment = {},
            onOpenPlayer = {},
            onClosePlayer = {},
            onBack = {},
            onOpenVoiceConversation = {},
            onMessageShown = {},
            modifier = Modifier.padding(16.dp),
            onDismissBanner = {},
        )
    }
}

/**
 * Composer preview in demo mode, where isLlmEnabled false shows the demonstration notice.
 */
@PreviewCanvas
@Composable
private fun ChatInputRowPreview() {
    // The preview surface supplies MaterialTheme and the background.
    BririLiaPreviewSurface {
        // A non-empty draft with canSend true shows the enabled send button.
        ChatInputRow(
            draft = "Hola",
            canSend = true,
            isLlmEnabled = false,
            onDraftChange = {},
            onSend = {},
            modifier = Modifier.padding(16.dp),
        )
    }
}

/**
 * Boolean wrapper for preview input.
 */
internal data class PreviewToneInput(val preview: Boolean)

// Text of the delete-conversation dialog; the warning depends on whether the chat is kept in the account.
@Composable
private fun DeleteDialogText(
    state: State<ChatUiState>
) {
    /**
     * keptInAccount chooses between the account-wide and phone-only deletion warnings.
     */
    Text(
        if (screenState(state).keptInAccount) {
            "Se eliminará de tu cuenta y de todos tus teléfonos. Esta acción no se puede deshacer."
        } else {
            "Se eliminará de este teléfono. Esta acción no se puede deshacer."
        }
    )
}

// Confirm button: closes the dialog and deletes the conversation.
@Composable
private fun DeleteConversationButton(
    model: NeuroIaChatViewModel,
    state: MutableState<Boolean>
) {
    // The click lambda is remembered with the model as its key.
    TextButton(
        onClick = remember(model) {
            {
                // The dialog closes before the deletion is asked for, so it does not stay up over
                // the cleared chat.
                setShowDeleteDialog(state, false)
                model.deleteConversation()
            }
        }
    ) {
        // Confirm button label.
        Text("Eliminar")
    }
}

// Cancel button: only closes the dialog.
@Composable
private fun CancelDeleteButton(
    state: MutableState<Boolean>
) {
    // The cancel lambda is remembered once; it only lowers the flag.
    TextButton(
        onClick = remember {
            {
                // Only closes the dialog; the conversation is left untouched.
                setShowDeleteDialog(state, false)
            }
        }
    ) {
        // Cancel button label.
        Text("Cancelar")
    }
}

@Composable
private fun ChatIntro(onSuggestion: (String) -> Unit, journal: Boolean) {
    // Centered intro column: mascot image, text and, outside journal context, suggestions.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        // The fixed 110 dp width sets the mascot's size; the aspect ratio then sets its height.
        Box(modifier = Modifier.width(110.dp), contentAlignment = Alignment.TopStart) {
            AssetImage(R.drawable.mascot_ring_standing, null, Modifier.fillMaxWidth().aspectRatio(0.64037853f))
        }
        // The journal text asks the user to review before sharing; the general text states the
        // assistant's limits.
        Text(
            if (journal)
                "Revisa el texto de tu reflexión y envíalo solo si quieres compartirlo con NeuroIA."
            else
                "Escribe o dicta lo que quieras. NeuroIA te acompaña; no diagnostica ni reemplaza a un profesional.",
            style = BririLiaTextStyles.body,
            color = BririLiaColors.lavender

        )
        // Suggestions appear only outside journal context. Each sends its own sentence with a
        // final period, not the chip label.
        if (!journal) {
            // Sugerencias cortas, visibles; no obligan a nada.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Sends "He tenido un mal día." through onSuggestion.
                SuggestionChip("He tenido un mal día", onClick = { onSuggestion("He tenido un mal día.") })
                // Sends "Ayúdame a respirar." through onSuggestion.
                SuggestionChip("Ayúdame a respirar", onClick = { onSuggestion("Ayúdame a respirar.") })
            }
        }
    }
}

// --- State helpers shared by the list items and the camera and dictation actions ---

/** Lee el estado del chat; el único lector de State<ChatUiState>. */
private fun screenState(state: State<ChatUiState>): ChatUiState = state.value

/**
 * Nullable read: callers compare with safe calls, so null means not loaded.
 */
private fun readPreferences(state: State<AppPreferences?>): AppPreferences? = state.value

/**
 * Stores a CameraMode name; readers parse it back with valueOf.
 */
private fun writeCameraMode(state: MutableState<String>, name: String) { state.value = name }

/** A null notice clears it (empty text). */
private fun writeCameraNotice(state: MutableState<String>, text: String?) { state.value = text.orEmpty() }

/**
 * Writes a non-null notice text.
 */
private fun writeNotice(state: MutableState<String>, text: String) { state.value = text }

/**
 * Returns the current permission notice, or null when there is none.
 */
private fun permissionMessage(state: MutableState<String?>): String? = state.value

/**
 * Writes the delete dialog visibility.
 */
private fun setShowDeleteDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Grants presence consent only; analysis consent is not touched.
 */
private suspend fun runPresenceSetup(appContainer: AppContainer) =
    appContainer.settings.setPresenceConsent(ConsentState.GRANTED)

/** withAnalysis pide también el análisis visual. */
private suspend fun runModeSetup(appContainer: AppContainer, withAnalysis: Boolean) {
    // Presence is written first in both cases. Analysis is added only when asked for.
    appContainer.settings.setPresenceConsent(ConsentState.GRANTED)
    // With withAnalysis false, the visual-analysis consent keeps its stored value.
    if (withAnalysis) appContainer.settings.setVisualAnalysisConsent(ConsentState.GRANTED)
}

/**
 * Records presence consent as DECLINED.
 */
private suspend fun runPresenceConsent(appContainer: AppContainer) =
    appContainer.settings.setPresenceConsent(ConsentState.DECLINED)

/**
 * Records microphone consent as GRANTED.
 */
private suspend fun runDictationSetup(appContainer: AppContainer) =
    appContainer.settings.setMicrophoneConsent(ConsentState.GRANTED)

/**
 * Records microphone consent as DECLINED.
 */
private suspend fun runDictationStop(appContainer: AppContainer) =
    appContainer.settings.setMicrophoneConsent(ConsentState.DECLINED)

/** Una sugerencia de la introducción se envía tal cual. */
private fun chatIntroSelected(model: NeuroIaChatViewModel, text: String) = sendChatMessage(model, text)

// --- List pieces ---

private fun earlierNoteKey(note: ChatMessage): Any = "early-${note.messageId}"

/**
 * Prefix for notes shown after the messages; early notes use their own prefix.
 */
private fun lateNoteKey(note: ChatMessage): Any = "late-${note.messageId}"

/** Valoración de una respuesta: true si ayudó. */
class MessageFeedback(val onRate: (Boolean) -> Unit)

/**
 * Ratings are ignored while a reply is pending. Otherwise the view model gets the message id and
 * whether it helped.
 */
private fun rateAnswer(message: ChatMessage, state: State<ChatUiState>, model: NeuroIaChatViewModel): (Boolean) -> Unit = { helpful ->
    if (!screenState(state).sending) model.rateAnswer(message.messageId, helpful)
}

@Composable
private fun ChatBubble(message: ChatMessage, feedback: MessageFeedback? = null, onChoice: (String) -> Unit = {}) {
    // SYSTEM messages are drawn as plain full-width text. The early return skips the bubble,
    // options and rating.
    if (message.role == ChatRole.SYSTEM) {
        Text(message.text, style = BririLiaTextStyles.label, color = BririLiaColors.lavender, modifier = Modifier.fillMaxWidth())
        return
    }
    // User messages align to the end with a plum fill; others align to the start with the card
    // fill.
    val user = message.role == ChatRole.USER
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
        // The bubble clips before filling and padding, so the background takes the card's rounded
        // shape.
        Text(
            message.text,
            style = BririLiaTextStyles.body,
            color = BririLiaColors.pale,
            modifier = Modifier
                .clip(BririLiaShapes.card)
                .background(if (user) BririLiaColors.plum else BririLiaColors.cardFill)
                .padding(12.dp),
        )
        // A failed message keeps its bubble and gains a "not sent" label below it.
        if (message.status == MessageStatus.FAILED) {
            Text("No se envió", style = BririLiaTextStyles.label, color = BririLiaColors.warning)
        }
        // Options render as chips only when present. A tap hands the option text to onChoice.
        if (message.options.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                message.options.forEach { option -> SuggestionChip(option, onClick = { onChoice(option) }) }
            }
        }
        // The rating row needs both a feedback callback and an assistant message. Once
        // message.feedback is set, a thank-you replaces the buttons.
        if (feedback != null && message.role == ChatRole.ASSISTANT) {
            // No stored feedback yet, so the question and the yes/no buttons are shown.
            if (message.feedback == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("¿Te ayudó?", style = BririLiaTextStyles.label)
                    // "Sí" reports true (helped); "No" reports false.
                    TextButton(onClick = { feedback.onRate(true) }) { Text("Sí") }
                    TextButton(onClick = { feedback.onRate(false) }) { Text("No") }
                }
            } else {
                // Shown instead of the buttons once a rating is stored.
                Text("Gracias por tu valoración", style = BririLiaTextStyles.label, color = BririLiaColors.lavender)
            }
        }
    }
}

@Composable
private fun PendingAiBubble() {
    // Static typing indicator, with no animation.
    Text("NeuroIA está escribiendo…", style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
}

@Composable
private fun AvisoItem() {
    // Fixed closing notice at the end of every chat list.
    Text(
        "NeuroIA acompaña; no diagnostica ni reemplaza a un profesional. Si estás en peligro, llama al 112.",
        style = BririLiaTextStyles.label,
        color = BririLiaColors.lavender,
    )
}

// --- Caller-driven screen content and previews ---

/** Autor de un mensaje en las vistas previas. */
enum class ChatAuthor(val role: ChatRole) { NeuroIa(ChatRole.ASSISTANT), User(ChatRole.USER) }

/**
 * Builds preview messages by mapping the author to its role. The underlying constructor takes id,
 * role, then text.
 */
private fun ChatMessage(messageId: Long, text: String, author: ChatAuthor) = ChatMessage(messageId, author.role, text)

/**
 * Marks an element for preview rendering with a background.
 */
@Preview(showBackground = true, backgroundColor = 0xFF1E1537)
annotation class PreviewCanvas

/**
 * Provides the two Boolean values, so each parameterized preview renders twice.
 */
class PreviewToneProvider : PreviewParameterProvider<Boolean> {
    /**
     * true first, then false.
     */
    override val values = sequenceOf(true, false)
}

@Composable
private fun BririLiaPreviewSurface(content: @Composable () -> Unit) {
    // Wraps content in MaterialTheme and the app background.
    MaterialTheme { BririLiaBackground(content = content) }
}

@Composable
fun NeuroIaChatContent(
    state: ChatUiState,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttachPhoto: () -> Unit,
    onRemoveAttachment: () -> Unit,
    onOpenPlayer: () -> Unit,
    onClosePlayer: () -> Unit,
    onBack: () -> Unit,
    onOpenVoiceConversation: () -> Unit,
    onMessageShown: () -> Unit,
    modifier: Modifier = Modifier,
    onDismissBanner: () -> Unit,
    cameraVisualLine: () -> String = { "" },
    onStartCamera: () -> Unit = {},
    onStopCamera: () -> Unit = {},
    onTogglePreview: () -> Unit = {},
    previewHost: CameraPreviewHost? = null,
    cameraPermissionGranted: () -> Boolean = { false },
    onRequestCameraPermission: () -> Unit = {},
    onToggleCompanion: () -> Unit = {},
    onTranscriptPointerDown: () -> Unit = {},
) {
    // The modifier goes to the background, so padding from the caller surrounds the whole screen.
    BririLiaBackground(modifier) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("Volver") }
                Text("NeuroIA", modifier = Modifier.weight(1f))
                TextButton(onClick = onOpenVoiceConversation) { Text("Voz") }
                TextButton(onClick = onOpenPlayer) { Text("Sonidos") }
                // The camera button appears only when the state reports a camera.
                if (state.cameraAvailable) {
                    TextButton(
                        onClick = {
                            when {
                                // Order: a running camera stops; otherwise the permission lambda
                                // is checked at tap time, and it either starts the camera or asks
                                // for the permission.
                                state.presenceOn -> onStopCamera()
                                cameraPermissionGranted() -> onStartCamera()
                                else -> onRequestCameraPermission()
                            }
                        },
                    ) { Text(if (state.presenceOn) "Apagar cámara" else "Cámara") }
                }
            }
            // The banner stays until onDismissBanner sets dismissedBanner.
            if (!state.dismissedBanner) {
                Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("NeuroIA no reemplaza a un profesional.", style = BririLiaTextStyles.bodySmall, modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismissBanner) { Text("Entendido") }
                }
            }
            state.notice?.let { notice ->
                Text(notice, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.warning, modifier = Modifier.padding(8.dp))
                // Keyed on the notice text: each new notice stays about four seconds before
                // onMessageShown is called. The same text shown again does not restart the timer.
                LaunchedEffect(notice) {
                    delay(4_000)
                    onMessageShown()
                }
            }
            // The strip uses the caller's off callback, so stopping here goes through onCameraOff
            // in the stateful wrapper.
            if (state.presenceOn) {
                CameraIndicator(state, cameraVisualLine, onTogglePreview, onStopCamera, onToggleCompanion, previewHost)
            }
            // The player lists the available tracks and marks the current index with a play sign.
            if (state.playerOpen) {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    state.availableTracks.forEachIndexed { index, track ->
                        Text(if (index == state.playerTrackIndex) "▶ $track" else track, color = if (index == state.playerTrackIndex) BririLiaColors.pale else BririLiaColors.lavender)
                    }
                    TextButton(onClick = onClosePlayer) { Text("Cerrar sonidos") }
                }
            }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .pointerInput(Unit) {
                        // One report per gesture: awaitEachGesture waits for each new touch
                        // sequence.
                        awaitEachGesture {
                            // requireUnconsumed false reports the touch even when scrolling or
                            // child items consume it.
                            awaitFirstDown(requireUnconsumed = false)
                            onTranscriptPointerDown()
                        }
                    },
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Messages are keyed by id; the pending bubble follows while sending.
                items(state.messages, key = ::chatMessageKey) { message -> ChatBubble(message) }
                if (state.sending) item { PendingAiBubble() }
            }
            Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A quick action puts its label in the draft and then calls onSend in the same
                // click.
                state.quickActions.forEach { action ->
                    SuggestionChip(action.label, onClick = {
                        onDraftChange(action.label)
                        onSend()
                    })
                }
            }
            // The attachment is copied to a local value so the null check carries over to the
            // smart-cast use below.
            val attachment = state.attachment
            if (attachment != null) {
                Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The attached bitmap is shown as a 48 dp thumbnail with a remove button.
                    Image(attachment.asImageBitmap(), "Foto adjunta", Modifier.size(48.dp).clip(BririLiaShapes.tile))
                    TextButton(onClick = onRemoveAttachment) { Text("Quitar foto") }
                }
            } else {
                TextButton(onClick = onAttachPhoto) { Text("Adjuntar foto") }
            }
            // Sending needs non-blank input and no pending reply. isLlmEnabled is the inverse of
            // demoMode.
            ChatInputRow(
                draft = state.input,
                canSend = state.input.isNotBlank() && !state.sending,
                isLlmEnabled = !state.demoMode,
                onDraftChange = onDraftChange,
                onSend = onSend,
                modifier = Modifier.padding(8.dp),
            )
        }
    }
}

/** Compositor; sin modelo de IA avisa que las respuestas son de demostración. */
@Composable
fun ChatInputRow(
    draft: String,
    canSend: Boolean,
    isLlmEnabled: Boolean,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The demo notice sits above the input row.
    Column(modifier) {
        // Shown only when no AI model is enabled, that is, in demo mode.
        if (!isLlmEnabled) Text("Modo demostración: respuestas sin modelo de IA.", style = BririLiaTextStyles.label, color = BririLiaColors.lavender)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The text field takes the remaining width, and the send button keeps its own size.
            OutlinedTextField(value = draft, onValueChange = onDraftChange, modifier = Modifier.weight(1f), placeholder = { Text("Escribe a NeuroIA") })
            // The caller decides when sending is allowed through canSend.
            TextButton(onClick = onSend, enabled = canSend) { Text("Enviar") }
        }
    }
}
