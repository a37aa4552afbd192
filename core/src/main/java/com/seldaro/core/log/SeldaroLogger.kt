package com.seldaro.core.log

/** The product's log facade: one line a call on standard error. */
object SeldaroLogger {
    fun d(tag: String, msg: String) = println("D/$tag: $msg")
    fun w(tag: String, msg: String) = System.err.println("W/$tag: $msg")
    fun e(tag: String, msg: String, t: Throwable? = null) =
        System.err.println("E/$tag: $msg" + (t?.let { " (${it::class.simpleName}: ${it.message})" } ?: ""))
}
