package com.seldaro.core.network.socket

/** The process-wide realtime connection: raw `{"event","payload"}` text frames in and out. */
interface ISeldaroSocketClient {
    fun setup()
    fun setOnRawEvent(handler: ((String) -> Unit)?)
    fun setOnReconnected(handler: (() -> Unit)?)
    fun disconnect()
    fun joinRoom(roomId: String)
    fun sendRaw(frame: String)
}
