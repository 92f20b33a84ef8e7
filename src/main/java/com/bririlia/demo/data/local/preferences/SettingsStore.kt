/*
 * Keeps user preferences and consent answers in SharedPreferences and mirrors them in a StateFlow
 * of AppPreferences that screens observe. Every write, and every change made elsewhere through the
 * same file, re-reads all keys into a fresh snapshot, so the flow always carries the full current
 * set. A separate Profile store holds the account id that the network client sends as
 * authorization.
 */
package com.bririlia.demo.data.local.preferences

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

enum class ConsentState { GRANTED, DECLINED }

data class AppPreferences(
    /** null: todavía no se preguntó. */
    val presenceConsent: ConsentState? = null,
    val visualAnalysisConsent: ConsentState? = null,
    val microphoneConsent: ConsentState? = null,
    /** Nombre de la voz elegida; null usa la del sistema. */
    val ttsVoice: String? = null,
    val ttsRate: Float = 1f,
    val autoSendDictation: Boolean = false,
    val handsFree: Boolean = false,
)

/** Preferencias y consentimientos del usuario, guardados en SharedPreferences. */
class SettingsStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * The flow is read once at construction, so it starts with the saved values rather than the
     * defaults.
     */
    private val state = MutableStateFlow(read())
    val preferences: Flow<AppPreferences> = state.asStateFlow()

    // Cambios hechos desde otra parte de la app (Privacidad, Preferencias) llegan también aquí.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> state.value = read() }

    init {
        // SharedPreferences does not keep a strong reference to its listeners; holding the
        // listener in a field keeps this registration alive.
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /** Dirección del servidor de NeuroIA. */
    val serverUrl: String get() = prefs.getString("server_url", null) ?: "http://127.0.0.1:8765"

    suspend fun setPresenceConsent(value: ConsentState) = save("presence_consent", value)
    suspend fun setVisualAnalysisConsent(value: ConsentState) = save("visual_analysis_consent", value)
    suspend fun setMicrophoneConsent(value: ConsentState) = save("microphone_consent", value)

    private suspend fun save(key: String, value: ConsentState) {
        // commit writes synchronously, so it runs on IO. The state is refreshed right after, and
        // the listener may refresh it again with the same values.
        withContext(Dispatchers.IO) { prefs.edit().putString(key, value.name).commit() }
        state.value = read()
    }

    /**
     * Reads the stored enum name. An unset key gives null, meaning the user was never asked, and
     * any other string makes valueOf throw.
     */
    private fun consent(key: String) = prefs.getString(key, null)?.let { ConsentState.valueOf(it) }

    private fun read() = AppPreferences(
        presenceConsent = consent("presence_consent"),
        visualAnalysisConsent = consent("visual_analysis_consent"),
        microphoneConsent = consent("microphone_consent"),
        ttsVoice = prefs.getString("tts_voice", null),
        ttsRate = prefs.getFloat("tts_rate", 1f),
        autoSendDictation = prefs.getBoolean("auto_send_dictation", false),
        handsFree = prefs.getBoolean("hands_free", false),
    )
}

/** Perfil del usuario: anónimo hasta que entra con una cuenta. */
class Profile(context: Context) {
    private val prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE)
    val accountId: String? get() = prefs.getString("account_id", null)

    /**
     * The user is anonymous exactly when no account id is stored.
     */
    fun isAnonymous(): Boolean = accountId == null

    fun signIn(accountId: String) {
        // apply writes to disk in the background, but accountId sees the new value right away.
        prefs.edit().putString("account_id", accountId).apply()
    }
}
