package com.bririlia.demo.feature.voice

/** Decide si el micrófono vuelve a escuchar solo después de un turno de NeuroIA. */
object AudioTurnPolicy {
    fun shouldResumeListening(
        handsFree: Boolean,
        microphoneGranted: Boolean,
        permissionGranted: Boolean,
        screenVisible: Boolean,
        sending: Boolean,
        transcriptionActive: Boolean,
    ): Boolean = handsFree && microphoneGranted && permissionGranted && screenVisible && !sending && !transcriptionActive
}
