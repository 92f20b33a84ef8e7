package com.bririlia.demo.core.model

/** Modos de NeuroIA; [wire] es el valor que viaja en rutas y peticiones. */
enum class NeuroIaMode(val wire: String) {
    GENERAL_SUPPORT("general"),
    GROUNDING("grounding"),
    BREATHING("breathing"),
    JOURNAL_REFLECTION("journal"),
    EXPOSURE_SUPPORT("exposure"),
    HUMAN_CONNECTION("human"),
}

/** SYSTEM marca las notas de presencia de la cámara. */
enum class ChatRole { USER, ASSISTANT, SYSTEM }

enum class MessageStatus { SENDING, SENT, FAILED }

data class ChatMessage(
    val messageId: Long,
    val role: ChatRole,
    val text: String,
    val createdAt: Long = System.currentTimeMillis(),
    val status: MessageStatus = MessageStatus.SENT,
    /** Opciones que NeuroIA ofrece para responder con un toque. */
    val options: List<String> = emptyList(),
    /** Valoración del usuario: true si le ayudó, false si no, null sin valorar. */
    val feedback: Boolean? = null,
)

data class SupportResource(val title: String, val contact: String)
