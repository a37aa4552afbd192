package com.seldaro.communication.job.handler

import com.seldaro.communication.job.repository.JobRepository
import com.seldaro.core.di.SeldaroKoin

class JobHandler: IJobHandler {
    /**
     * Resolved when the handler is constructed, so JobRepository must already be registered in
     * SeldaroKoin.
     */
    val repository: JobRepository = SeldaroKoin.get<JobRepository>()

    override fun removeJob(id: String) {
        repository.removeJob(id)
    }

    companion object {
        fun shared(): JobHandler {
            return SeldaroKoin.get<JobHandler>()
        }
    }
}
