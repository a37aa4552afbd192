package com.seldaro.communication.app.legacy

import com.seldaro.communication.config.CommunicationConfig
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.constant.Environment
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger

/**
 * KMP entry point for the communication feature.
 *
 * The shared instance is resolved from Koin; setup stores the account
 * credentials and initialises the Socket.IO fast-path when realtime is enabled.
 */
class SeldaroCommunication {

    var config: CommunicationConfig = CommunicationConfig()
        private set

    companion object {
        private const val TAG = "SeldaroCommunication"

        /**
         * Credentials live in the companion, so every instance shares them.
         */
        fun shared(): SeldaroCommunication = SeldaroKoin.get()

        /** Stored snapshots of the configured credentials. */
        internal var accountSid: String = ""

        internal var accountSecret: String = ""
    }

    fun setup(
        sid: String,
        secret: String,
        config: CommunicationConfig = CommunicationConfig(),
    ) {
        setupInternal(sid, secret, environment = null, sandboxIp = null, config = config)
    }

    fun setup(
        sid: String,
        secret: String,
        environment: Environment,
        config: CommunicationConfig = CommunicationConfig(),
    ) {
        setupInternal(sid, secret, environment = environment, sandboxIp = null, config = config)
    }

    fun setupSandbox(
        sid: String,
        secret: String,
        ip: String,
        config: CommunicationConfig = CommunicationConfig(),
    ) {
        setupInternal(sid, secret, environment = null, sandboxIp = ip, config = config)
    }

    private fun setupInternal(
        sid: String,
        secret: String,
        environment: Environment?,
        sandboxIp: String?,
        config: CommunicationConfig,
    ) {
        // Credentials are checked before teardown, so a blank sid, secret or ip throws and leaves
        // the current socket and credentials untouched.
        require(sid.isNotBlank()) { "SeldaroCommunication.setup: sid must not be blank" }
        require(secret.isNotBlank()) { "SeldaroCommunication.setup: secret must not be blank" }
        if (sandboxIp != null) {
            require(sandboxIp.isNotBlank()) { "SeldaroCommunication.setupSandbox: ip must not be blank" }
        }

        // Re-setup path: tear down the existing socket before applying
        // the new configuration.
        tearDownExistingSocket()

        accountSid = sid
        accountSecret = secret
        this.config = config

        // A sandbox ip wins over an environment. When neither is given, SeldaroConfig keeps
        // whatever it already held.
        if (sandboxIp != null) {
            SeldaroConfig.shared().setup(sandboxIp = sandboxIp)
        } else if (environment != null) {
            SeldaroConfig.shared().setup(env = environment)
        }

        // With realtime off, the socket stays torn down after a re-setup, because the teardown
        // above runs either way.
        if (config.enableRealtime) {
            CommunicationSocket.shared().setup()
        }
    }

    private fun tearDownExistingSocket() {
        // Teardown failures are logged, not rethrown, so they never stop the new configuration
        // from being applied.
        runCatching { CommunicationSocket.shared().teardown() }
            .onFailure { SeldaroLogger.w(TAG, "teardown failed during re-setup: ${it.message}") }
    }
}
