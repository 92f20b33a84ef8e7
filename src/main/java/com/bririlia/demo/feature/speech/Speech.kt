/*
 * Wraps Android speech recognition for dictation and TextToSpeech for reading replies aloud, each
 * exposing a StateFlow that screens observe instead of callbacks. The transcriber moves from Idle
 * through Starting, Listening and Transcribing to Result or Error, and callers return it to Idle
 * with consume or cancel. The synthesizer uses each message id as the utterance id so it can tell
 * which message is playing. It also holds one request until the engine finishes starting.
 */
package com.bririlia.demo.feature.speech

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** ON_DEVICE: el reconocimiento se hace en el teléfono; SERVICE: lo hace el servicio de voz del sistema. */
enum class RecognitionMode { ON_DEVICE, SERVICE }

/**
 * code is the SpeechRecognizer error constant, and message is the Spanish text shown to the user.
 */
data class SpeechError(val code: Int, val message: String)

sealed interface TranscriptionState {
    data object Idle : TranscriptionState
    data object Starting : TranscriptionState
    data object Listening : TranscriptionState
    data object Transcribing : TranscriptionState
    data class Result(val text: String) : TranscriptionState
    data class Error(val error: SpeechError) : TranscriptionState
}

/** Dictado sobre [SpeechRecognizer]. Se usa desde el hilo principal. */
class SpeechTranscriber(private val context: Context) {
    private val mutableState = MutableStateFlow<TranscriptionState>(TranscriptionState.Idle)
    val state: StateFlow<TranscriptionState> = mutableState.asStateFlow()
    /**
     * The recognizer is created on the first listen and reused for every later session.
     */
    private var recognizer: SpeechRecognizer? = null

    /**
     * On-device recognition is chosen only on API 31 or later, and only when the platform reports
     * it available; otherwise the system speech service does the work.
     */
    fun plannedMode(): RecognitionMode =
        if (Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            RecognitionMode.ON_DEVICE
        } else {
            RecognitionMode.SERVICE
        }

    fun listen(mode: RecognitionMode) {
        // listener is a property set at construction, so it already exists when listen runs even
        // though it is declared further down.
        val recognizer = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        // Starting is set before startListening, and onReadyForSpeech then moves the state to
        // Listening.
        mutableState.value = TranscriptionState.Starting
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, mode == RecognitionMode.ON_DEVICE && plannedMode() == mode),
        )
    }

    /** Deja de escuchar y espera la transcripción de lo ya dicho. */
    fun stop() {
        recognizer?.stopListening()
        // Only a session already in Listening becomes Transcribing here. From Starting, the state
        // waits for the recognizer's callbacks.
        if (state.value == TranscriptionState.Listening) mutableState.value = TranscriptionState.Transcribing
    }

    /** Descarta el dictado en curso. */
    fun cancel() {
        recognizer?.cancel()
        // The state goes to Idle at once, without waiting for any recognizer callback.
        mutableState.value = TranscriptionState.Idle
    }

    /** Marca el resultado o el error como atendido. */
    fun consume() {
        mutableState.value = TranscriptionState.Idle
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) { mutableState.value = TranscriptionState.Listening }
        // Both ready and speech start map to Listening, so the state stays Listening through a
        // whole utterance.
        override fun onBeginningOfSpeech() { mutableState.value = TranscriptionState.Listening }
        override fun onEndOfSpeech() { mutableState.value = TranscriptionState.Transcribing }
        override fun onResults(results: Bundle?) {
            // Only the top hypothesis is used, trimmed. A blank or missing result is reported as
            // ERROR_NO_MATCH, so the user sees the retry message.
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()
            mutableState.value = if (text.isNullOrEmpty()) error(SpeechRecognizer.ERROR_NO_MATCH) else TranscriptionState.Result(text)
        }
        // Here error is both the Int parameter and the class's mapping function, and the call
        // resolves to the function.
        override fun onError(error: Int) { mutableState.value = error(error) }
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /**
     * Groups recognizer codes into three messages. For example, ERROR_SPEECH_TIMEOUT gives the
     * retry-or-type text, and any unlisted code, such as ERROR_AUDIO, gets the generic one.
     */
    private fun error(code: Int) = TranscriptionState.Error(
        SpeechError(
            code,
            when (code) {
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                    "No te escuché bien. Puedes intentarlo de nuevo o escribir."
                SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_SERVER ->
                    "El dictado necesita conexión en este momento. Puedes escribir tu mensaje."
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Falta el permiso de micrófono para dictar."
                else -> "No se pudo usar el dictado. Puedes seguir escribiendo."
            },
        ),
    )
}

sealed interface SynthesisState {
    /**
     * Only Speaking counts as active. Finished keeps the id of the message that ended so the UI
     * can react to it.
     */
    val isActive: Boolean get() = this is Speaking

    data object Idle : SynthesisState
    data class Speaking(val messageId: Long) : SynthesisState
    data class Finished(val messageId: Long) : SynthesisState
}

/** Lectura en voz alta sobre [TextToSpeech], con la voz y la velocidad elegidas. */
class SpeechSynthesizer(context: Context) {
    private val mutableState = MutableStateFlow<SynthesisState>(SynthesisState.Idle)
    val state: StateFlow<SynthesisState> = mutableState.asStateFlow()
    /**
     * ready stays false until the engine's init callback reports success; until then, speak stores
     * its request in pending.
     */
    private var ready = false
    private var voice: String? = null
    private var rate = 1f
    /**
     * Holds at most one request, so a second speak before init replaces the first.
     */
    private var pending: Pair<String, Long>? = null

    /**
     * The init callback applies voice and rate, then plays the pending request. It clears pending
     * whether init succeeded or failed, so after a failure the request is dropped.
     */
    private val tts: TextToSpeech = TextToSpeech(context) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            apply()
            pending?.let { (text, id) -> speak(text, id) }
        }
        pending = null
    }.apply {
        // Completion and error both end the utterance through the same finish path.
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) = Unit
            override fun onDone(utteranceId: String) = finish(utteranceId)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = finish(utteranceId)
        })
    }

    private fun finish(utteranceId: String) {
        val current = mutableState.value
        // Only the utterance that is still current can end here. For example, after speaking 42
        // and then 43, a late onDone("42") leaves Speaking(43), and after stop has set Idle, any
        // late callback is ignored.
        if (current is SynthesisState.Speaking && current.messageId.toString() == utteranceId) {
            mutableState.value = SynthesisState.Finished(current.messageId)
        }
    }

    fun speak(text: String, messageId: Long) {
        if (!ready) {
            pending = text to messageId
            return
        }
        mutableState.value = SynthesisState.Speaking(messageId)
        // QUEUE_FLUSH cuts off whatever was playing. The message id, as a string, becomes the
        // utterance id that finish() matches.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, messageId.toString())
    }

    fun stop() {
        pending = null
        // Before init there is nothing to stop, so clearing pending is what cancels the queued
        // request.
        if (ready) tts.stop()
        mutableState.value = SynthesisState.Idle
    }

    fun setPreferences(voice: String?, rate: Float) {
        this.voice = voice
        this.rate = rate
        // Before init the values are only stored, and the init callback applies them.
        if (ready) apply()
    }

    private fun apply() {
        tts.setSpeechRate(rate)
        // A voice name not found among the engine's voices leaves the current voice unchanged, and
        // null does not reset the voice to the default.
        voice?.let { name -> tts.voices?.find { it.name == name }?.let { tts.voice = it } }
    }
}
