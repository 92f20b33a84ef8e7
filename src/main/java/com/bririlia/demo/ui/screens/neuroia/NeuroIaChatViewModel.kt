/*
 * Holds one NeuroIA chat session as a single ChatUiState flow, plus one-shot speech and navigation
 * events on a buffered channel. On creation it chooses which stored conversation to load and can
 * prefill the input from a journal entry. Sending stores the user message as SENDING, asks the
 * client with the earlier history, then stores the answer and marks the message SENT, or marks it
 * FAILED for retry. Camera callbacks drive the presence indicator, presence notes kept apart from
 * stored messages, and one-at-a-time frame analysis that drops to presence only when it fails.
 */
package com.bririlia.demo.ui.screens.neuroia

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.core.model.SupportResource
import com.bririlia.demo.data.local.ConversationRepository
import com.bririlia.demo.data.local.JournalRepository
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.data.local.preferences.SettingsStore
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.data.network.NeuroIaClient
import com.bririlia.demo.feature.camera.CameraMode
import com.bririlia.demo.feature.camera.FrameSampler
import com.bririlia.demo.feature.camera.PresenceResult
import com.bririlia.demo.feature.camera.VisionProvider
import com.bririlia.demo.feature.camera.VisualFailure
import com.bririlia.demo.feature.camera.frameJson
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * SEARCHING until the first presence sample after the camera turns on; turning the camera off
 * resets it.
 */
enum class PresenceIndicator { SEARCHING, PRESENT, AWAY }

/** Última lectura del análisis visual, o por qué la cámara queda solo para presencia. */
data class VisualState(val line: String = "", val failure: VisualFailure? = null, val at: Long = 0L)

data class QuickAction(val id: String, val label: String)

/** Sonidos de calma del reproductor del chat. */
fun defaultPlaylist(): List<String> = listOf("Lluvia suave", "Olas del mar", "Bosque al amanecer")

/**
 * Every change goes through mutableState.update with copy, so updates from different coroutines
 * never overwrite each other's fields. visionAvailable stays null until the first availability
 * check finishes.
 */
data class ChatUiState(
    val mode: NeuroIaMode = NeuroIaMode.GENERAL_SUPPORT,
    val messages: List<ChatMessage> = emptyList(),
    val input: String = "",
    val sending: Boolean = false,
    val loaded: Boolean = false,
    val error: ApiError? = null,
    val notice: String? = null,
    val supportResources: List<SupportResource> = emptyList(),
    val suggestHuman: Boolean = false,
    val demoMode: Boolean = false,
    val privateMode: Boolean = false,
    val keptInAccount: Boolean = false,
    val journalContext: Boolean = false,
    val spokenResponses: Boolean = false,
    val presenceNotes: List<ChatMessage> = emptyList(),
    val visionAvailable: Boolean? = null,
    val camera: CameraMode = CameraMode.OFF,
    val presence: PresenceIndicator = PresenceIndicator.SEARCHING,
    val visual: VisualState = VisualState(),
    val previewVisible: Boolean = false,
    val cameraCompanion: Boolean = false,
    val cameraAvailable: Boolean = false,
    val quickActions: List<QuickAction> = emptyList(),
    val attachment: Bitmap? = null,
    val playerOpen: Boolean = false,
    val playerTrackIndex: Int = 0,
    val availableTracks: List<String> = emptyList(),
    val dismissedBanner: Boolean = false,
) {
    /**
     * True for every mode but OFF, so analysis also counts as presence.
     */
    val presenceOn: Boolean get() = camera != CameraMode.OFF
}

sealed interface ChatEvent {
    /** Leer en voz alta; [cameraNote] marca las notas del acompañamiento por cámara. */
    data class Speak(val text: String, val messageId: Long, val cameraNote: Boolean) : ChatEvent
    data class Navigate(val route: String) : ChatEvent
}

/**
 * A negative journalEntryId means no journal entry. A null vision provider means ANALYSIS requests
 * fall back to presence only.
 */
