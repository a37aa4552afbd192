package com.seldaro.core.handler

/** A feature's entry object; the screen hands it the view model it runs on. */
abstract class DomainHandler<VM> {
    var model: VM? = null
        private set

    fun setup(model: VM) {
        this.model = model
    }
}
