package com.seldaro.core.constant

/** The backends the library can be pointed at; LOCAL is the stub server on the host named by the `seldaro.host` setting. */
enum class Environment {
    LOCAL,
}
