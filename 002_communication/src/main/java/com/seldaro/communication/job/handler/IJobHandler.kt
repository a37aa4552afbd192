/*
 * Contract for removing a job by its id, implemented by JobHandler.
 */
package com.seldaro.communication.job.handler

interface IJobHandler {
    fun removeJob(id: String)
}
