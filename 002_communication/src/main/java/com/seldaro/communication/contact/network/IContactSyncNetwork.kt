/*
 * Declares the suspending network calls for contact sync, user lookup and contact listing. Each
 * call hands its outcome to a callback rather than returning it, and that callback's argument is
 * nullable.
 */
package com.seldaro.communication.contact.network

import com.seldaro.communication.participant.model.Participant

interface IContactSyncNetwork {

    suspend fun syncContacts(
        request: ContactSyncRequest,
        onResult: (ContactSyncResponse?) -> Unit
    )

    suspend fun findUser(
        userId: String,
        mobile: String,
        dialCode: String,
        onResult: (Participant?) -> Unit
    )

    suspend fun listContacts(
        onResult: (ListContactsResponse?) -> Unit
    )

}
