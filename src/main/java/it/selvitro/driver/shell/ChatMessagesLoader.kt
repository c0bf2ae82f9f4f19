package it.selvitro.driver.shell

import it.selvitro.core.model.ChatMessagesResponse
import it.selvitro.driver.data.DriverApi

/**
 * Carica i messaggi della chat di una prenotazione tramite [DriverApi.chatMessages].
 */
class ChatMessagesLoader(private val api: DriverApi) {
    /**
     * Nothing is caught here: any failure from the API call reaches the caller.
     */
    suspend operator fun invoke(bookingId: String): ChatMessagesResponse = api.chatMessages(bookingId)
}
