package com.seldaro.core.di

import org.koin.mp.KoinPlatform

/** Resolves from the root Koin scope; throws when Koin has not been started or nothing is registered. */
object SeldaroKoin {
    inline fun <reified T : Any> get(): T = KoinPlatform.getKoin().get()
}
