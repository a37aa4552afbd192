/*
 * Declares an empty contract that ProfileHandler implements; it requires no members.
 */
package com.seldaro.communication.profile.handler

interface IProfileHandler {

}
