package com.bririlia.demo.ui.screens.neuroia

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.feature.camera.CameraMode
import com.bririlia.demo.feature.speech.RecognitionMode
import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.feature.speech.SpeechTranscriber
import com.bririlia.demo.feature.speech.TranscriptionState
import com.bririlia.demo.ui.components.ConsentSheet
import com.bririlia.demo.ui.components.BririLiaBackground
import com.bririlia.demo.ui.components.rememberChatScrollFollow
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.permissions.PermissionStatus
import com.bririlia.demo.ui.permissions.rememberRuntimePermission
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/** Texto usado cuando el permiso de cámara está denegado de forma permanente. */
private const val CAMERA_BLOCKED =
    "El permiso de cámara está bloqueado para Psico Care. Puedes activarlo en Ajustes; " +
        "NeuroIA funciona igual sin cámara."

/** Título visible de cada modo de NeuroIA. */
private fun modeTitle(mode: NeuroIaMode): String = when (mode) {
    // Modes without their own title, including GENERAL_SUPPORT, use the else branch.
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
    // An unknown wire value falls back to GENERAL_SUPPORT. Any journalEntryId of 0 or more forces
    // JOURNAL_REFLECTION, so a negative id means there is no journal entry.
    val resolved = NeuroIaMode.entries.find { it.wire == mode } ?: NeuroIaMode.GENERAL_SUPPORT
    val effectiveMode = if (journalEntryId >= 0) NeuroIaMode.JOURNAL_REFLECTION else resolved

    val container = LocalAppContainer.current
    // Each distinct combination of mode, entry, conversation and fresh gets its own view model.
    // Returning with the same combination reuses the existing one.
    val viewModel: NeuroIaChatViewModel = viewModel(
        key = "chat-${effectiveMode.wire}-$journalEntryId-${conversationId.orEmpty()}-$fresh",
        factory = viewModelFactory {
            initializer {
                createSavedStateHandle()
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
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val appContainer = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Null until the first emission. Every check of the form `preferences?.x == GRANTED` or `==
    // true` treats that as not granted or off.
    val preferences by appContainer.settings.preferences.collectAsStateWithLifecycle(initialValue = null)

    // Dictado y lectura en voz alta bajo demanda. Se crean una vez por pantalla.
    val speechTranscriber = remember { SpeechTranscriber(context) }
    val speechSynthesizer = remember { SpeechSynthesizer(context) }
    // Indica que la voz está leyendo una nota de la cámara, para cortarla si la cámara se apaga.
    var readingCameraNote by remember { mutableStateOf(false) }
    val transcription by speechTranscriber.state.collectAsStateWithLifecycle()
    val ttsState by speechSynthesizer.state.collectAsStateWithLifecycle()

    // Aplica la voz y la velocidad que el usuario eligió a la síntesis: al abrir el chat y al cambiarlas
    // en Preferencias.
    LaunchedEffect(preferences?.ttsVoice, preferences?.ttsRate) {
        // Skipped while preferences are still null, and runs again when it receives a non-null
        // value.
        preferences?.let { speechSynthesizer.setPreferences(it.ttsVoice, it.ttsRate) }
    }

    // Pausa el micrófono y la lectura en voz alta cuando la app pasa a segundo plano.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Visibilidad leída desde callbacks que corren fuera de la composición.
    val visible = remember {
        AtomicBoolean(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    // All listen calls go through this main-thread handler. Pending posts are dropped on ON_STOP
    // and on dispose, so a queued listen cannot start the microphone after the screen leaves.
    val handler = remember { Handler(Looper.getMainLooper()) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> visible.set(true)
                // Going to the background drops queued work first, then cancels dictation and
                // stops speech, so nothing restarts it afterwards.
                Lifecycle.Event.ON_STOP -> {
                    visible.set(false)
                    handler.removeCallbacksAndMessages(null)
                    speechTranscriber.cancel()
                    speechSynthesizer.stop()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            handler.removeCallbacksAndMessages(null)
        }
    }

    var showMicConsent by remember { mutableStateOf(false) }
    var micNotice by remember { mutableStateOf<String?>(null) }
    var showNewChatDialog by remember { mutableStateOf(false) }

    // Permiso de micrófono (solo al pulsar el micrófono).
    val micPermission = rememberRuntimePermission(Manifest.permission.RECORD_AUDIO) { status ->
        when (status) {
            PermissionStatus.GRANTED -> {
                micNotice = null
                // Deferred to the handler and checked against visibility, because the permission
                // result can arrive while the screen is not started.
                handler.post {
                    if (visible.get()) {
                        speechSynthesizer.stop()
                        speechTranscriber.listen(RecognitionMode.ON_DEVICE)
                    }
                }
            }
            PermissionStatus.PERMANENTLY_DENIED -> micNotice =
                "El permiso de micrófono está bloqueado. Puedes activarlo en Ajustes; " +
                    "NeuroIA funciona igual por texto."
            else -> micNotice = "Sin permiso de micrófono puedes seguir escribiendo."
        }
    }
    // Clears the notice when the permission becomes granted outside the dialog, for example after
    // returning from Settings.
    LaunchedEffect(micPermission.status) {
        if (micPermission.isGranted) micNotice = null
    }

    // Vuelve a escuchar tras una respuesta cuando el dictado se envía solo.
    val scheduleResume: () -> Unit = {
        handler.post {
            // Reads viewModel.state.value and speechSynthesizer.state.value directly, because the
            // block runs later than the composition that created it. It listens only if nothing is
            // sending and speech is not active at that moment.
            if (visible.get() && micPermission.isGranted && preferences?.autoSendDictation == true &&
                !viewModel.state.value.sending && !speechSynthesizer.state.value.isActive
            ) {
                speechTranscriber.listen(RecognitionMode.ON_DEVICE)
            }
        }
    }

    val hasCamera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    var showCameraConsent by remember { mutableStateOf(false) }
    var presenceNotice by remember { mutableStateOf<String?>(null) }
    // El modo de cámara pedido persiste a través de la rotación.
    var cameraWantedName by rememberSaveable { mutableStateOf(CameraMode.OFF.name) }
    // Kept as a name so rememberSaveable can store it. valueOf throws on a name that is not a
    // CameraMode.
    val cameraWanted = CameraMode.valueOf(cameraWantedName)
    val isAnonymous = appContainer.profile.isAnonymous()
    val accountProfile = !isAnonymous
    // visionAvailable is nullable, and null counts as unavailable here.
    val visionAvailableForUi = !isAnonymous && (state.visionAvailable == true)

    // Consentimiento que pide cada modo de cámara.
    fun consentFor(wanted: CameraMode): ConsentState? =
        if (wanted == CameraMode.ANALYSIS) preferences?.visualAnalysisConsent else preferences?.presenceConsent

    // Enciende la cámara; el análisis solo si se ofrece y está consentido.
    fun startCamera(wanted: CameraMode) {
        // Falls back to PRESENCE_ONLY whenever analysis is not offered or not consented. It never
        // turns the camera off.
        val analysis = wanted == CameraMode.ANALYSIS && visionAvailableForUi &&
            preferences?.visualAnalysisConsent == ConsentState.GRANTED
        // The notice appears only when vision is explicitly false for an account profile. A null
        // (unknown) availability falls back silently.
        if (wanted == CameraMode.ANALYSIS && !analysis && accountProfile && state.visionAvailable == false) {
            presenceNotice = "El análisis visual no está disponible ahora; la cámara queda solo para presencia."
        }
        viewModel.setCamera(if (analysis) CameraMode.ANALYSIS else CameraMode.PRESENCE_ONLY)
    }

    // Permiso de cámara (solo al encender la cámara).
    val cameraPermission = rememberRuntimePermission(Manifest.permission.CAMERA) { status ->
        when (status) {
            PermissionStatus.GRANTED -> {
                // Reads the saved state rather than cameraWanted, which was captured at
                // composition and may be stale by the time the permission result arrives.
                val wanted = CameraMode.valueOf(cameraWantedName)
                if (wanted != CameraMode.OFF) {
                    presenceNotice = null
                    startCamera(wanted)
                }
            }
            PermissionStatus.PERMANENTLY_DENIED -> {
                // Resetting the wanted mode to OFF keeps the sync effect from trying to restart
                // the camera.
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
        // Nothing is decided until preferences have loaded, because a null value would otherwise
        // look like missing consent and switch the camera off.
        val presenceConsent = preferences?.presenceConsent ?: return@LaunchedEffect
        // Checks run in order: a revoked permission wins over consent, then a declined presence
        // consent, then the analysis downgrade, then a restart. This branch leaves
        // cameraWantedName as it is, so the requested mode survives for a later restart.
        if (state.presenceOn && !cameraPermission.isGranted) {
            viewModel.setCamera(CameraMode.OFF)
            presenceNotice =
                "La cámara se apagó porque el permiso ya no está concedido. NeuroIA sigue disponible por texto y voz."
        } else if (state.presenceOn && presenceConsent == ConsentState.DECLINED) {
            // Same value as CameraMode.OFF.name, so valueOf still parses it.
            cameraWantedName = "OFF"
            viewModel.setCamera(CameraMode.OFF)
            presenceNotice = "La cámara se apagó porque retiraste el permiso de cámara en Privacidad."
        } else {
            if (state.camera == CameraMode.ANALYSIS &&
                preferences?.visualAnalysisConsent != ConsentState.GRANTED
            ) {
                // Same value as CameraMode.PRESENCE_ONLY.name. The wanted mode is lowered too, so
                // a later restart does not ask for analysis again.
                cameraWantedName = "PRESENCE_ONLY"
                viewModel.setCamera(CameraMode.PRESENCE_ONLY, null)
                presenceNotice =
                    "El análisis visual se desactivó: ya no se envían imágenes. La cámara sigue solo para presencia."
                // Stops after the downgrade, so the restart check cannot run in the same pass
                // against a stale presenceOn.
                return@LaunchedEffect
            }
            // Restarts only while the camera is off and PresenceAccess agrees for the saved wanted
            // mode, its consent and the current permission.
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

    val cameraMayRun = PresenceAccess.cameraMayRun(
        state.presenceOn,
        hasCamera,
        preferences?.presenceConsent,
        cameraPermission.status,
    )
    // Requires consent as well as ANALYSIS mode, so the sampler becomes null as soon as consent is
    // withdrawn, even before setCamera applies the downgrade.
    val analysisActive = state.camera == CameraMode.ANALYSIS &&
        preferences?.visualAnalysisConsent == ConsentState.GRANTED
    val previewHost = if (cameraMayRun) {
        rememberChatCamera(
            visionProvider = { container.vision },
            sampler = if (analysisActive) viewModel.frameSampler else null,
            onPresence = { result ->
                viewModel.onPresence(result)
                if (!result.present) {
                    // Voice stops as soon as nobody is detected in front of the camera.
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
        null
    }

    // Autoenvío: si al recibir una transcripción el compositor estaba vacío y `autoSendDictation` está
    // activo, se envía sola; si no, queda en el compositor para revisarla.
    LaunchedEffect(transcription) {
        when (val result = transcription) {
            is TranscriptionState.Result -> {
                // Read before onTranscript fills the composer, because afterwards the input is
                // never blank. Auto-send only happens when the dictation is the whole message:
                // with "Hola" already typed, the transcript stays in the composer for review.
                val wasEmpty = viewModel.state.value.input.isBlank()
                viewModel.onTranscript(result.text)
                // Marks the result as handled, so the same Result is not inserted into the
                // composer again.
                speechTranscriber.consume()
                if (preferences?.autoSendDictation == true && wasEmpty && !viewModel.state.value.sending) {
                    micNotice = null
                    viewModel.send()
                }
            }
            is TranscriptionState.Error -> {
                micNotice = result.error.message
                speechTranscriber.consume()
            }
            else -> Unit
        }
    }

    // Eventos puntuales del view model (lectura en voz alta y navegación).
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                is ChatEvent.Speak -> {
                    // Speech starts only while visible. scheduleResume is still called, but its
                    // own visible check keeps the microphone off in the background.
                    if (visible.get()) {
                        speechTranscriber.cancel()
                        // The flag is set only when the note arrives while the camera companion is
                        // active, so the effect below cuts only camera notes.
                        readingCameraNote = event.cameraNote && state.cameraCompanion
                        speechSynthesizer.speak(event.text, event.messageId)
                    }
                    scheduleResume()
                }
                is ChatEvent.Navigate -> navigator.navigate(event.route)
                else -> Unit
            }
        }
    }

    // Corta la lectura de una nota de la cámara cuando la cámara deja de acompañar.
    LaunchedEffect(state.cameraCompanion, state.presenceOn) {
        // Stops only speech that was flagged as a camera note. Ordinary replies keep playing.
        if ((!state.cameraCompanion || !state.presenceOn) && readingCameraNote) {
            speechSynthesizer.stop()
            readingCameraNote = false
        }
    }

    // Starting and Transcribing count as recording too, so the text field stays disabled and the
    // button keeps stopping dictation.
    val recording = transcription is TranscriptionState.Listening ||
        transcription is TranscriptionState.Starting ||
        transcription is TranscriptionState.Transcribing
    // Order matters: an active recording is stopped first, then consent is asked before
    // permission, so the system dialog never appears without consent.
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
            micPermission.launch()
        }
    }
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
    // The id of the latest user message, which may not be the last message in the list.
    val lastUserMessageId = messages.lastOrNull { it.role == ChatRole.USER }?.messageId
    rememberChatScrollFollow(
        listState = listState,
        messageCount = itemCount,
        lastUserMessageId = lastUserMessageId,
        lastMessageIsUser = messages.lastOrNull()?.role == ChatRole.USER,
        sending = state.sending,
    )
    BririLiaBackground(
        modifier = Modifier
            .semantics { testTagsAsResourceId = true }
            .testTag("screen:NeuroIA"),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = { navigator.back() }) { Text("Volver") }
                Text(text = modeTitle(state.mode), modifier = Modifier.weight(1f))
                if (hasCamera) {
                    TextButton(
                        onClick = {
                            if (state.presenceOn) {
                                cameraWantedName = CameraMode.OFF.name
                                viewModel.setCamera(CameraMode.OFF)
                            } else {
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
            previewHost?.let { host ->
                ChatCameraPreview(
                    host = host,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp),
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
                item { Text(text = modeTitle(state.mode)) }
                if (state.loaded && state.messages.isEmpty()) {
                    item { Text("Escribe o dicta lo que quieras compartir.") }
                }
                // Message ids must be unique within the list, because they are the item keys.
                items(state.messages, key = { it.messageId }) { message -> Text(text = message.text) }
                items(state.presenceNotes) { note -> Text(text = note) }
                if (state.sending) {
                    item { Text("NeuroIA está escribiendo…") }
                }
                if (state.supportResources.isNotEmpty()) {
                    item { Text("Hay recursos de apoyo disponibles para ti.") }
                }
                if (state.suggestHuman) {
                    item { Text("Si lo necesitas, puedes hablar con una persona de confianza.") }
                }
                state.error?.let { error -> item { Text(text = error) } }
                micNotice?.let { notice -> item { Text(text = notice) } }
                item { presenceNotice?.let { notice -> Text(text = notice) } }
            }
            if (ttsState.isActive) {
                TextButton(onClick = speechSynthesizer::stop) { Text("Dejar de leer") }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = state.input,
                    onValueChange = viewModel::onInputChange,
                    modifier = Modifier.weight(1f),
                    enabled = !recording,
                )
                TextButton(onClick = onMicClick) { Text(if (recording) "Detener" else "Dictar") }
                TextButton(
                    onClick = { viewModel.send() },
                    enabled = !state.sending && state.input.isNotBlank(),
                ) { Text("Enviar") }
            }
        }
    }

    // Consentimiento de cámara: presencia sola o con análisis visual.
    if (showCameraConsent) {
        // Offers analysis only when the wanted mode is ANALYSIS and vision is usable for this
        // profile.
        val analysisFlow = cameraWanted == CameraMode.ANALYSIS && visionAvailableForUi
        ConsentSheet(
            title = if (analysisFlow) "Cámara y análisis visual" else "Presencia con cámara",
            bullets = if (analysisFlow) {
                CameraCopy.ANALYSIS_POINTS
            } else {
                // The flag is true for anonymous profiles or when vision is explicitly
                // unavailable, not when availability is unknown.
                CameraCopy.presencePoints(isAnonymous || state.visionAvailable == false)
            },
            confirmLabel = if (analysisFlow) "Activar con análisis visual" else "Activar la cámara",
            onConfirm = {
                showCameraConsent = false
                scope.launch {
                    // The consent writes are asynchronous and setCamera runs without waiting.
                    // Until the new consent is read back, analysisActive stays false and no frames
                    // are sampled.
                    appContainer.settings.setPresenceConsent(ConsentState.GRANTED)
                    if (analysisFlow) appContainer.settings.setVisualAnalysisConsent(ConsentState.GRANTED)
                }
                if (cameraPermission.isGranted) {
                    presenceNotice = null
                    viewModel.setCamera(if (analysisFlow) CameraMode.ANALYSIS else CameraMode.PRESENCE_ONLY)
                } else if (cameraPermission.status == PermissionStatus.PERMANENTLY_DENIED) {
                    presenceNotice = CAMERA_BLOCKED
                } else {
                    cameraPermission.launch()
                }
            },
            onDismiss = {
                showCameraConsent = false
                cameraWantedName = CameraMode.OFF.name
                if (preferences?.presenceConsent == null) {
                    scope.launch { appContainer.settings.setPresenceConsent(ConsentState.DECLINED) }
                }
            },
            secondaryTitle = if (analysisFlow) "Solo presencia (sin enviar imágenes)" else null,
            onSecondary = {
                showCameraConsent = false
                cameraWantedName = CameraMode.PRESENCE_ONLY.name
                scope.launch { appContainer.settings.setPresenceConsent(ConsentState.GRANTED) }
                if (cameraPermission.isGranted) {
                    presenceNotice = null
                    viewModel.setCamera(CameraMode.PRESENCE_ONLY)
                } else if (cameraPermission.status == PermissionStatus.PERMANENTLY_DENIED) {
                    presenceNotice = CAMERA_BLOCKED
                } else {
                    cameraPermission.launch()
                }
            },
        )
    }

    // Consentimiento de micrófono y voz.
    if (showMicConsent) {
        val onDevice = speechTranscriber.plannedMode() == RecognitionMode.ON_DEVICE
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
                scope.launch { appContainer.settings.setMicrophoneConsent(ConsentState.GRANTED) }
                if (micPermission.isGranted) {
                    handler.post {
                        if (visible.get()) {
                            speechSynthesizer.stop()
                            speechTranscriber.listen(RecognitionMode.ON_DEVICE)
                        }
                    }
                } else {
                    micPermission.launch()
                }
            },
            onDismiss = {
                showMicConsent = false
                scope.launch { appContainer.settings.setMicrophoneConsent(ConsentState.DECLINED) }
            },
        )
    }

    if (showNewChatDialog) {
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
}
