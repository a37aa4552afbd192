/*
 * Kind of upload; its name is sent as the category parameter.
 */
package com.seldaro.media.model

enum class MediaCategory { ATTACHMENT, POST }
