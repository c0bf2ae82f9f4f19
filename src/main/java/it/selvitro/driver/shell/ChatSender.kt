package it.selvitro.driver.shell

import it.selvitro.core.model.ChatSendBody
import it.selvitro.core.model.ChatSendResponse
import it.selvitro.driver.data.DriverApi

/**
 * Invia un messaggio nella chat di una prenotazione tramite [DriverApi.chatSend].
 */
class ChatSender(private val api: DriverApi) {
    /**
     * Sends the body exactly as given; this class does no validation or retry.
     */
    suspend operator fun invoke(body: ChatSendBody): ChatSendResponse = api.chatSend(body)
}
