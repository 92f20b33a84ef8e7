package com.bririlia.demo.ui.screens.neuroia

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.feature.camera.FrameSampler
import com.bririlia.demo.feature.camera.argbPixels
import com.bririlia.demo.feature.camera.PresenceResult
import com.bririlia.demo.feature.camera.VisionProvider
import com.bririlia.demo.stubs.StubCamera
import com.bririlia.demo.ui.permissions.PermissionStatus
import kotlin.math.abs
import kotlinx.coroutines.delay

/** Siguiente paso para encender la cámara de presencia. */
enum class PresenceStep { NO_CAMERA, EXPLAIN, ASK_PERMISSION, OPEN_SETTINGS, START }

object PresenceAccess {
    /** Sin cámara no hay nada que hacer; sin consentimiento se explica primero; después, el permiso. */
    fun next(hasCamera: Boolean, consent: ConsentState?, permission: PermissionStatus): PresenceStep = when {
        !hasCamera -> PresenceStep.NO_CAMERA
        consent != ConsentState.GRANTED -> PresenceStep.EXPLAIN
        permission == PermissionStatus.GRANTED -> PresenceStep.START
        permission == PermissionStatus.PERMANENTLY_DENIED -> PresenceStep.OPEN_SETTINGS
        else -> PresenceStep.ASK_PERMISSION
    }

    /** Al volver (de Ajustes o Privacidad) la cámara pedida arranca sola solo si ya no falta nada. */
    fun startAfterReturning(wanted: Boolean, hasCamera: Boolean, consent: ConsentState?, permission: PermissionStatus): Boolean =
        wanted && next(hasCamera, consent, permission) == PresenceStep.START

    fun cameraMayRun(presenceOn: Boolean, hasCamera: Boolean, consent: ConsentState?, permission: PermissionStatus): Boolean =
        presenceOn && next(hasCamera, consent, permission) == PresenceStep.START
}

object CameraCopy {
    val ANALYSIS_POINTS = listOf(
        "Tu teléfono detecta si estás frente a la cámara; esa detección no sale de él.",
        "Cada pocos segundos se envía una imagen a NeuroIA para describir la escena. No se guarda.",
        "Puedes quedarte solo con presencia o apagar la cámara cuando quieras.",
    )

    fun presencePoints(analysisUnavailable: Boolean): List<String> = listOfNotNull(
        "La cámara solo detecta, en tu teléfono, si estás frente a ella.",
        "No se envían ni se guardan imágenes.",
        "El análisis visual no está disponible para ti ahora.".takeIf { analysisUnavailable },
        "Puedes apagar la cámara cuando quieras.",
    )
}

/** Último fotograma de la cámara, para la vista previa. */
class CameraPreviewHost {
    var frame by mutableStateOf<Bitmap?>(null)
}

private const val FRAME_INTERVAL_MS = 500L

/** Fotogramas iguales seguidos que cuentan como escena sin cambios. */
private const val SILENT_FRAMES = 20

/**
 * Abre la cámara mientras está en composición: detecta presencia en cada fotograma, pasa a [onFrame]
 * los que el [sampler] elige para análisis y avisa con [onSilence] cuando la escena deja de cambiar.
 */
@Composable
fun rememberChatCamera(
    visionProvider: () -> VisionProvider,
    sampler: FrameSampler?,
    onPresence: (PresenceResult) -> Unit,
    onFrame: (Bitmap) -> Unit,
    onSilence: () -> Unit,
    onError: () -> Unit,
): CameraPreviewHost {
    val host = remember { CameraPreviewHost() }
    val currentSampler by rememberUpdatedState(sampler)
    val presence by rememberUpdatedState(onPresence)
    val frames by rememberUpdatedState(onFrame)
    val silence by rememberUpdatedState(onSilence)
    val error by rememberUpdatedState(onError)
    LaunchedEffect(Unit) {
        val camera = try {
            StubCamera.open()
        } catch (e: IllegalStateException) {
            error()
            return@LaunchedEffect
        }
        try {
            var previousLuma = -1.0
            var unchanged = 0
            while (true) {
                val frame = camera.capture()
                host.frame = frame
                // Small frames: detection runs on the main thread, where the callbacks expect it.
                presence(visionProvider().detectPresence(frame))
                val luma = meanLuma(frame)
                if (currentSampler?.shouldSample(System.currentTimeMillis()) == true) frames(frame)
                unchanged = if (abs(luma - previousLuma) < 1.0) unchanged + 1 else 0
                if (unchanged == SILENT_FRAMES) silence()
                previousLuma = luma
                delay(FRAME_INTERVAL_MS)
            }
        } finally {
            camera.close()
        }
    }
    return host
}

private fun meanLuma(frame: Bitmap): Double {
    val pixels = frame.argbPixels()
    return pixels.sumOf { (it shr 16 and 0xFF) * 0.299 + (it shr 8 and 0xFF) * 0.587 + (it and 0xFF) * 0.114 } / pixels.size
}

@Composable
fun CameraPreview(host: CameraPreviewHost, modifier: Modifier = Modifier) {
    val frame = host.frame
    if (frame == null) {
        Box(modifier.background(Color.Black))
    } else {
        Image(frame.asImageBitmap(), "Vista previa de la cámara", modifier, contentScale = ContentScale.Crop)
    }
}
