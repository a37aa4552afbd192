package com.seldaro.communication.contact.reader

import com.seldaro.communication.contact.model.DeviceContact
import com.seldaro.core.log.SeldaroLogger

/**
 * JVM/Desktop stub for contact reading.
 * Device contacts are not available on desktop.
 */
class DeviceContactReader {
    /**
     * Never fails here: it logs a warning and returns an empty list, consistent with
     * hasPermission() being false.
     */
    suspend fun readContacts(): List<DeviceContact> {
        SeldaroLogger.w("DeviceContactReader", "Contact reading is not supported on JVM desktop")
        return emptyList()
    }

    fun hasPermission(): Boolean = false
}
