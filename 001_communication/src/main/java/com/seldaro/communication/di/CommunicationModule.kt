/*
 * Registers the communication layer's objects with Koin. Each feature binds a handler, repository
 * and network as singletons to their interfaces, while the call client, orchestrator and
 * view-model are built anew on every request. Repositories and the participant directory pass
 * through resetOnSessionEnd as they are created. That launches a collector on a shared supervisor
 * scope which calls the instance's reset on each tenant-switch event, except one replayed from
 * before it subscribed. Because Koin singles are created lazily by default, an instance only
 * starts listening once it is first resolved.
 */
package com.seldaro.communication.di

import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.call.client.CallClient
import com.seldaro.communication.call.handler.CallHandler
import com.seldaro.communication.call.handler.ICallHandler
import com.seldaro.communication.call.network.CallNetwork
import com.seldaro.communication.call.network.ICallNetwork
import com.seldaro.communication.call.orchestrator.CallOrchestrator
import com.seldaro.communication.call.repository.CallRepository
import com.seldaro.communication.call.repository.ICallRepository
import com.seldaro.communication.call.viewModel.InCallViewModel
import com.seldaro.communication.call.webrtc.IceServerProvider
import com.seldaro.communication.contact.handler.ContactSyncHandler
import com.seldaro.communication.contact.handler.IContactSyncHandler
import com.seldaro.communication.contact.network.ContactSyncNetwork
import com.seldaro.communication.contact.network.IContactSyncNetwork
import com.seldaro.communication.contact.repository.ContactSyncRepository
import com.seldaro.communication.contact.repository.IContactSyncRepository
import com.seldaro.communication.conversation.handler.ConversationHandler
import com.seldaro.communication.conversation.handler.IConversationHandler
import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.communication.conversation.network.IConversationNetwork
import com.seldaro.communication.conversation.repository.ConversationRepository
import com.seldaro.communication.conversation.repository.IConversationRepository
import com.seldaro.communication.event.handler.EventHandler
import com.seldaro.communication.event.handler.IEventHandler
import com.seldaro.communication.event.network.EventNetwork
import com.seldaro.communication.event.network.IEventNetwork
import com.seldaro.communication.event.repository.EventRepository
import com.seldaro.communication.event.repository.IEventRepository
import com.seldaro.communication.feed.handler.FeedHandler
import com.seldaro.communication.feed.handler.IFeedHandler
import com.seldaro.communication.feed.network.CommunicationFeedNetwork
import com.seldaro.communication.feed.network.ICommunicationFeedNetwork
import com.seldaro.communication.feed.repository.FeedRepository
import com.seldaro.communication.feed.repository.IFeedRepository
import com.seldaro.communication.job.handler.IJobHandler
import com.seldaro.communication.job.handler.JobHandler
import com.seldaro.communication.job.network.IJobNetwork
import com.seldaro.communication.job.network.JobNetwork
import com.seldaro.communication.job.repository.IJobRepository
import com.seldaro.communication.job.repository.JobRepository
import com.seldaro.communication.message.handler.IMessageHandler
import com.seldaro.communication.message.handler.MessageHandler
import com.seldaro.communication.message.network.IMessageNetwork
import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.communication.message.repository.IMessageRepository
import com.seldaro.communication.message.repository.MessageRepository
import com.seldaro.communication.participant.directory.ChatParticipantDirectory
import com.seldaro.communication.profile.handler.IProfileHandler
import com.seldaro.communication.profile.handler.ProfileHandler
import com.seldaro.communication.profile.network.IProfileNetwork
import com.seldaro.communication.profile.network.ProfileNetwork
import com.seldaro.communication.profile.repository.IProfileRepository
import com.seldaro.communication.profile.repository.ProfileRepository
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.communication.task.handler.ITaskHandler
import com.seldaro.communication.task.handler.TaskHandler
import com.seldaro.communication.task.network.ITaskNetwork
import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.communication.task.repository.ITaskRepository
import com.seldaro.communication.task.repository.TaskRepository
import com.seldaro.communication.userplatformprofile.network.IUserPlatformProfileNetwork
import com.seldaro.communication.userplatformprofile.network.UserPlatformProfileNetwork
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.multitenant.TenantSwitchBroadcast
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import org.koin.dsl.bind
import org.koin.dsl.module

