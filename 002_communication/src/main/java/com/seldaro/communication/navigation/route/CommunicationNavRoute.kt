/*
 * Holds the route strings for the chat feature's screens. Each one is a path under the shared
 * "chat/" root and ends with a slash. Callers read the constants from the companion object, and
 * the private constructor keeps the class itself from being created.
 */
package com.seldaro.communication.navigation.route

class CommunicationNavRoute private constructor() {
    companion object {
        // ── Root ──────────────────────────────────────────────────────────
        const val root = "chat/"

        // ── Chat ──────────────────────────────────────────────────────────
        const val conversations = "${root}conversations/"
        const val conversationDetails = "${root}conversations/details/"
        const val selectParticipant = "${root}conversations/participants/"
        const val createContact = "${root}conversations/create-contact/"

        // ── Calling ───────────────────────────────────────────────────────
        const val calls = "${root}calls/"
        /**
         * The calling routes are siblings, not nested: inCall resolves to chat/in-call/, beside
         * chat/calls/ rather than under it.
         */
        const val inCall = "${root}in-call/"
        const val incomingCall = "${root}incoming-call/"

        // ── Contacts ──────────────────────────────────────────────────────
        const val contacts = "${root}contacts/"
    }
}
