package com.seldaro.communication.contact.handler

/**
 * Public contract for the contact sync handler.
 */
interface IContactSyncHandler