val communicationModule = module {
    single { SeldaroCommunication() }

    // Conversation feature.
    single { ConversationHandler() } bind IConversationHandler::class
    // resetOnSessionEnd runs inside the single's factory, so it runs once per created instance and
    // starts exactly one collector for it; the lambda receives that same repository, which is also
    // what Koin stores.
    single { ConversationRepository().resetOnSessionEnd { it.reset() } } bind IConversationRepository::class
    single { ConversationNetwork() } bind IConversationNetwork::class

    // Message feature.
    single { MessageHandler() } bind IMessageHandler::class
    single { MessageRepository().resetOnSessionEnd { it.reset() } } bind IMessageRepository::class
    single { MessageNetwork() } bind IMessageNetwork::class

    // Shared realtime socket; not reset on a tenant switch.
    single { CommunicationSocket() }

    // Session-scoped: the participant directory is reset on every tenant switch.
    single { ChatParticipantDirectory().resetOnSessionEnd { it.reset() } }

    // Call feature: state, orchestration, signalling delivery and ICE config.
    // The call repository is reset on a tenant switch; the client, orchestrator
    // and view-model are factory-scoped.
    single { CallHandler() } bind ICallHandler::class
    // Only the repository is hooked to tenant switches here; the call handler, network and ICE
    // provider singletons keep their state across a switch.
    single { CallRepository().resetOnSessionEnd { it.reset() } } bind ICallRepository::class
    single { CallNetwork() } bind ICallNetwork::class
    single { IceServerProvider() }
    // Factory definitions give every injection site a fresh object, and none of these three is
    // subscribed to tenant-switch resets.
    factory { CallClient() }
    // Koin resolves both constructor arguments from the parameter types, so each type needs a
    // definition in a loaded module or resolution fails when the orchestrator is requested.
    factory { CallOrchestrator(get(), get()) }
    factory { InCallViewModel() }

    // Contact-sync feature.
    single { ContactSyncHandler() } bind IContactSyncHandler::class
    single { ContactSyncRepository().resetOnSessionEnd { it.reset() } } bind IContactSyncRepository::class
    single { ContactSyncNetwork() } bind IContactSyncNetwork::class

    // Feed feature.
    single { FeedHandler() } bind IFeedHandler::class
    single { FeedRepository().resetOnSessionEnd { it.reset() } } bind IFeedRepository::class
    single { CommunicationFeedNetwork() } bind ICommunicationFeedNetwork::class

    // Event feature.
    single { EventHandler() } bind IEventHandler::class
    single { EventRepository().resetOnSessionEnd { it.reset() } } bind IEventRepository::class
    single { EventNetwork() } bind IEventNetwork::class

    // Task feature.
    single { TaskHandler() } bind ITaskHandler::class
    single { TaskRepository().resetOnSessionEnd { it.reset() } } bind ITaskRepository::class
    single { TaskNetwork() } bind ITaskNetwork::class

    // Job feature.
    single { JobHandler() } bind IJobHandler::class
    single { JobRepository().resetOnSessionEnd { it.reset() } } bind IJobRepository::class
    single { JobNetwork() } bind IJobNetwork::class

    // Profile feature.
    single { ProfileHandler() } bind IProfileHandler::class
    single { ProfileRepository().resetOnSessionEnd { it.reset() } } bind IProfileRepository::class
    single { ProfileNetwork() } bind IProfileNetwork::class

    // User-platform-profile feature.
    single { UserPlatformProfileNetwork() } bind IUserPlatformProfileNetwork::class
}

/**
 * Log tag used by the scope's exception handler below.
 */
private const val SESSION_RESET_TAG = "CommunicationSessionReset"

/**
 * Scope that drives session resets for the Communication handlers. A
 * supervisor scope keeps one collector failure from cancelling its siblings.
 */
private val sessionResetScope = CoroutineScope(
    SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
        SeldaroLogger.e(SESSION_RESET_TAG, "Session-reset collector failed; the scope keeps running.", throwable)
    },
)

/**
 * Subscribes [reset] to every [TenantSwitchBroadcast.events] emission for as
 * long as the scope lives, then returns the receiver for a single-expression
 * `single { ... }` factory body.
 */
fun <T : Any> T.resetOnSessionEnd(reset: (T) -> Unit): T {
    // UNDISPATCHED runs the coroutine on the caller's thread up to its first suspension. The
    // subscription to the shared flow, and the replay capture in onSubscription, therefore happen
    // before this function returns the instance, so a switch emitted right after creation is not
    // missed.
    sessionResetScope.launch(start = CoroutineStart.UNDISPATCHED) {
        // The event replayed on subscription predates this instance and is skipped.
        var replayed: Any? = null
        // The flow is a SharedFlow, so this collect never completes; the collector lives as long
        // as sessionResetScope, which is never cancelled here.
        TenantSwitchBroadcast.events
            .onSubscription { replayed = TenantSwitchBroadcast.events.replayCache.lastOrNull() }
            .collect { event ->
                if (replayed != null && event === replayed) {
                    // Clearing the marker means a later emission of the same object instance is
                    // treated as a real switch and resets.
                    replayed = null
                } else {
                    // This runs on Dispatchers.Default, not the thread that created the instance.
                    // If reset throws, this collector ends and the exception handler logs it, so
                    // the instance is not reset on later switches. Collectors of other instances
                    // keep running under the SupervisorJob.
                    reset(this@resetOnSessionEnd)
                }
            }
    }
    // Returning the receiver lets the call sit as the whole single { ... } body, so Koin registers
    // the same object the collector resets.
    return this
}
