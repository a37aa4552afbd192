package com.seldaro.core.constant

/**
 * Where the REST API and the realtime socket live. The host comes from [setup] or the `seldaro.host` setting
 * (system property, else the SELDARO_HOST environment variable, else this machine); the port from the
 * `seldaro.port` setting (SELDARO_PORT, else 8080), read on every call.
 */
class SeldaroConfig private constructor() {

    companion object {
        private val instance = SeldaroConfig()

        fun shared(): SeldaroConfig = instance

        /** The setting [name]: a system property, else the upper-case environment variable (dots as `_`), else [default]. */
        internal fun setting(name: String, default: String): String =
            System.getProperty(name)?.takeIf { it.isNotBlank() }
                ?: System.getenv(name.uppercase().replace('.', '_'))?.takeIf { it.isNotBlank() }
                ?: default
    }

    @Volatile
    private var host: String = setting("seldaro.host", "127.0.0.1")

    fun setup(sandboxIp: String) {
        host = sandboxIp
    }

    fun setup(env: Environment) {
        host = when (env) {
            Environment.LOCAL -> setting("seldaro.host", "127.0.0.1")
        }
    }

    private fun authority(): String = "$host:${setting("seldaro.port", "8080")}"

    fun getRestApiEndPointFor(context: String, path: String): String = "http://${authority()}$context$path"

    fun getRestApiEndPointFor(path: String): String = "http://${authority()}/${path.removePrefix("/")}"

    fun getSocketEndPoint(): String = "ws://${authority()}/socket"
}
