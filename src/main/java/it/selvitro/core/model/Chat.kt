/*
 * Serializable shapes for the driver's chat with the backoffice: thread lists, the messages of one
 * thread, and the body and reply for sending a message.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/** Una conversazione con il backoffice, legata a una prenotazione ([id]). */
@Serializable
data class ChatThread(
    val id: String,
    val title: String? = null,
    val guestName: String? = null,
    val route: String? = null,
    val unread: Int = 0,
    val closed: Boolean = false,
    val lastMessage: String? = null,
    val lastAt: String? = null,
)

/**
 * fromDriver is the only field that tells who sent the message; sentAt stays as the backend's raw
 * string.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val text: String,
    val fromDriver: Boolean,
    val author: String? = null,
    val sentAt: String,
)

@Serializable
data class ChatThreadsResponse(val threads: List<ChatThread>)

/**
 * closed defaults to false when the backend leaves it out.
 */
@Serializable
data class ChatMessagesResponse(val messages: List<ChatMessage>, val closed: Boolean = false)

/** Messaggio dell'autista nella chat della prenotazione [bookingId]. */
@Serializable
data class ChatSendBody(val bookingId: String, val text: String)

@Serializable
data class ChatSendResponse(val ok: Boolean)
