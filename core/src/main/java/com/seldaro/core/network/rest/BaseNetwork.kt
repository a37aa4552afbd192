package com.seldaro.core.network.rest

import com.seldaro.core.network.AppJson
import kotlinx.serialization.json.Json

/** Base of every feature network: the decoder that tolerates missing and unknown keys. */
abstract class BaseNetwork {
    val decoder: Json = AppJson.json
}
