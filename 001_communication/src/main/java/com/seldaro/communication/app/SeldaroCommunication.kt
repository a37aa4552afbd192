package com.seldaro.communication.app

import com.seldaro.communication.call.repository.ICallRepository
import com.seldaro.communication.config.CommunicationConfig
import com.seldaro.communication.contact.repository.IContactSyncRepository
import com.seldaro.communication.conversation.repository.IConversationRepository
import com.seldaro.communication.event.repository.IEventRepository
import com.seldaro.communication.feed.repository.IFeedRepository
import com.seldaro.communication.job.repository.IJobRepository
import com.seldaro.communication.message.repository.IMessageRepository
import com.seldaro.communication.participant.directory.ChatParticipantDirectory
import com.seldaro.communication.participant.directory.DirectoryParticipantProvider
import com.seldaro.communication.profile.repository.IProfileRepository
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.communication.task.repository.ITaskRepository
import com.seldaro.core.constant.Environment
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException
import org.koin.mp.KoinPlatform

/**
 * Entry point of the library.
 *
 * Configure it with [setup] and access it through [shared].
 */
class SeldaroCommunication {

    companion object {

        private const val TAG = "SeldaroCommunication"

        fun shared(): SeldaroCommunication {
            // Unlike resolveOrSkip, this throws if Koin has not been started or if no
            // SeldaroCommunication is registered in the root scope.
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }

        /**
         * These are stored on the companion, so the values are shared by every instance. They stay
         * empty until setup succeeds.
         */
        internal var accountSid: String = ""
            private set

        internal var accountSecret: String = ""
            private set
    }

    var config = CommunicationConfig()
        private set

    /**
     * Initializes the library with the given credentials.
     *
     * @throws IllegalArgumentException if [sid] or [secret] are blank.
     */
    fun setup(
        sid: String,
        secret: String,
        config: CommunicationConfig = CommunicationConfig()
    ) {
        setupInternal(sid, secret, environment = null, sandboxIp = null, config = config)
    }

    /** Variant taking an explicit [environment]. */
    fun setup(
        sid: String,
        secret: String,
        environment: Environment,
        config: CommunicationConfig = CommunicationConfig()
    ) {
        setupInternal(sid, secret, environment = environment, sandboxIp = null, config = config)
    }

    /**
     * Points the networking layer at a sandbox IP.
     *
     * @throws IllegalArgumentException if [sid], [secret] or [ip] are blank.
     */
    fun setupSandbox(
        sid: String,
        secret: String,
        ip: String,
        config: CommunicationConfig = CommunicationConfig()
    ) {
        setupInternal(sid, secret, environment = null, sandboxIp = ip, config = config)
    }

    private fun setupInternal(
        sid: String,
        secret: String,
        environment: Environment?,
        sandboxIp: String?,
        config: CommunicationConfig
    ) {
        // Validation runs before the old socket is torn down, so a blank argument throws and
        // leaves the current session and credentials untouched.
        require(sid.isNotBlank()) { "SeldaroCommunication.setup: sid must not be blank" }
        require(secret.isNotBlank()) { "SeldaroCommunication.setup: secret must not be blank" }
        require(sandboxIp == null || sandboxIp.isNotBlank()) {
            "SeldaroCommunication.setupSandbox: ip must not be blank"
        }

        // Always tear down any existing socket first, then re-bind.
        tearDownExistingSocket()

        accountSid = sid
        accountSecret = secret
        // Names resolve through the participant directory first; the host's provider answers what
        // it lacks and keeps the rest.
        this.config = config.copy(participantProvider = resolveOrSkip<ChatParticipantDirectory>()
            ?.let { DirectoryParticipantProvider(it, config.participantProvider) } ?: config.participantProvider)

        // A sandbox IP takes precedence over an environment. When neither is given, SeldaroConfig
        // keeps whatever it was last set to.
        when {
            sandboxIp != null -> SeldaroConfig.shared().setup(sandboxIp)
            environment != null -> SeldaroConfig.shared().setup(environment)
        }

        // With realtime disabled, the socket stays torn down after a re-setup rather than keeping
        // the previous connection.
        if (config.enableRealtime) {
            CommunicationSocket.shared().setup()
        }
    }

    /**
     * Resets the session state held by the communication repositories and
     * the participant directory, so it can be rebuilt cleanly for a
     * different account.
     *
     * Also shuts down the realtime [CommunicationSocket].
     *
     * Safe to call when nothing has been set up yet — every dependency
     * here is resolved lazily and skipped silently if it is not registered.
     */
    fun resetSession() {
        resetStep("IConversationRepository") {
            resolveOrSkip<IConversationRepository>()
                ?.reset()
        }
        resetStep("IMessageRepository") {
            resolveOrSkip<IMessageRepository>()
                ?.reset()
        }
        resetStep("ChatParticipantDirectory") {
            resolveOrSkip<ChatParticipantDirectory>()
                ?.reset()
        }
        resetStep("ITaskRepository") {
            resolveOrSkip<ITaskRepository>()
                ?.reset()
        }
        resetStep("IEventRepository") {
            resolveOrSkip<IEventRepository>()
                ?.reset()
        }
        resetStep("IJobRepository") {
            resolveOrSkip<IJobRepository>()
                ?.reset()
        }
        resetStep("IFeedRepository") {
            resolveOrSkip<IFeedRepository>()
                ?.reset()
        }
        resetStep("IProfileRepository") {
            resolveOrSkip<IProfileRepository>()
                ?.reset()
        }
        resetStep("ICallRepository") {
            resolveOrSkip<ICallRepository>()
                ?.reset()
        }
        resetStep("IContactSyncRepository") {
            resolveOrSkip<IContactSyncRepository>()
                ?.reset()
        }
        // The socket is shut down last, after every repository has been reset.
        resetStep("CommunicationSocket") {
            resolveOrSkip<CommunicationSocket>()
                ?.shutdown()
        }
    }

    /**
     * Per-step try/catch used by [resetSession] so one failing step cannot
     * abort the whole reset. `CancellationException` propagates.
     */
    private inline fun resetStep(what: String, step: () -> Unit) {
        // The catch of java.util.concurrent.CancellationException also covers coroutine
        // cancellation, since the Kotlin type aliases it on the JVM. It is rethrown so that
        // cancellation still stops the caller.
        try { step() }
        catch (ce: CancellationException) { throw ce }
        catch (t: Throwable) {
            SeldaroLogger.e(
                TAG,
                "resetSession: $what failed; continuing with the rest of the reset",
                t
            )
        }
    }

    /**
     * Looks up an instance from the root Koin scope, returning `null` if Koin
     * is not started or the type cannot be resolved.
     */
    private inline fun <reified T : Any> resolveOrSkip(): T? =
        try {
            // This returns null when Koin has not been started or when nothing is registered for
            // T. A factory that throws while building the instance is turned into null as well.
            KoinPlatform.getKoinOrNull()?.scopeRegistry?.rootScope?.getOrNull<T>()
        } catch (_: NoDefinitionFoundException) {
            null
        } catch (_: InstanceCreationException) {
            null
        }

    private fun tearDownExistingSocket() {
        runCatching { CommunicationSocket.shared().teardown() }
            .onFailure { SeldaroLogger.w(TAG, "teardown failed during re-setup: ${it.message}") }
    }
}
