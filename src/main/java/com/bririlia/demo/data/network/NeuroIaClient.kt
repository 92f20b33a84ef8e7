/*
 * Talks to the NeuroIA server over HTTP with JSON bodies and turns failures into an ApiError that
 * carries a Spanish user message and flags for sign-in or retry. Each request builds its URL from
 * the current server setting, adds a bearer token when the profile has an account id, and runs on
 * the IO dispatcher. chat() packs the mode, text, history and optional image, then unpacks the
 * reply into a ChatReply.
 */
package com.bririlia.demo.data.network

import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.core.model.SupportResource
import com.bririlia.demo.data.local.preferences.Profile
import com.bririlia.demo.data.local.preferences.SettingsStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Error de una llamada a NeuroIA, con el mensaje que ve el usuario. */
class ApiError(
    val userMessage: String,
    val needsSignIn: Boolean = false,
    val retryable: Boolean = false,
) : Exception(userMessage) {
    companion object {
        /**
         * Maps HTTP status codes to user-facing errors. 401 or 403 asks for sign-in; 408, 429 and
         * any 5xx are retryable; other codes, such as 400 or 404, are final.
         */
        fun fromStatus(status: Int): ApiError = when {
            status == 401 || status == 403 ->
                ApiError("Para continuar necesitas iniciar sesión o crear una cuenta.", needsSignIn = true)
            status == 408 || status == 429 || status >= 500 ->
                ApiError("NeuroIA no pudo responder ahora. Inténtalo de nuevo en un momento.", retryable = true)
            else -> ApiError("NeuroIA no pudo procesar este mensaje.")
        }

        /**
         * Used for every IOException, so timeouts and refused connections are both offered a
         * retry.
         */
        fun offline() = ApiError("No pudimos conectar con NeuroIA. Revisa tu conexión e inténtalo de nuevo.", retryable = true)
    }
}

data class ChatReply(
    val text: String,
    val options: List<String>,
    val supportResources: List<SupportResource>,
    val suggestHuman: Boolean,
    /** Ruta que NeuroIA propone abrir, por ejemplo "human". */
    val route: String?,
    val demo: Boolean,
)

/** Cliente HTTP/JSON del servidor de NeuroIA, en la dirección que dan los ajustes. */
class NeuroIaClient(private val settings: SettingsStore, private val profile: Profile) {

    /** Envía el mensaje con el historial de la conversación; lanza [ApiError] si falla. */
    suspend fun chat(mode: NeuroIaMode, history: List<ChatMessage>, text: String, image: JSONObject?): ChatReply {
        // History leaves out SYSTEM messages, which are the camera presence notes. Each remaining
        // turn is sent as {role, text} with the enum name, for example "USER".
        val body = JSONObject()
            .put("mode", mode.wire)
            .put("text", text)
            .put("history", JSONArray(history.filter { it.role != ChatRole.SYSTEM }.map { JSONObject().put("role", it.role.name).put("text", it.text) }))
        image?.let { body.put("image", it) }
        val reply = call("/chat", body)
        // Missing lists become empty. A missing "reply" or resource field makes getString throw
        // JSONException straight to the caller, because only call() converts errors to ApiError.
        val resources = reply.optJSONArray("supportResources") ?: JSONArray()
        val options = reply.optJSONArray("options") ?: JSONArray()
        // optString returns "" for a missing route, and ifEmpty turns that into null. Missing
        // booleans read as false.
        return ChatReply(
            text = reply.getString("reply"),
            options = List(options.length()) { options.getString(it) },
            supportResources = List(resources.length()) {
                resources.getJSONObject(it).let { r -> SupportResource(r.getString("title"), r.getString("contact")) }
            },
            suggestHuman = reply.optBoolean("suggestHuman"),
            route = reply.optString("route").ifEmpty { null },
            demo = reply.optBoolean("demo"),
        )
    }

    /**
     * This is a GET with no body. A missing "available" field counts as unavailable.
     */
    suspend fun visionAvailable(): Boolean = call("/vision", null).optBoolean("available")

    /** Describe una imagen de la cámara (solo con el consentimiento de análisis visual). */
    suspend fun analyze(image: JSONObject): String = call("/vision/analyze", JSONObject().put("image", image)).getString("description")

    private suspend fun call(path: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        try {
            // The path is appended to the stored base URL as is, giving for example the base
            // followed by "/chat".
            val connection = URL(settings.serverUrl + path).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 5_000
                connection.readTimeout = 30_000
                // The stored account id itself is sent as the bearer token. Anonymous users send
                // no Authorization header.
                profile.accountId?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    // Only calls with a body use POST; without one HttpURLConnection keeps its
                    // default GET.
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Kotlin's toByteArray encodes as UTF-8, which matches the declared charset.
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                // A non-2xx status throws ApiError inside the try. Since ApiError is neither an
                // IOException nor a JSONException, it passes both catches unchanged.
                if (status !in 200..299) throw ApiError.fromStatus(status)
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                // disconnect runs even when writing, reading or the status check throws.
                connection.disconnect()
            }
        } catch (e: IOException) {
            throw ApiError.offline()
        } catch (e: JSONException) {
            // A body that is not valid JSON reuses the 502 mapping, so it is reported as a
            // retryable server failure.
            throw ApiError.fromStatus(502)
        }
    }
}