class NeuroIaChatViewModel(
    private val mode: NeuroIaMode,
    journalEntryId: Long,
    private val neuroIa: NeuroIaClient,
    private val conversations: ConversationRepository,
    journal: JournalRepository,
    private val settings: SettingsStore,
    conversationId: String?,
    newConversation: Boolean,
    private val vision: VisionProvider?,
) : ViewModel() {
    private val mutableState = MutableStateFlow(
        ChatUiState(
            mode = mode,
            journalContext = mode == NeuroIaMode.JOURNAL_REFLECTION,
            quickActions = listOf(QuickAction("calm", "Necesito calmarme"), QuickAction("talk", "Quiero contarte algo")),
            availableTracks = defaultPlaylist(),
        ),
    )
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()
    /**
     * Events wait in the buffer while no one collects; receiveAsFlow hands each event to a single
     * collector, once.
     */
    private val eventChannel = Channel<ChatEvent>(Channel.BUFFERED)
    val events: Flow<ChatEvent> = eventChannel.receiveAsFlow()

    /** Muestrea un fotograma cada 8 s mientras el análisis visual está activo. */
    val frameSampler = FrameSampler(8_000)
    /**
     * Stays null until the first send creates an id, so nothing is stored for a chat that is
     * opened but never used.
     */
    private var conversationId = conversationId
    /**
     * Kept so startNewConversation can cancel a reply that is still on its way.
     */
    private var sendJob: Job? = null
    /**
     * Latest frame given to onCameraFrame, analyzed or not; onAttachPhoto attaches it.
     */
    private var lastFrame: Bitmap? = null
    /**
     * Lets only one analysis run at a time; frames that arrive meanwhile are only remembered in
     * lastFrame.
     */
    private var analyzing = false
    /**
     * Spoken camera notes are only sent while the screen is in the foreground.
     */
    private var foreground = true
    /**
     * Decremented before use, so notes get ids -1, -2, -3 and so on, each different.
     */
    private var lastNoteId = 0L

    init {
        viewModelScope.launch {
            val entryText = if (journalEntryId >= 0) journal.entryText(journalEntryId) else null
            // Example: an explicit id loads that conversation; no id with newConversation, or with
            // journalEntryId 5, starts empty; otherwise the latest conversation of this mode is
            // resumed.
            val id = conversationId ?: if (newConversation || journalEntryId >= 0) null else conversations.latest(mode)
            this@NeuroIaChatViewModel.conversationId = id
            val messages = id?.let { conversations.messages(it) }.orEmpty()
            mutableState.update {
                // If the journal entry is missing, text typed while loading is kept and a notice
                // explains why the input was not filled.
                it.copy(
                    messages = messages,
                    input = entryText ?: it.input,
                    loaded = true,
                    notice = if (journalEntryId >= 0 && entryText == null) "No encontramos esa entrada del diario." else it.notice,
                )
            }
        }
        // Run at creation so visionAvailable leaves null soon after the screen opens.
        refreshVisionAvailability()
    }

    fun onInputChange(text: String) = mutableState.update { it.copy(input = text) }

    /** Deja una petición en el compositor para revisarla antes de enviarla. */
    fun prepareRequest(text: String) = onInputChange(text)

    fun onTranscript(text: String) = mutableState.update {
        // Joins with one space and drops empty parts, so " hola " plus "qué tal" gives "hola qué
        // tal" with no stray spaces.
        it.copy(input = listOf(it.input.trim(), text.trim()).filter(String::isNotEmpty).joinToString(" "))
    }

    fun send() = send(state.value.input)

    fun send(text: String) {
        val trimmed = text.trim()
        // The input, the sending flag and the attachment all change in one synchronous update, so
        // a second tap before the coroutine starts is rejected.
        if (trimmed.isEmpty() || state.value.sending) return
        val attachment = state.value.attachment
        mutableState.update { it.copy(input = "", sending = true, error = null, attachment = null) }
        sendJob = viewModelScope.launch {
            val id = conversationId ?: UUID.randomUUID().toString().also { conversationId = it }
            val draft = ChatMessage(0, ChatRole.USER, trimmed, status = MessageStatus.SENDING)
            // The draft id 0 is replaced by the id the repository returns; the message appears in
            // the list only after it is stored.
            val message = draft.copy(messageId = conversations.addMessage(id, mode, draft))
            mutableState.update { it.copy(messages = it.messages + message) }
            request(id, message, attachment)
        }
    }

    /** Reenvía el último mensaje que no se pudo enviar. */
    fun retry() {
        val id = conversationId ?: return
        // The newest failed user message is picked. Its attachment is not sent again, because null
        // is passed to request.
        val failed = state.value.messages.lastOrNull { it.role == ChatRole.USER && it.status == MessageStatus.FAILED } ?: return
        if (state.value.sending) return
        // Shown as SENDING at once; the stored status is updated inside the coroutine.
        mutableState.update { it.copy(sending = true, error = null, messages = it.messages.withStatus(failed.messageId, MessageStatus.SENDING)) }
        sendJob = viewModelScope.launch {
            conversations.setStatus(failed.messageId, MessageStatus.SENDING)
            request(id, failed, null)
        }
    }

    private suspend fun request(conversation: String, message: ChatMessage, attachment: Bitmap?) {
        // The message itself is left out of the history because its text is passed separately; it
        // is in the list for both send and retry.
        val history = state.value.messages.filter { it.messageId != message.messageId }
        try {
            val reply = neuroIa.chat(mode, history, message.text, attachment?.let(::frameJson))
            // The user message is marked SENT in storage before the answer is stored, and both
            // change in the same state update.
            conversations.setStatus(message.messageId, MessageStatus.SENT)
            val draft = ChatMessage(0, ChatRole.ASSISTANT, reply.text, options = reply.options)
            val answer = draft.copy(messageId = conversations.addMessage(conversation, mode, draft))
            mutableState.update {
                // Support resources, suggestHuman and demoMode are replaced by each reply, never
                // merged.
                it.copy(
                    messages = it.messages.withStatus(message.messageId, MessageStatus.SENT) + answer,
                    sending = false,
                    supportResources = reply.supportResources,
                    suggestHuman = reply.suggestHuman,
                    demoMode = reply.demo,
                )
            }
            // send suspends if the buffer is full; a non-null route from the reply is sent on as a
            // Navigate event.
            if (state.value.spokenResponses) eventChannel.send(ChatEvent.Speak(reply.text, answer.messageId, cameraNote = false))
            reply.route?.let { eventChannel.send(ChatEvent.Navigate(it)) }
        } catch (e: ApiError) {
            conversations.setStatus(message.messageId, MessageStatus.FAILED)
            mutableState.update { it.copy(messages = it.messages.withStatus(message.messageId, MessageStatus.FAILED), sending = false, error = e) }
        }
    }

    private fun List<ChatMessage>.withStatus(id: Long, status: MessageStatus) = map { if (it.messageId == id) it.copy(status = status) else it }

    /** Empieza una conversación vacía; una respuesta en camino se descarta. */
    fun startNewConversation() {
        // Messages already stored stay stored; sending is reset here so a new send is accepted
        // right away. Input, attachment and camera state are left as they are.
        sendJob?.cancel()
        conversationId = null
        mutableState.update {
            it.copy(messages = emptyList(), presenceNotes = emptyList(), sending = false, error = null, supportResources = emptyList(), suggestHuman = false)
        }
    }

    fun deleteConversation() {
        // The id is read before startNewConversation sets it to null; deletion then runs in the
        // background.
        val id = conversationId
        startNewConversation()
        if (id != null) viewModelScope.launch { conversations.delete(id) }
    }

    fun rateAnswer(messageId: Long, helpful: Boolean) {
        // The list is updated first, then the feedback is stored.
        mutableState.update { s -> s.copy(messages = s.messages.map { if (it.messageId == messageId) it.copy(feedback = helpful) else it }) }
        viewModelScope.launch { conversations.setFeedback(messageId, helpful) }
    }

    fun setSpoken(on: Boolean) = mutableState.update { it.copy(spokenResponses = on) }

    // --- Cámara ---

    fun setCamera(mode: CameraMode, failure: VisualFailure? = null) {
        // Example: ANALYSIS with no vision provider becomes PRESENCE_ONLY with failure ACCOUNT;
        // PRESENCE_ONLY clears the failure unless one is passed in. Only OFF resets presence, the
        // preview and companion mode.
        val analysis = mode == CameraMode.ANALYSIS && vision != null
        mutableState.update {
            when {
                mode == CameraMode.OFF -> it.copy(
                    camera = CameraMode.OFF,
                    presence = PresenceIndicator.SEARCHING,
                    visual = VisualState(),
                    previewVisible = false,
                    cameraCompanion = false,
                )
                analysis -> it.copy(camera = CameraMode.ANALYSIS, visual = VisualState())
                else -> it.copy(
                    camera = CameraMode.PRESENCE_ONLY,
                    visual = VisualState(failure = failure ?: VisualFailure.ACCOUNT.takeIf { mode == CameraMode.ANALYSIS }),
                )
            }
        }
    }

    fun refreshVisionAvailability() {
        viewModelScope.launch {
            val available = try {
                // A missing provider or an ApiError both count as unavailable.
                vision?.isAvailable() ?: false
            } catch (e: ApiError) {
                false
            }
            mutableState.update { it.copy(visionAvailable = available) }
        }
    }

    fun revalidate() = refreshVisionAvailability()

    fun onScreenStarted() {
        foreground = true
    }

    fun onScreenStopped() {
        foreground = false
    }

    /** Cambios de presencia: nota en la conversación y, en modo acompañamiento, un saludo al volver. */
    fun onPresenceSample(result: PresenceResult, speechRouteIdle: Boolean) {
        val before = state.value
        val now = if (result.present) PresenceIndicator.PRESENT else PresenceIndicator.AWAY
        // Samples are ignored while the camera is off or the indicator would not change, so a note
        // is added only on a change.
        if (!before.presenceOn || before.presence == now) return
        mutableState.update { it.copy(presence = now) }
        if (!result.present) {
            addNote("Ya no te veo frente a la cámara. Aquí te espero.", speak = false)
        } else if (before.presence == PresenceIndicator.AWAY && before.cameraCompanion) {
            addNote("Qué bueno verte de nuevo. Sigo aquí, sin prisa.", speak = speechRouteIdle)
        } else {
            addNote("Te veo frente a la cámara.", speak = false)
        }
    }

    /** La escena no cambia: en modo acompañamiento, NeuroIA ofrece hablar sin interrumpir. */
    fun onSceneUnchanged() {
        val s = state.value
        // Only in companion mode, and only while someone is seen.
        if (s.presenceOn && s.cameraCompanion && s.presence == PresenceIndicator.PRESENT) {
            addNote("Sigo aquí contigo. Si quieres, cuéntame cómo estás.", speak = true)
        }
    }

    private fun addNote(text: String, speak: Boolean) {
        // Notes go to presenceNotes, never to messages or storage.
        val note = ChatMessage(--lastNoteId, ChatRole.SYSTEM, text)
        mutableState.update { it.copy(presenceNotes = it.presenceNotes + note) }
        if (speak && foreground && state.value.spokenResponses) {
            // trySend drops the event when the buffer is full instead of suspending, because this
            // runs outside a coroutine.
            eventChannel.trySend(ChatEvent.Speak(text, note.messageId, cameraNote = true))
        }
    }

    /** Fotograma muestreado: se analiza mientras el análisis visual sigue activo. */
    fun onCameraFrame(frame: Bitmap) {
        // Stored before any check, so a photo can be attached even when no analysis runs.
        lastFrame = frame
        val provider = vision ?: return
        if (state.value.camera != CameraMode.ANALYSIS || analyzing) return
        analyzing = true
        viewModelScope.launch {
            try {
                val description = provider.analyze(frame)
                // Checked again after the suspension, so a result arriving after the camera left
                // ANALYSIS cannot overwrite the reset visual state.
                if (state.value.camera == CameraMode.ANALYSIS) {
                    mutableState.update { it.copy(visual = VisualState(line = description, at = System.currentTimeMillis())) }
                }
            } catch (e: ApiError) {
                mutableState.update { it.copy(visionAvailable = false) }
                // After one failure, vision is marked unavailable and the camera drops to presence
                // only with DISABLED.
                setCamera(CameraMode.PRESENCE_ONLY, VisualFailure.DISABLED)
            } finally {
                // Cleared on success, error or cancellation, so a later frame can start a new
                // analysis.
                analyzing = false
            }
        }
    }

    fun visualLine(): String {
        val s = state.value
        // Failures are checked before the mode. Example: a line read 12.9 s ago shows "(hace 12
        // s)", because the integer division truncates.
        return when {
            !s.presenceOn -> ""
            s.visual.failure == VisualFailure.ACCOUNT -> "Solo presencia: el análisis visual necesita una cuenta."
            s.visual.failure == VisualFailure.DISABLED -> "Solo presencia: el análisis visual no está disponible ahora."
            s.camera == CameraMode.PRESENCE_ONLY -> "Solo presencia: no se envían imágenes."
            s.visual.line.isEmpty() -> "Análisis visual activo; esperando la primera imagen…"
            else -> "${s.visual.line} (hace ${(System.currentTimeMillis() - s.visual.at) / 1000} s)"
        }
    }

    fun setPreviewVisible(visible: Boolean) = mutableState.update { it.copy(previewVisible = visible) }

    fun setCameraCompanion(on: Boolean) = mutableState.update { it.copy(cameraCompanion = on) }

    // --- Pantalla controlada por quien la llama ---

    /** Adjunta el último fotograma de la cámara; solo con el consentimiento de análisis visual. */
    fun onAttachPhoto() {
        viewModelScope.launch {
            val frame = lastFrame
            // Reads the first value of the stored preferences; the frame was taken before this
            // suspension.
            val consent = settings.preferences.first().visualAnalysisConsent == ConsentState.GRANTED
            mutableState.update {
                if (frame != null && consent) {
                    it.copy(attachment = frame)
                } else {
                    it.copy(notice = "Para adjuntar una foto, enciende la cámara con análisis visual.")
                }
            }
        }
    }

    fun onRemoveAttachment() = mutableState.update { it.copy(attachment = null) }

    fun onOpenPlayer() = mutableState.update { it.copy(playerOpen = true) }

    fun onClosePlayer() = mutableState.update { it.copy(playerOpen = false) }

    /** Tocar la conversación cierra el reproductor. */
    fun onTranscriptPointerDown() = onClosePlayer()

    /**
     * Clears the notice once the screen has shown it.
     */
    fun onMessageShown() = mutableState.update { it.copy(notice = null) }

    fun onDismissBanner() = mutableState.update { it.copy(dismissedBanner = true) }

    fun onCameraAvailabilityChanged(available: Boolean) {
        mutableState.update { it.copy(cameraAvailable = available) }
        // Losing the camera turns it off and resets presence, the preview and companion mode.
        if (!available) setCamera(CameraMode.OFF)
    }

    fun onCameraOn(start: () -> Unit) {
        // Always starts in presence only; analysis needs a separate setCamera call. The state
        // changes before the caller's start runs.
        setCamera(CameraMode.PRESENCE_ONLY)
        start()
    }

    fun onCameraOff(stop: () -> Unit) {
        // The state is set to OFF before the caller's stop runs.
        setCamera(CameraMode.OFF)
        stop()
    }

    fun onRequestCameraPermissionDenied() =
        mutableState.update { it.copy(notice = "Sin permiso de cámara, NeuroIA sigue disponible por texto y voz.") }
}
