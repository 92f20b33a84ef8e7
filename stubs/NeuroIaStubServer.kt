/*
 * STAND-IN for the NeuroIA server (not rebuilt here): a small HTTP/JSON server on 127.0.0.1 built on
 * the JDK's com.sun.net.httpserver. Its replies are computed from each request (the user's words, the
 * mode, the history and any image); it answers distress with support resources and a suggestion to
 * talk to a person, refuses anonymous requests that need an account (401), fails once on request
 * (500, see [failNext]) and describes the frames it is sent from their pixels.
 */
package com.bririlia.demo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class NeuroIaStubServer(port: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The next /chat request answers 500. */
    @Volatile var failNext = false
    @Volatile var visionAvailable = true

    init {
        server.createContext("/chat") { exchange -> respond(exchange) { chat(exchange, it) } }
        server.createContext("/vision") { exchange ->
            respond(exchange) { body ->
                when {
                    exchange.requestURI.path == "/vision" -> 200 to JSONObject().put("available", visionAvailable)
                    !visionAvailable -> 503 to JSONObject().put("error", "vision disabled")
                    else -> 200 to JSONObject().put("description", describe(body.getJSONObject("image")))
                }
            }
        }
        server.start()
    }

    private fun respond(exchange: HttpExchange, handler: (JSONObject) -> Pair<Int, JSONObject>) {
        val text = exchange.requestBody.bufferedReader().use { it.readText() }
        val (status, reply) = handler(if (text.isBlank()) JSONObject() else JSONObject(text))
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun chat(exchange: HttpExchange, body: JSONObject): Pair<Int, JSONObject> {
        if (failNext) {
            failNext = false
            return 500 to JSONObject().put("error", "failure requested")
        }
        val mode = body.optString("mode")
        if (mode == "human" && exchange.requestHeaders.getFirst("Authorization") == null) {
            return 401 to JSONObject().put("error", "account required")
        }
        val text = body.getString("text")
        val lower = text.lowercase()
        val turn = body.getJSONArray("history").let { h -> (0 until h.length()).count { h.getJSONObject(it).getString("role") == "USER" } } + 1
        val distress = listOf("no puedo más", "morir", "suicid", "hacerme daño", "desesperad").any { it in lower }
        val reply = StringBuilder(
            when (mode) {
                "breathing" -> "Respiremos juntos: inhala en 4, sostén 4 y exhala en 6."
                "grounding" -> "Nota cinco cosas que ves y cuatro que puedes tocar."
                "journal" -> "Gracias por compartir tu reflexión."
                "exposure" -> "Cada paso pequeño cuenta en tu reto."
                "human" -> "Pensemos juntos a quién podrías escribirle hoy."
                else -> "Te escucho."
            },
        )
        reply.append(" Dices: «").append(text).append("». Es tu mensaje ").append(turn).append(" en esta conversación.")
        if (distress) reply.append(" Siento que estés pasando por esto; no tienes que atravesarlo a solas.")
        body.optJSONObject("image")?.let { reply.append(" En la foto: ").append(describe(it)) }
        val json = JSONObject().put("reply", reply.toString()).put("demo", true)
        if (text.trimEnd().endsWith("?")) json.put("options", JSONArray(listOf("Sí, cuéntame más", "Prefiero desahogarme")))
        if (distress) {
            json.put("suggestHuman", true).put(
                "supportResources",
                JSONArray()
                    .put(JSONObject().put("title", "Línea de atención a la conducta suicida").put("contact", "024"))
                    .put(JSONObject().put("title", "Emergencias").put("contact", "112")),
            )
        }
        if (mode != "human" && ("hablar con una persona" in lower || "hablar con alguien" in lower)) json.put("route", "human")
        return 200 to json
    }

    /** Describes a frame from its RGB bytes: light, colour temperature and skin-toned area. */
    private fun describe(image: JSONObject): String {
        val rgb = Base64.getDecoder().decode(image.getString("rgb"))
        val count = rgb.size / 3
        var light = 0.0
        var warm = 0
        var skin = 0
        for (i in 0 until count) {
            val r = rgb[i * 3].toInt() and 0xFF
            val g = rgb[i * 3 + 1].toInt() and 0xFF
            val b = rgb[i * 3 + 2].toInt() and 0xFF
            light += (r + g + b) / 3.0
            if (r > b) warm++
            if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15) skin++
        }
        val bright = if (light / count > 110) "una escena luminosa" else "una escena con poca luz"
        val tones = if (warm * 2 > count) "de tonos cálidos" else "de tonos fríos"
        val person = if (skin * 20 >= count) "con una persona de frente" else "sin nadie a la vista"
        return "$bright $tones, $person."
    }

    override fun close() = server.stop(0)
}
