/*
 * What an upload belongs to; its name is sent as scope.
 */
package com.seldaro.media.model

enum class MediaScope { MESSAGE, USER }
