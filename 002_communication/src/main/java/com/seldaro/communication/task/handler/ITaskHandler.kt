/*
 * Empty marker interface that TaskHandler implements.
 */
package com.seldaro.communication.task.handler

interface ITaskHandler
