package com.bririlia.demo.feature.camera

import android.graphics.Bitmap
import android.util.Base64
import com.bririlia.demo.data.network.NeuroIaClient
import org.json.JSONObject

enum class CameraMode { OFF, PRESENCE_ONLY, ANALYSIS }

/** Por qué la cámara queda solo para presencia. */
enum class VisualFailure { ACCOUNT, DISABLED }

data class PresenceResult(val present: Boolean)

/** Presencia de una persona en un fotograma, análisis de un fotograma muestreado y disponibilidad. */
interface VisionProvider {
    fun detectPresence(frame: Bitmap): PresenceResult
    suspend fun analyze(frame: Bitmap): String
    suspend fun isAvailable(): Boolean
}

/** Deja pasar un fotograma para análisis cada [intervalMs]. */
class FrameSampler(private val intervalMs: Long) {
    private var last = Long.MIN_VALUE

    fun shouldSample(now: Long): Boolean = (last == Long.MIN_VALUE || now - last >= intervalMs).also { if (it) last = now }
}

/**
 * La presencia se calcula en el teléfono (ninguna imagen sale de él); solo el análisis visual envía el
 * fotograma muestreado al servidor de NeuroIA.
 */
class NeuroIaVision(private val client: NeuroIaClient) : VisionProvider {
    override fun detectPresence(frame: Bitmap): PresenceResult {
        val pixels = frame.argbPixels()
        // Tono de piel (regla RGB clásica) en al menos el 5 % de la imagen.
        val skin = pixels.count { p ->
            val r = p shr 16 and 0xFF
            val g = p shr 8 and 0xFF
            val b = p and 0xFF
            r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15 && maxOf(r, g, b) - minOf(r, g, b) > 15
        }
        return PresenceResult(present = skin * 20 >= pixels.size)
    }

    override suspend fun analyze(frame: Bitmap): String = client.analyze(frameJson(frame))

    override suspend fun isAvailable(): Boolean = client.visionAvailable()
}

/** Los píxeles ARGB del fotograma, fila a fila. */
fun Bitmap.argbPixels(): IntArray = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

/** Fotograma como JSON: ancho, alto y bytes RGB en Base64. */
fun frameJson(frame: Bitmap): JSONObject {
    val pixels = frame.argbPixels()
    val rgb = ByteArray(pixels.size * 3)
    pixels.forEachIndexed { i, p ->
        rgb[i * 3] = (p shr 16).toByte()
        rgb[i * 3 + 1] = (p shr 8).toByte()
        rgb[i * 3 + 2] = p.toByte()
    }
    return JSONObject().put("width", frame.width).put("height", frame.height).put("rgb", Base64.encodeToString(rgb, Base64.NO_WRAP))
}
