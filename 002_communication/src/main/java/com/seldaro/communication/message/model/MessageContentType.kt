/*
 * String tags stored as a Message's content type; MessageHandler sets TEXT itself and takes media
 * tags from callers.
 */
package com.seldaro.communication.message.model

object MessageContentType {
    const val TEXT = "TEXT"
    const val IMAGE = "IMAGE"
    const val FILE = "FILE"
    const val AUDIO = "AUDIO"
    const val VIDEO = "VIDEO"
    const val LOCATION = "LOCATION"
    const val CONTACT = "CONTACT"
}
